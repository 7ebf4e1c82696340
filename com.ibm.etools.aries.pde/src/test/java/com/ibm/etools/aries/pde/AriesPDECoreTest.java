/*
 * Round-trips a target definition through the target platform service that AriesPDECore returns. A
 * target named bridge with one directory location is saved, found again through its handle's
 * memento, loaded as the workspace target by a LoadTargetDefinitionJob, and deleted. After that,
 * neither the handle nor a workspace target remains. Along the way it checks that
 * AriesPDECore.safeCast yields a non-null result for a location that is a bundle container and
 * null for a class the object is not.
 */
package com.ibm.etools.aries.pde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetHandle;
import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.pde.core.target.LoadTargetDefinitionJob;
import org.eclipse.pde.internal.core.target.provisional.IBundleContainer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AriesPDECoreTest {

	@Test
	public void savedTargetIsFoundByItsMementoLoadedAndDeleted(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("a.jar"));
		ITargetPlatformService service = AriesPDECore.getTargetPlatformService();
		ITargetDefinition target = service.newTarget();
		target.setName("bridge");
		ITargetLocation location = service.newDirectoryLocation(dir.toString());
		target.setTargetLocations(new ITargetLocation[] { location });
		service.saveTargetDefinition(target);

		// The memento is the handle in string form, and getTarget must map it back to an equal
		// handle.
		ITargetHandle found = service.getTarget(target.getHandle().getMemento());
		assertEquals(target.getHandle(), found);
		ITargetDefinition loaded = found.getTargetDefinition();
		assertEquals("bridge", loaded.getName());
		assertEquals(1, loaded.getTargetLocations().length);
		assertTrue(AriesPDECore.safeCast(loaded.getTargetLocations()[0], IBundleContainer.class) != null);
		// A location is not a String, so safeCast returns null rather than throwing.
		assertEquals(null, AriesPDECore.safeCast(location, String.class));

		LoadTargetDefinitionJob job = new LoadTargetDefinitionJob(loaded);
		job.schedule();
		// join blocks until the scheduled job ends, so its result is set before it is read.
		job.join();
		assertEquals(IStatus.OK, job.getResult().getSeverity());
		assertEquals(found, service.getWorkspaceTargetHandle());

		service.deleteTarget(found);
		assertFalse(found.exists());
		assertEquals(null, service.getWorkspaceTargetHandle());
	}
}
