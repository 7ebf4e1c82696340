package com.ibm.bluez.jcop.eclipse.internal.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Hands out one Color per RGB value and disposes them all at the end.
 */
public class ColorManager {

	public static final RGB WHITE = new RGB(255, 255, 255);

	/** the blue of the JCOP tools' labels */
	public static final RGB BLUEZ = new RGB(0, 51, 153);

	private final Display display;

	private final Map colors = new HashMap(); // of RGB, Color

	public ColorManager(Display display) {
		this.display = display;
	}

	public Color getColor(RGB rgb) {
		Color c = (Color) colors.get(rgb);
		if (c == null) {
			c = new Color(display, rgb);
			colors.put(rgb, c);
		}
		return c;
	}

	public Color getColor(int r, int g, int b) {
		return getColor(new RGB(r, g, b));
	}

	public void dispose() {
		for (Iterator it = colors.values().iterator(); it.hasNext();)
			((Color) it.next()).dispose();
		colors.clear();
	}
}
