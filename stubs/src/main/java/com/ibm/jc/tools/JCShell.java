// Stand-in for com.ibm.jc.tools.JCShell of the card-tools library (not available): a command
// shell over a terminal and the card manager. Lines expand ${VAR}; '#' starts a comment. Commands:
// /set-var [-s] NAME value (-s: session variable), /clear-vars [session], /mode [name=on|off]
// (trace, echo, verbose, debug, continuous), /term [kind[:param]], /card [-c class] [-a aid],
// /close, /register name aid class, /send <apdu> (a SELECT of another applet there ends the card
// manager's commands until the next /card), /exit; once /card has selected the card
// manager, the CardManagerPlugin commands; the built-ins capfile-autoinstall and
// sim-simul-capfile-autoinstall; else a script <name>.jcsh on ${path} (';'-separated), one command a line.
// Data and AIDs are hex; "|text|" is literal text and "#(...)" puts the length of (...) in front.
package com.ibm.jc.tools;

import com.ibm.jc.CardManager;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JCShell {

	public interface ShellListener {
		/** type 1: the shell exits. */
		void handleEvent(int type, Object message);
	}

	private static PrintWriter out = new PrintWriter(System.out, true);
	private static final Map<String, String> globals = new ConcurrentHashMap<>(), session = new ConcurrentHashMap<>();
	private static final Map<String, String> registered = new ConcurrentHashMap<>();
	private static final Map<String, Boolean> modes = new TreeMap<>();
	private static JCTerminal term;
	/** The name the open terminal was opened under (/term's argument or CURR_TERM). */
	private static String termName;
	private static Object appletPlugin;
	private static byte[] cmAid;
	private static ClassLoader loader;
	private static ShellListener listener;

	static {
		for (String m : new String[] { "trace", "echo", "verbose", "debug", "continuous" }) modes.put(m, false);
		globals.put("path", "");
	}

	/** Output goes to out from now on; each argument is run as a command line. */
	public static void initialize(String[] args, PrintWriter out) {
		JCShell.out = out;
		for (String a : args) lineInput(a);
	}

	public static String getPrompt() {
		return appletPlugin instanceof CardManagerPlugin ? "cm>" : "jcsh>";
	}

	public static String getVariable(String name) {
		String v = session.get(name);
		return v != null ? v : globals.get(name);
	}

	public static Object getAppletPlugin() {
		return appletPlugin;
	}

	/** Loads the card manager classes named with /card -c. */
	public static void setClassLoader(ClassLoader cl) {
		loader = cl;
	}

	public static void setShellListener(ShellListener l) {
		listener = l;
	}

	/** Runs one command line; errors are printed. */
	public static void lineInput(String line) {
		try {
			run(line);
		} catch (Exception e) {
			error(e);
		} finally {
			out.flush();
		}
	}

	static void error(Exception e) {
		out.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		if (modes.get("debug")) e.printStackTrace(out);
	}

	static PrintWriter out() {
		return out;
	}

	static void run(String line) throws Exception {
		Matcher m = Pattern.compile("\\$\\{([^}]*)\\}").matcher(line);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = getVariable(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
		}
		line = m.appendTail(sb).toString().trim();
		if (line.isEmpty() || line.startsWith("#")) return;
		List<String> a = new ArrayList<>();
		Matcher t = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (t.find()) a.add(t.group(1) != null ? t.group(1) : t.group(2));
		String c = a.remove(0);
		switch (c) {
		case "/set-var":
			boolean s = a.remove("-s");
			if (a.isEmpty()) {
				new TreeMap<>(globals).forEach((k, v) -> out.println(k + "=" + v));
				new TreeMap<>(session).forEach((k, v) -> out.println(k + "=" + v + "  (session)"));
			} else if (s) session.put(a.get(0), String.join(" ", a.subList(1, a.size())));
			else {
				session.remove(a.get(0));
				globals.put(a.get(0), String.join(" ", a.subList(1, a.size())));
			}
			break;
		case "/clear-vars":
			session.clear();
			if (!a.contains("session")) globals.keySet().retainAll(List.of("path"));
			break;
		case "/mode":
			for (String x : a) {
				String[] kv = x.split("=", 2);
				if (!modes.containsKey(kv[0]) || kv.length < 2 || !kv[1].matches("on|off")) throw new IllegalArgumentException("Bad mode: " + x);
				modes.put(kv[0], kv[1].equals("on"));
			}
			if (a.isEmpty()) modes.forEach((k, v) -> out.println(k + "=" + (v ? "on" : "off")));
			break;
		case "/term":
			openTerminal(a.isEmpty() ? null : a.get(0));
			break;
		case "/card":
			card(a);
			break;
		case "/close":
			close();
			break;
		case "/register":
			if (a.size() != 3) throw new IllegalArgumentException("Usage: /register <name> <aid> <class>");
			registered.put(a.get(0), JCInfo.dataToString(data(a.get(1))) + " " + a.get(2));
			out.println("Registered " + a.get(0) + ": " + registered.get(a.get(0)));
			break;
		case "/send":
			if (term == null) throw new IllegalStateException("No terminal open (/term, /card)");
			byte[] apdu = data(String.join("", a)), r = term.send(0, apdu, 0, apdu.length);
			if (!modes.get("trace")) out.println("=> " + JCInfo.dataToString(apdu) + "\n<= " + JCInfo.dataToString(r));
			// a SELECT of another applet: the card manager's commands would reach that applet now
			if (apdu.length > 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 4 && r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0
					&& !Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)), cmAid)) appletPlugin = null;
			break;
		case "/exit":
			close();
			if (listener != null) listener.handleEvent(1, null);
			break;
		default:
			if (appletPlugin instanceof CardManagerPlugin && ((CardManagerPlugin) appletPlugin).command(c, a)) break;
			File f = script(c);
			if (f != null) runScript(Files.readAllLines(f.toPath()));
			else if (c.equals("capfile-autoinstall") || c.equals("sim-simul-capfile-autoinstall")) autoinstall(c.startsWith("sim"));
			else throw new IllegalArgumentException("Unknown command: " + c + (appletPlugin == null ? " (card manager not selected: /card)" : ""));
		}
	}

	private static void openTerminal(String spec) {
		close();
		JCTerminal t = JCTerminal.getInstance(spec, null);
		t.open();
		t.monitor = (cmd, resp, ns) -> {
			if (modes.get("trace")) out.println("=> " + JCInfo.dataToString(cmd) + "\n<= " + JCInfo.dataToString(resp) + "    (" + ns / 1000000 + " ms)");
		};
		term = t;
		termName = spec;
		out.println("--Opened terminal " + t);
	}

	private static void close() {
		appletPlugin = null;
		if (term != null) term.close();
		term = null;
	}

	/** Powers the card up and selects the card manager: -c its class, -a its AID. */
	private static void card(List<String> a) throws Exception {
		String cls = opt(a, "-c", true), aid = opt(a, "-a", true);
		noMore(a, 0);
		String name = getVariable("CURR_TERM") == null || getVariable("CURR_TERM").isEmpty() ? null : getVariable("CURR_TERM");
		if (term == null || name != null && !name.equals(termName)) openTerminal(name);
		appletPlugin = null;
		JCard card = new JCard(term, null, 0);
		out.println(modes.get("verbose") ? JCInfo.detailedATR(card.getATR()) : "ATR: " + JCInfo.dataToString(card.getATR().getBytes()));
		CardManager cm = (CardManager) Class.forName(cls == null ? CardManager.class.getName() : cls, true,
				loader != null ? loader : JCShell.class.getClassLoader()).getDeclaredConstructor().newInstance();
		cm.setCard(card);
		cm.setAID(cmAid = aid == null ? CardManager.daid : data(aid));
		cm.select();
		appletPlugin = new CardManagerPlugin(cm);
		out.println("Card manager " + JCInfo.dataToString(cmAid) + " selected");
	}

	private static File script(String name) {
		if (!name.endsWith(".jcsh")) name += ".jcsh";
		if (new File(name).isAbsolute()) return new File(name).isFile() ? new File(name) : null;
		String p = getVariable("path");
		for (String d : (p == null ? "" : p).split("[;" + File.pathSeparator + "]"))
			if (!d.trim().isEmpty() && new File(d.trim(), name).isFile()) return new File(d.trim(), name);
		return null;
	}

	/** Each line as a command; an error ends the script unless continuous mode is on. */
	private static void runScript(List<String> lines) throws Exception {
		for (String l : lines) {
			if (modes.get("echo")) out.println(getPrompt() + " " + l);
			try {
				run(l);
			} catch (Exception e) {
				if (!modes.get("continuous")) throw e;
				error(e);
			}
		}
	}

	/**
	 * Authenticates to the card manager with the launch's keys, then deletes, uploads and installs
	 * every package PKG_<i>_* the launch set (except MASK_PKG_<aid> ones, already in the mask); the
	 * sim variant adds each applet's SIM toolkit parameters (tag EF/CA) to the install parameters.
	 */
	private static void autoinstall(boolean sim) throws Exception {
		List<String> l = new ArrayList<>(List.of("/card ${CM_OPTS}", "set-key ${CURRKEYS}", "init-update ${CURR_IUSET}", "ext-auth ${EA_OPTS}"));
		int n = Integer.parseInt(getVariable("PKG_COUNT") == null ? "0" : getVariable("PKG_COUNT"));
		for (int i = 0; i < n; i++) {
			String p = "PKG_" + i + "_";
			if ("true".equals(getVariable("MASK_PKG_" + getVariable(p + "AID")))) continue;
			int apps = Integer.parseInt(getVariable(p + "APP_COUNT"));
			List<String> inst = new ArrayList<>();
			for (int j = 0; j < apps; j++) {
				String q = p + "APP_" + j + "_";
				l.add("/quiet delete ${" + q + "INST_AID}");
				inst.add("install -i ${" + q + "INST_AID} -q \"C9#(${" + q + "INST_DATA})"
						+ (sim && getVariable(q + "SIM_DATA") != null ? "EF#(CA#(${" + q + "SIM_DATA}))" : "") + "\" ${" + p + "AID} ${" + q + "AID}");
			}
			l.add("/quiet delete ${" + p + "AID}");
			l.add("upload -b ${UPLOAD_BLOCK_SIZE} -c \"${" + p + "CAP}\"");
			l.addAll(inst);
		}
		for (String c : l)
			if (c.startsWith("/quiet ")) { // deletes of what may not be there: errors are not shown
				if (modes.get("echo")) out.println(getPrompt() + " " + c.substring(7));
				try {
					run(c.substring(7));
				} catch (Exception e) {
				}
			} else runScript(List.of(c));
	}

	/** Removes option name (and its value) from a; null if absent. */
	static String opt(List<String> a, String name, boolean hasValue) {
		int i = a.indexOf(name);
		if (i < 0) return null;
		a.remove(i);
		if (hasValue && i >= a.size()) throw new IllegalArgumentException("Option " + name + " needs a value");
		return hasValue ? a.remove(i) : "";
	}

	/** Checks that exactly n arguments are left and none is an option. */
	static void noMore(List<String> a, int n) {
		for (String x : a)
			if (x.startsWith("-")) throw new IllegalArgumentException("Unknown option: " + x);
		if (a.size() != n) throw new IllegalArgumentException("Expected " + n + " argument(s), got " + a);
	}

	/** Hex bytes (blanks, ':' and "0x" before bytes ignored), "|text|" literal, "#(...)" length-prefixed. */
	static byte[] data(String s) {
		byte[] b = new byte[s.length()];
		int n = 0, hi = -1;
		boolean lit = false;
		Deque<int[]> open = new ArrayDeque<>();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int k;
			if (lit) {
				if (c == '|') lit = false;
				else b[n++] = (byte) c;
			} else if (c == '|') lit = true;
			else if (c == '#' && i + 1 < s.length() && (k = "({[<".indexOf(s.charAt(i + 1))) >= 0) {
				open.push(new int[] { n, ")}]>".charAt(k) });
				b[n++] = 0;
				i++;
			} else if (!open.isEmpty() && c == open.peek()[1]) b[open.peek()[0]] = (byte) (n - open.pop()[0] - 1);
			else if (hi < 0 && (Character.isWhitespace(c) || c == ':')) continue;
			else if (hi < 0 && c == '0' && i + 1 < s.length() && (s.charAt(i + 1) | 0x20) == 'x') i++; // 0xA0:0x01
			else if ((k = Character.digit(c, 16)) < 0) throw new IllegalArgumentException("Bad data: " + s);
			else if (hi < 0) hi = k;
			else {
				b[n++] = (byte) (hi << 4 | k);
				hi = -1;
			}
		}
		if (hi >= 0 || lit || !open.isEmpty()) throw new IllegalArgumentException("Bad data: " + s);
		return Arrays.copyOf(b, n);
	}
}
