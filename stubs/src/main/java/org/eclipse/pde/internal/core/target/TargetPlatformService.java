/*
 * Stand-in for old PDE's target platform service (PDE 3.5-3.7), kept in memory: targets with a name
 * and directory containers, handles whose mementos find a saved target again, and the workspace
 * target that LoadTargetDefinitionJob sets.
 */
package org.eclipse.pde.internal.core.target;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.pde.internal.core.target.provisional.IBundleContainer;
import org.eclipse.pde.internal.core.target.provisional.ITargetDefinition;
import org.eclipse.pde.internal.core.target.provisional.ITargetHandle;
import org.eclipse.pde.internal.core.target.provisional.ITargetPlatformService;

public class TargetPlatformService implements ITargetPlatformService {
	private static final String PLUGIN_ID = "org.eclipse.pde.core";
	/**
	 * Targets live only in this map and are lost when the program exits, whereas PDE writes saved
	 * targets to files.
	 */
	private final Map<String, Definition> saved = new LinkedHashMap<>();
	private int nextId;
	private Handle workspaceTarget;

	public synchronized ITargetHandle getTarget(String memento) throws CoreException {
		if (memento == null || !memento.startsWith("memory:"))
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Not a target memento: " + memento));
		return new Handle(memento);
	}

	public synchronized ITargetHandle[] getTargets(IProgressMonitor monitor) {
		return saved.keySet().stream().map(Handle::new).toArray(ITargetHandle[]::new);
	}

	/**
	 * Null until setWorkspaceTarget is called, which here only LoadTargetDefinitionJob does; PDE
	 * reads this handle from saved preferences.
	 */
	public synchronized ITargetHandle getWorkspaceTargetHandle() {
		return workspaceTarget;
	}

	public synchronized void setWorkspaceTarget(ITargetDefinition definition) {
		workspaceTarget = (Handle) definition.getHandle();
	}

	public IBundleContainer newDirectoryContainer(String path) {
		return new DirectoryContainer(path);
	}

	public synchronized ITargetDefinition newTarget() {
		return new Definition(new Handle("memory:" + (++nextId)));
	}

	public synchronized void deleteTarget(ITargetHandle handle) throws CoreException {
		if (saved.remove(((Handle) handle).memento) == null)
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "No such target: " + ((Handle) handle).memento));
		if (handle.equals(workspaceTarget))
			workspaceTarget = null;
	}

	public synchronized void saveTargetDefinition(ITargetDefinition definition) {
		Definition d = (Definition) definition;
		saved.put(d.handle.memento, d.copy());
	}

	static class DirectoryContainer implements IBundleContainer {
		final String path;

		DirectoryContainer(String path) {
			this.path = path;
		}
	}

	class Handle implements ITargetHandle {
		final String memento;

		Handle(String memento) {
			this.memento = memento;
		}

		public boolean exists() {
			synchronized (TargetPlatformService.this) {
				return saved.containsKey(memento);
			}
		}

		public String getMemento() {
			return memento;
		}

		public ITargetDefinition getTargetDefinition() throws CoreException {
			synchronized (TargetPlatformService.this) {
				Definition d = saved.get(memento);
				if (d == null)
					throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "No such target: " + memento));
				return d.copy();
			}
		}

		public boolean equals(Object obj) {
			return obj instanceof Handle && ((Handle) obj).memento.equals(memento);
		}

		public int hashCode() {
			return memento.hashCode();
		}
	}

	static class Definition implements ITargetDefinition {
		final Handle handle;
		String name;
		IBundleContainer[] containers = new IBundleContainer[0];
		boolean resolved;

		Definition(Handle handle) {
			this.handle = handle;
		}

		Definition copy() {
			Definition d = new Definition(handle);
			d.name = name;
			d.containers = containers.clone();
			return d;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public IBundleContainer[] getBundleContainers() {
			return containers.clone();
		}

		public void setBundleContainers(IBundleContainer[] containers) {
			this.containers = containers == null ? new IBundleContainer[0] : containers.clone();
			resolved = false;
		}

		public boolean isResolved() {
			return resolved;
		}

		/** A directory container resolves when its directory exists; its bundles are the jars in it. */
		public IStatus resolve(IProgressMonitor monitor) {
			// Bundles here are just the .jar files directly in each directory, counted without
			// reading any manifest, whereas PDE reads each bundle's manifest.
			int bundles = 0;
			for (IBundleContainer c : containers) {
				File[] jars = new File(((DirectoryContainer) c).path).listFiles((dir, n) -> n.endsWith(".jar"));
				if (jars == null)
					return new Status(IStatus.ERROR, PLUGIN_ID, "Directory not found: " + ((DirectoryContainer) c).path);
				bundles += jars.length;
			}
			resolved = true;
			return new Status(IStatus.OK, PLUGIN_ID, "Resolved " + bundles + " bundles");
		}

		public ITargetHandle getHandle() {
			return handle;
		}
	}
}
