/*
 * Stand-in for the off-card tools' Java Card converter com.ibm.jc.apps.tric.jc.Converter, as the base plug-in's
 * ConverterBuilder and the targetpack's Romizer call it. It reads a package's class files with ASM, rejects what a
 * card cannot run (long/float/double, java.* classes a card lacks such as String, invokedynamic,
 * multi-dimensional arrays; TricException with source file and line), resolves the imported packages
 * through the export path and writes the CAP file (the ZIP that com.ibm.jc.CapFile describes) and an
 * export file (java.util.Properties text: package, aid, version). Arguments:
 *   createConverter(args):       [-a aid class [aid class]...] -ep path -dd outdir -cp path
 *                                [-g -ncv -xf -ef -si -em] package aid major minor
 *     writes outdir/<pkg path>/javacard/<last>.cap and <last>.exp
 *   createConverter(args, true): -ma machine -g -ncv -dd outdir -o listing -ep path -mp maskpath -cp path
 *                                {-p [-a aid class]... package aid major minor}...
 *     writes outdir/<package>.key (the CAP file of each mask package) and outdir/<listing> (hex dump)
 * Export path entries are folders or jars holding <pkg path>/javacard/<last>.exp, or .exp files; the mask
 * path is searched too. Card API packages (table API) need no export file. AIDs: hex or 0xA0:0x00:...
 * The header's classes/methods/statics/exports are estimated byte sizes of those card components.
 * The flags -g -ncv -xf -ef -si -em and -p are accepted and change nothing here.
 */
package com.ibm.jc.apps.tric.jc;

import com.ibm.jc.apps.tric.TricException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.*;

public class Converter implements Opcodes {
	/** Card API packages the card itself provides, with the AIDs their specifications give them. */
	private static final Map<String, String> API = Map.ofEntries(Map.entry("java/lang", "A0000000620001"),
		Map.entry("java/io", "A0000000620002"), Map.entry("java/rmi", "A0000000620003"),
		Map.entry("javacard/framework", "A0000000620101"), Map.entry("javacard/framework/service", "A000000062010101"),
		Map.entry("javacard/security", "A0000000620102"), Map.entry("javacardx/crypto", "A0000000620201"),
		Map.entry("javacardx/biometry", "A0000000620202"), Map.entry("javacardx/external", "A0000000620203"),
		Map.entry("org/globalplatform", "A00000015100"), Map.entry("visa/openplatform", "A0000000030000"),
		Map.entry("sim/access", "A0000000090003FFFFFFFF8910710001"),
		Map.entry("sim/toolkit", "A0000000090003FFFFFFFF8910710002"));
	/** The only java.* classes a card has. */
	private static final Set<String> JAVA = Set.of("java/lang/Object", "java/lang/Throwable", "java/lang/Exception",
		"java/lang/RuntimeException", "java/lang/ArithmeticException", "java/lang/ArrayIndexOutOfBoundsException",
		"java/lang/ArrayStoreException", "java/lang/ClassCastException", "java/lang/IndexOutOfBoundsException",
		"java/lang/NegativeArraySizeException", "java/lang/NullPointerException", "java/lang/SecurityException",
		"java/io/IOException", "java/rmi/Remote", "java/rmi/RemoteException");

	private record Ref(Scan s, int[] line) {} // s.src is read late: visitSource comes after visit

	private static class Pkg {
		String name, path, aid;
		int major, minor, flags, classes, methods, statics, exports;
		final List<String[]> applets = new ArrayList<>();
		final Map<String, Ref> refs = new LinkedHashMap<>();
		final Map<String, String> srcs = new HashMap<>();
		final Set<String> installs = new HashSet<>();
	}

	private final boolean rom;
	private final List<Pkg> pkgs = new ArrayList<>();
	private String[] ep = {}, cp = {};
	private String out = ".", listing = "jcop.hex", machine = "", mask;

	/** Command line (e.g. exec-maven-plugin's java goal): createConverter(args).createImage(). */
	public static void main(String[] args) throws IOException {
		createConverter(args).createImage();
	}

	public static Converter createConverter(String[] args) {
		return new Converter(args, false);
	}

	public static Converter createConverter(String[] args, boolean romize) {
		return new Converter(args, romize);
	}

