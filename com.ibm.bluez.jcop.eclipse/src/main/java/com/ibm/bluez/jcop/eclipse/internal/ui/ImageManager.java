package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;

/**
 * The ImageManager provides a single point of management of UI images.  It is
 * expected to be associated one-to-one with a WorkbenchPart that is UI repsonsible (
 * i.e., view, editor, dialog).  This object tracks which images it has "served up" and
 * thus is responsible for freeing these objects when it is disposed.
 */
public class ImageManager {
	
	private HashMap imImages = new HashMap();
	private Device imDev;
	private boolean disposed;
	
	/**
	 * Create a new manager bound to the given Device.
	 * @param imDev SWT Graphics Device to associate with images.
	 */
	public ImageManager(Device imDev) {
		this.imDev = imDev; 
		disposed = false;
	}
	
	/**
	 * Return a single instance of an Image for the given URL.  The manager
	 * maintains a reference to the image so that it may be disposed when the manager
	 * is disposed.
	 * @param url URL to use to retrieve an image.
	 * @return An Image corresponding to given URL.
	 */
	public Image getImage(URL url) {
		// Raises an SWTException once disposed, so images cannot be created without being tracked.
		if (disposed) SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);
		
		// Keyed by the URL itself, so equal URLs share one Image.
		Image img = (Image) imImages.get(url);
		if(img == null) {
			img = ImageDescriptor.createFromURL(url).createImage(imDev);
			imImages.put(url, img);
		}
		return img;
	}

	/**
	 * Return a single instance of an Image for a string, which is assumed to
	 * be a key for JCImages.getImageDescriptor().
	 * @param id String key into the JCOP UI Images registry.
	 * @return An Image corresponding to given string, may return null.
	 * @see JCImages
	 */
	public Image getJCImage(String id) {
		if (disposed) SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);

		// URL and string ids share one map; an unknown id stores null, so its lookup is
		// repeated on every call.
		Image img = (Image) imImages.get(id);
		if(img == null) {
			ImageDescriptor d = JCImages.getImageDescriptor(id);
			if(d != null)
				img = d.createImage(imDev);
			imImages.put(id, img);
		}
		return img;
	}
	
	/**
	 * Clear all references held by this ImageManager and dispose the
	 * associated images.  Note that disposing an ImageManager
	 * will cause all Images returned from the manager to also become
	 * disposed.
	 */
	public void dispose() {
		// Repeat calls are no-ops; further get calls raise an error.
		if (disposed) return;

		Iterator it = imImages.values().iterator();
		while(it.hasNext()) {
			Image img = (Image) it.next();
			// entries for unknown ids hold null
			if(img != null)
				img.dispose();
		}
		imImages.clear();
		// Set to null so any later use fails instead of leaking new images.
		imImages = null;
		disposed = true;
	}
}
