/*
 * Walks through the bridge's service as a caller would. It creates a target for a canonical
 * directory, saves it and prints every saved target. It then loads the target as the workspace
 * target in a job, waits for the job, deletes the target and reports the remaining count and
 * whether the handle still exists.
 */
package com.ibm.etools.aries.pde.example;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetHandle;
import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.pde.core.target.LoadTargetDefinitionJob;

import com.ibm.etools.aries.pde.AriesPDECore;

/**
 * Example: a new target with a directory location, saved, listed, loaded as the workspace's target
 * and deleted, through the bridge as a caller would use it. Argument: the directory (default: the
 * current one).
 */
public class TargetPlatformExample {
	public static void main(String[] args) throws Exception {
		ITargetPlatformService service = AriesPDECore.getTargetPlatformService();
		ITargetDefinition target = service.newTarget();
		target.setName("Example target");
		// getCanonicalPath resolves "." or a relative argument, so the location and the printed
		// path are absolute.
		String dir = new File(args.length > 0 ? args[0] : ".").getCanonicalPath();
		target.setTargetLocations(new ITargetLocation[] { service.newDirectoryLocation(dir) });
		service.saveTargetDefinition(target);

		for (ITargetHandle handle : service.getTargets(null))
			System.out.println("saved: " + handle.getMemento() + " '" + handle.getTargetDefinition().getName() + "'");

		// The load runs in a job; the latch makes main wait for the done callback, and the
		// one-element array carries the result out of the anonymous listener, since captured
		// locals must be effectively final.
		CountDownLatch done = new CountDownLatch(1);
		boolean[] ok = new boolean[1];
		LoadTargetDefinitionJob.load(target, new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				System.out.println("loaded: " + event.getResult().getMessage());
				ok[0] = event.getResult().isOK();
				done.countDown();
			}
		});
		done.await();
		ITargetHandle workspace = service.getWorkspaceTargetHandle();
		// The workspace handle is dereferenced only after a successful load; otherwise the else
		// branch reports that there is no workspace target.
		if (ok[0]) System.out.println("workspace target: '" + workspace.getTargetDefinition().getName() + "' at " + dir);
		else System.out.println("not loaded: no workspace target");

		// The target's own handle is still used after deletion, so exists() shows whether the
		// stored definition is gone.
		service.deleteTarget(target.getHandle());
		System.out.println("after delete: " + service.getTargets(null).length + " targets, exists "
				+ target.getHandle().exists());
	}
}