	private Converter(String[] a, boolean rom) {
		this.rom = rom;
		Pkg p = new Pkg();
		try {
			for (int i = 0; i < a.length; i++) {
				switch (a[i]) {
				case "-ep": ep = a[++i].split(File.pathSeparator); break;
				case "-cp": cp = a[++i].split(File.pathSeparator); break;
				case "-dd": out = a[++i]; break;
				case "-o": listing = a[++i]; break;
				case "-ma": machine = a[++i]; break;
				case "-mp": mask = a[++i]; break;
				case "-p": case "-g": case "-ncv": case "-xf": case "-ef": case "-si": case "-em": break;
				case "-a":
					// the builder lists all applets after one -a, the romizer repeats -a per applet
					do p.applets.add(new String[] { hex(a[++i]), a[++i] });
					while (!rom && i + 1 < a.length && !a[i + 1].startsWith("-"));
					break;
				default:
					if (a[i].startsWith("-")) throw new IllegalArgumentException("Unknown converter option " + a[i]);
					p.name = a[i];
					p.path = p.name.replace('.', '/');
					p.aid = hex(a[++i]);
					p.major = Integer.parseInt(a[++i]);
					p.minor = Integer.parseInt(a[++i]);
					pkgs.add(p);
					p = new Pkg();
				}
			}
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			throw new IllegalArgumentException("Bad converter arguments (" + e.getMessage() + "): " + String.join(" ", a), e);
		}
		if (pkgs.isEmpty() || !p.applets.isEmpty())
			throw new IllegalArgumentException("Converter arguments end without package name, AID and version");
	}

	/** An AID as upper-case hex without separators; accepts hex digits or 0xA0:0x00:... */
	private static String hex(String s) {
		String h = s.replaceAll("(?i)0x|[:\\s]", "").toUpperCase();
		if (!h.matches("([0-9A-F]{2}){5,16}")) throw new NumberFormatException("bad AID " + s);
		return h;
	}

