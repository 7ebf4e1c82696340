/*
 * Stand-in for the off-card tools' CAP file reader com.ibm.jc.CapFile, for the CAP files the Converter
 * stand-in writes: a ZIP of <pkg path>/javacard/Header.cap (java.util.Properties: package, aid, version,
 * capVersion, flags, classes, methods, statics, exports, applets, applet.<i>.aid/.class, imports,
 * import.<i>.aid/.version) and the package's class files <pkg path>/<Name>.class.
 * capVersion: major<<4|minor; pkgVersion: major<<8|minor; flags: 1 int, 2 exports, 4 applets;
 * s_*, effCodeSize: byte sizes of the card's components; aids: applet AIDs (null without applets);
 * imports: minor version, major version, AID; code: the whole file, the load file sent to the card.
 */
package com.ibm.jc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CapFile {
	public int capVersion, flags, pkgVersion, effCodeSize, s_pkgAID, s_applets, s_classes, s_methods, s_statics, s_exports;
	public byte[] pkgId, code;
	public byte[][] aids, imports;

	/** Reads the CAP file at path; pkg, if not null, is the package it must hold. */
	public CapFile(String path, String pkg) throws IOException {
		code = Files.readAllBytes(Paths.get(path));
		String name = pkg == null ? "javacard/Header.cap" : pkg.replace('.', '/') + "/javacard/Header.cap";
		Properties h = null;
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(code))) {
			for (ZipEntry e; h == null && (e = z.getNextEntry()) != null;)
				if (e.getName().equals(name) || pkg == null && e.getName().endsWith("/" + name)) {
					h = new Properties();
					h.load(z);
				}
		}
		if (h == null)
			throw new IOException(path + " is not a CAP file" + (pkg == null ? "" : " of package " + pkg));
		capVersion = version(h.getProperty("capVersion"), 4);
		pkgVersion = version(h.getProperty("version"), 8);
		flags = num(h, "flags");
		pkgId = HexFormat.of().parseHex(h.getProperty("aid"));
		s_pkgAID = pkgId.length + 1;
		aids = num(h, "applets") == 0 ? null : new byte[num(h, "applets")][];
		for (int i = 0; aids != null && i < aids.length; i++) {
			aids[i] = HexFormat.of().parseHex(h.getProperty("applet." + i + ".aid"));
			s_applets += aids[i].length + 3;
		}
		imports = new byte[num(h, "imports")][];
		effCodeSize = s_pkgAID + s_applets + (s_classes = num(h, "classes")) + (s_methods = num(h, "methods"))
			+ (s_statics = num(h, "statics")) + (s_exports = num(h, "exports"));
		for (int i = 0; i < imports.length; i++) {
			byte[] aid = HexFormat.of().parseHex(h.getProperty("import." + i + ".aid"));
			int v = version(h.getProperty("import." + i + ".version"), 8);
			imports[i] = new byte[aid.length + 2];
			imports[i][0] = (byte) v;
			imports[i][1] = (byte) (v >> 8);
			System.arraycopy(aid, 0, imports[i], 2, aid.length);
			effCodeSize += aid.length + 3;
		}
	}

	private static int num(Properties h, String key) {
		return Integer.parseInt(h.getProperty(key, "0"));
	}

	/** "major.minor" as major<<shift|minor. */
	private static int version(String s, int shift) {
		int dot = s.indexOf('.');
		return Integer.parseInt(s.substring(0, dot)) << shift | Integer.parseInt(s.substring(dot + 1));
	}
}
