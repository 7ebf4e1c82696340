// Stand-in for com.ibm.jc.tools.CardManagerPlugin of the card-tools library (not available): the
// shell commands for the selected card manager: set-key <key>..., print-key, init-update [key set],
// ext-auth [mac|plain], upload [-b size] [-c] <cap file>, install [-i inst] [-q params] <pkg> <applet>,
// delete [-r] <aid>, card-info.
package com.ibm.jc.tools;

import com.ibm.jc.CapFile;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCInfo;
import com.ibm.jc.OPKey;
import com.ibm.jc.SecurityDomain;

import java.io.PrintWriter;
import java.util.List;

/**
 * In this stub each command maps its arguments onto CardManager calls and prints one line. Options
 * are first removed with JCShell.opt, and then JCShell.noMore checks what is left. An unknown
 * command name gives false, so JCShell goes on to scripts and built-ins. The upload option -c is
 * read and has no effect here.
 */
public class CardManagerPlugin {
	private final CardManager cm;

	public CardManagerPlugin(CardManager cm) {
		this.cm = cm;
	}

	/** Runs command c if it is one of this plugin's; false if not. */
	boolean command(String c, List<String> a) throws Exception {
		PrintWriter out = JCShell.out();
		switch (c) {
		case "set-key":
			for (String k : a) {
				int[] sit = new int[3];
				byte[] v = OPKeyData.parseKey(k, sit, 3);
				cm.setKey(new OPKey(sit[0], sit[1], sit[2], v));
			}
			break;
		case "print-key":
			for (OPKey k : cm.getKeys())
				out.println("Key " + k.set + "/" + k.id + " " + OPKeyData.typeName(k.type) + " " + JCInfo.toHex(k.key, 0, k.key.length));
			break;
		case "init-update":
			byte[] r = cm.initializeUpdate(a.isEmpty() ? 0 : Integer.decode(a.get(0)), 0);
			out.println("Key set " + (r[10] & 0xff) + ", SCP " + (r[11] & 0xff) + ", card challenge " + JCInfo.dataToString(r, 12, 8) + ": card cryptogram verified");
			break;
		case "ext-auth":
			boolean mac = a.remove("mac");
			a.remove("plain");
			JCShell.noMore(a, 0);
			cm.externalAuthenticate(mac ? 1 : 0);
			out.println("Authenticated" + (mac ? ", C-MAC on every command" : ""));
			break;
		case "upload":
			String b = JCShell.opt(a, "-b", true);
			JCShell.opt(a, "-c", false);
			JCShell.noMore(a, 1);
			CapFile cap = new CapFile(a.get(0), null);
			cm.installForLoad(cap.pkgId, 0, cap.pkgId.length, null, 0, 0, null, 0, null, 0, 0, null, 0);
			cm.load(cap, null, 1, null, b == null ? 255 : Integer.parseInt(b));
			out.println("Loaded package " + JCInfo.dataToString(cap.pkgId) + " (" + cap.code.length + " bytes) from " + a.get(0));
			break;
		case "install":
			String i = JCShell.opt(a, "-i", true), q = JCShell.opt(a, "-q", true);
			JCShell.noMore(a, 2);
			byte[] pkg = JCShell.data(a.get(0)), app = JCShell.data(a.get(1)), inst = i == null ? app : JCShell.data(i),
					par = q == null ? new byte[0] : JCShell.data(q);
			cm.installForInstallAndMakeSelectable(pkg, 0, pkg.length, app, 0, app.length, inst, 0, inst.length, 0, par, 0, par.length, null, 0);
			out.println("Installed " + JCInfo.dataToString(inst) + " (applet " + JCInfo.dataToString(app) + " of package " + JCInfo.dataToString(pkg) + ")");
			break;
		case "delete":
			boolean rel = JCShell.opt(a, "-r", false) != null;
			JCShell.noMore(a, 1);
			byte[] aid = JCShell.data(a.get(0));
			cm.delete(aid, 0, aid.length, rel);
			out.println("Deleted " + JCInfo.dataToString(aid));
			break;
		case "card-info":
			JCShell.noMore(a, 0);
			String[] kind = { "Card manager", "Application", "Load file" };
			int[] p1 = { 0x80, 0x40, 0x20 };
			for (int k = 0; k < 3; k++)
				for (SecurityDomain.Entry e : cm.getStatus(p1[k])) {
					StringBuilder t = new StringBuilder();
					for (byte x : e.aid) t.append(x >= 0x20 && x < 0x7f ? (char) x : '.');
					out.printf("%-13s %-12s %02X  %s  \"%s\"%n", kind[k] + ":", state(p1[k], e.lifeCycle), e.privileges, JCInfo.dataToString(e.aid), t);
				}
			break;
		default:
			return false;
		}
		return true;
	}

	/** GlobalPlatform life cycle state names. */
	private static String state(int p1, int s) {
		if (p1 == 0x80) return s == 1 ? "OP_READY" : s == 7 ? "INITIALIZED" : s == 0x0F ? "SECURED" : s == 0x7F ? "CARD_LOCKED" : s == 0xFF ? "TERMINATED" : "?" + s;
		if (p1 == 0x20) return s == 1 ? "LOADED" : "?" + s;
		return s == 3 ? "INSTALLED" : s == 7 ? "SELECTABLE" : (s & 0x83) == 0x83 ? "LOCKED" : (s & 7) == 7 ? "PERSONALIZED" : "?" + s;
	}
}