	public void createImage() throws IOException {
		StringBuilder lst = new StringBuilder("; mask image for " + machine + "\n");
		int addr = 0;
		for (Pkg p : pkgs) {
			byte[] cap = convert(p);
			if (!rom) {
				String dir = p.path + "/javacard/" + p.path.substring(p.path.lastIndexOf('/') + 1);
				write(new File(out, dir + ".cap"), cap);
				write(new File(out, dir + ".exp"), ("package=" + p.name + "\naid=" + p.aid + "\nversion=" + p.major + "."
					+ p.minor + "\n").getBytes(StandardCharsets.ISO_8859_1));
				continue;
			}
			write(new File(out, p.name + ".key"), cap);
			lst.append("; package ").append(p.name).append(" AID ").append(p.aid).append(" version ").append(p.major)
				.append('.').append(p.minor).append(", ").append(cap.length).append(" bytes\n");
			for (int i = 0; i < cap.length; i += 32, addr += 32)
				lst.append(String.format("%06X: ", addr))
					.append(HexFormat.of().withUpperCase().formatHex(cap, i, Math.min(i + 32, cap.length))).append('\n');
		}
		if (rom)
			write(new File(out, listing), lst.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void write(File f, byte[] b) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
	}

	/** Checks the package's classes and returns its CAP file. */
	private byte[] convert(Pkg p) throws IOException {
		File[] files = null;
		for (String c : cp)
			if (!c.isEmpty() && (files == null || files.length == 0))
				files = new File(c, p.path).listFiles((d, n) -> n.endsWith(".class"));
		if (files == null || files.length == 0)
			throw new TricException("No class files of package " + p.name + " on the class path", null, 0);
		Arrays.sort(files);
		Map<String, byte[]> entries = new LinkedHashMap<>();
		for (File f : files) {
			byte[] b = Files.readAllBytes(f.toPath());
			Scan s = new Scan(p);
			new ClassReader(b).accept(s, ClassReader.SKIP_FRAMES);
			if (s.err != null)
				throw new TricException(s.err, s.src, s.errAt[0]);
			entries.put(p.path + "/" + f.getName(), b);
		}
		StringBuilder h = new StringBuilder();
		for (int i = 0; i < p.applets.size(); i++) {
			String[] a = p.applets.get(i);
			String c = a[1].replace('.', '/');
			if (!p.installs.contains(c))
				throw new TricException("Applet " + a[1] + (p.srcs.containsKey(c) ? " has no static install(byte[], short, byte)"
					: " is not a class of package " + p.name), p.srcs.get(c), 0);
			h.append("applet.").append(i).append(".aid=").append(a[0]).append("\napplet.").append(i).append(".class=")
				.append(a[1]).append('\n');
		}
		int n = 0;
		for (Map.Entry<String, Ref> e : p.refs.entrySet()) {
			String[] r = resolve(e.getKey());
			if (r == null)
				throw new TricException("Package " + e.getKey().replace('/', '.') + " is not on the export path",
					e.getValue().s().src, e.getValue().line()[0]);
			h.append("import.").append(n).append(".aid=").append(r[0]).append("\nimport.").append(n++).append(".version=")
				.append(r[1]).append('\n');
		}
		int exports = p.applets.isEmpty() && p.exports > 0 ? p.exports + 1 : 0;
		String head = "package=" + p.name + "\naid=" + p.aid + "\nversion=" + p.major + "." + p.minor
			+ "\ncapVersion=2.1\nflags=" + (p.flags | (exports > 0 ? 2 : 0) | (p.applets.isEmpty() ? 0 : 4))
			+ "\nclasses=" + p.classes + "\nmethods=" + p.methods + "\nstatics=" + p.statics + "\nexports=" + exports
			+ "\napplets=" + p.applets.size() + "\nimports=" + n + "\n" + h;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry(p.path + "/javacard/Header.cap"));
			z.write(head.getBytes(StandardCharsets.ISO_8859_1));
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue());
			}
		}
		return bo.toByteArray();
	}

	/** AID and version of an imported package: another mask package, an export file, or a card API. */
	private String[] resolve(String pk) throws IOException {
		if (rom)
			for (Pkg q : pkgs)
				if (q.path.equals(pk)) return new String[] { q.aid, q.major + "." + q.minor };
		List<String> where = new ArrayList<>(Arrays.asList(ep));
		if (mask != null) where.add(mask);
		for (String e : where) {
			Properties x = exp(e, pk);
			if (x != null) return new String[] { hex(x.getProperty("aid")), x.getProperty("version") };
		}
		return API.containsKey(pk) ? new String[] { API.get(pk), "1.0" } : null;
	}

	private static Properties exp(String e, String pk) throws IOException {
		File f = new File(e);
		String rel = pk + "/javacard/" + pk.substring(pk.lastIndexOf('/') + 1) + ".exp";
		Properties x = new Properties();
		if (e.isEmpty() || !f.exists()) return null;
		if (f.isDirectory() || e.endsWith(".exp")) {
			if (f.isDirectory()) f = new File(f, rel);
			if (!f.isFile()) return null;
			try (InputStream in = new FileInputStream(f)) {
				x.load(in);
			}
			return pk.replace('/', '.').equals(x.getProperty("package")) ? x : null;
		}
		try (ZipFile z = new ZipFile(f)) {
			ZipEntry ze = z.getEntry(rel);
			if (ze == null) return null;
			x.load(z.getInputStream(ze));
			return x;
		}
	}

	/** Checks one class, adds its sizes and references to the package. */
	private static class Scan extends ClassVisitor {
		final Pkg p;
		final List<int[]> pending = new ArrayList<>();
		String cls, src, where, err;
		int[] errAt;
		int line;
		boolean pub;

		Scan(Pkg p) {
			super(ASM9);
			this.p = p;
		}

		/** The current line; without one, filled in by the next line number seen. */
		int[] at() {
			int[] l = { line };
			if (line == 0) pending.add(l);
			return l;
		}

		void bad(String m) {
			if (err == null) {
				err = m + " in " + where;
				errAt = at();
			}
		}

		void type(Type t) {
			if (t.getSort() == Type.ARRAY) t = t.getElementType();
			switch (t.getSort()) {
			case Type.LONG: case Type.FLOAT: case Type.DOUBLE: bad("Unsupported type " + t.getClassName()); break;
			case Type.INT: p.flags |= 1; break;
			case Type.OBJECT: ref(t.getInternalName());
			}
		}

		void desc(String d) {
			Type t = Type.getType(d);
			if (t.getSort() != Type.METHOD) { type(t); return; }
			for (Type a : t.getArgumentTypes()) type(a);
			type(t.getReturnType());
		}

		void ref(String c) {
			if (c.startsWith("[")) { desc(c); return; }
			String pk = c.substring(0, Math.max(0, c.lastIndexOf('/')));
			if ((c.startsWith("java/") || c.startsWith("javax/")) && !JAVA.contains(c))
				bad("Class " + c.replace('/', '.') + " is not available on the card");
			else if (!pk.equals(p.path))
				p.refs.putIfAbsent(pk, new Ref(this, at()));
		}

		@Override
		public void visit(int v, int acc, String name, String sup, String sig, String[] itf) {
			cls = name;
			where = name.replace('/', '.');
			pub = (acc & ACC_PUBLIC) != 0;
			p.classes += 4 + 2 * itf.length;
			p.exports += pub ? 4 : 0;
			if (sup != null) ref(sup);
			for (String s : itf) ref(s);
		}

		@Override
		public void visitSource(String s, String debug) {
			src = s;
		}

		@Override
		public FieldVisitor visitField(int acc, String n, String d, String sig, Object v) {
			where = cls.replace('/', '.') + "." + n;
			desc(d);
			if ((acc & ACC_STATIC) != 0 && ((acc & ACC_FINAL) == 0 || v == null)) { // constants are inlined
				p.statics += "ZB".indexOf(d.charAt(0)) >= 0 ? 1 : d.charAt(0) == 'I' ? 4 : 2;
				p.exports += pub && (acc & (ACC_PUBLIC | ACC_PROTECTED)) != 0 ? 2 : 0;
			}
			return null;
		}

		@Override
		public MethodVisitor visitMethod(int acc, String n, String d, String sig, String[] exc) {
			where = cls.replace('/', '.') + "." + n;
			line = 0;
			desc(d);
			if (exc != null) for (String e : exc) ref(e);
			if ((acc & (ACC_STATIC | ACC_PRIVATE)) == 0 && !n.startsWith("<")) p.classes += 2; // virtual method table
			if ((acc & ACC_STATIC) != 0 && pub && (acc & (ACC_PUBLIC | ACC_PROTECTED)) != 0) p.exports += 2;
			if ((acc & ACC_STATIC) != 0 && n.equals("install") && d.equals("([BSB)V")) p.installs.add(cls);
			return new MethodVisitor(ASM9) {
				@Override public void visitCode() { p.methods += 2; }
				@Override public void visitLineNumber(int l, Label start) {
					line = l;
					for (int[] x : pending) x[0] = l;
					pending.clear();
				}
				@Override public void visitInsn(int op) {
					p.methods++;
					if (op >= LCONST_0 && op <= DCONST_1 || op >= I2L && op <= I2D) bad("Unsupported type long, float or double");
				}
				@Override public void visitIntInsn(int op, int v) {
					p.methods += op == SIPUSH ? 3 : 2;
					if (op == NEWARRAY && (v == T_LONG || v == T_FLOAT || v == T_DOUBLE)) bad("Unsupported type long, float or double");
					if (op == NEWARRAY && v == T_INT) p.flags |= 1;
				}
				@Override public void visitVarInsn(int op, int v) {
					p.methods += 2;
					if (op >= LLOAD && op <= DLOAD || op >= LSTORE && op <= DSTORE) bad("Unsupported type long, float or double");
				}
				@Override public void visitTypeInsn(int op, String t) { p.methods += 3; ref(t); }
				@Override public void visitFieldInsn(int op, String o, String n, String d) { p.methods += 3; ref(o); desc(d); }
				@Override public void visitMethodInsn(int op, String o, String n, String d, boolean itf) {
					p.methods += itf ? 5 : 3;
					ref(o);
					desc(d);
				}
				@Override public void visitInvokeDynamicInsn(String n, String d, Handle h, Object... a) {
					bad("Unsupported invokedynamic (lambda or string concatenation)");
				}
				@Override public void visitJumpInsn(int op, Label l) { p.methods += 3; }
				@Override public void visitLdcInsn(Object v) {
					p.methods += 3;
					if (!(v instanceof Integer))
						bad("Unsupported constant of type " + (v instanceof Type ? "Class" : v.getClass().getSimpleName()));
				}
				@Override public void visitIincInsn(int v, int inc) { p.methods += 3; }
				@Override public void visitTableSwitchInsn(int min, int max, Label d, Label... l) { p.methods += 7 + 2 * l.length; }
				@Override public void visitLookupSwitchInsn(Label d, int[] k, Label[] l) { p.methods += 5 + 4 * k.length; }
				@Override public void visitMultiANewArrayInsn(String d, int dims) { bad("Unsupported multi-dimensional array"); }
				@Override public void visitTryCatchBlock(Label s, Label e, Label h, String t) {
					p.methods += 8;
					if (t != null) ref(t);
				}
			};
		}

		@Override
		public void visitEnd() {
			p.srcs.put(cls, src);
		}
	}
}
