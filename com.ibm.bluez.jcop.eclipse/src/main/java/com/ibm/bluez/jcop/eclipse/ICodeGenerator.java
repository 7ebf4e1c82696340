/*
 * A single generation task run against a project with a progress monitor; failures surface as
 * CoreException.
 */
package com.ibm.bluez.jcop.eclipse;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ICodeGenerator {

    void generate(IProject project, IProgressMonitor monitor) throws CoreException;
}
