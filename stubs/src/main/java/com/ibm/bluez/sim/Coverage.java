// Part of the JCOP card simulator stand-in: its profiling (-coco=<dir>). The simulated card's class loader passes
// each class of a loaded package through instrument(), which adds a counter to the code of every line-table entry;
// write() puts what the applets really executed in <dir>/<top-level class>.dat, in the form the profiler view
// reads: "0 <method>" starts a method, then "<line> <n>" for each of its lines, n = times run + 1, negative when
// only part of the line's code ran.
package com.ibm.bluez.sim;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.objectweb.asm.*;

public class Coverage {
    /** The counters; the added code increments hits[probe]. */
    public static int[] hits = new int[0];
    static String dir;
    record Probe(String file, String method, int line) {}
    static final List<Probe> probes = new ArrayList<>();
    static final Map<String, int[]> classes = new HashMap<>(); // class -> its probes [from, to)

    /** The class with its counters; unchanged when not profiling. */
    static byte[] instrument(byte[] b) {
        if (dir == null) return b;
        ClassReader r = new ClassReader(b);
        ClassWriter w = new ClassWriter(r, ClassWriter.COMPUTE_MAXS);
        String cls = r.getClassName().replace('/', '.'), file = cls.replaceFirst("\\$.*", "");
        int[] old = classes.put(cls, new int[] { probes.size(), 0 });
        if (old != null) Collections.fill(probes.subList(old[0], old[1]), null); // reloaded: its old figures go
        String inner = cls.equals(file) ? "" : cls.substring(cls.lastIndexOf('.') + 1) + ".";
        r.accept(new ClassVisitor(Opcodes.ASM9, w) {
            @Override
            public MethodVisitor visitMethod(int acc, String n, String d, String sig, String[] exc) {
                StringJoiner m = new StringJoiner(",", inner + n + "(", ")");
                for (Type t : Type.getArgumentTypes(d)) m.add(t.getClassName().replaceFirst(".*\\.", ""));
                return new Counting(super.visitMethod(acc, n, d, sig, exc), file, m.toString());
            }
        }, 0);
        classes.get(cls)[1] = probes.size();
        hits = Arrays.copyOf(hits, probes.size());
        return w.toByteArray();
    }

    /** Puts a counter before the first instruction of each line-table entry (after the entry's frame, if any). */
    static class Counting extends MethodVisitor {
        final String file, method;
        int line = -1;

        Counting(MethodVisitor mv, String file, String method) {
            super(Opcodes.ASM9, mv);
            this.file = file;
            this.method = method;
        }

        @Override public void visitLineNumber(int l, Label start) { super.visitLineNumber(l, start); line = l; }

        void count() {
            if (line < 0) return;
            super.visitFieldInsn(Opcodes.GETSTATIC, "com/ibm/bluez/sim/Coverage", "hits", "[I");
            super.visitLdcInsn(probes.size());
            super.visitInsn(Opcodes.DUP2);
            super.visitInsn(Opcodes.IALOAD);
            super.visitInsn(Opcodes.ICONST_1);
            super.visitInsn(Opcodes.IADD);
            super.visitInsn(Opcodes.IASTORE);
            probes.add(new Probe(file, method, line));
            line = -1;
        }

        @Override public void visitInsn(int op) { count(); super.visitInsn(op); }
        @Override public void visitIntInsn(int op, int v) { count(); super.visitIntInsn(op, v); }
        @Override public void visitVarInsn(int op, int v) { count(); super.visitVarInsn(op, v); }
        @Override public void visitTypeInsn(int op, String t) { count(); super.visitTypeInsn(op, t); }
        @Override public void visitFieldInsn(int op, String o, String n, String d) { count(); super.visitFieldInsn(op, o, n, d); }
        @Override public void visitMethodInsn(int op, String o, String n, String d, boolean i) { count(); super.visitMethodInsn(op, o, n, d, i); }
        @Override public void visitInvokeDynamicInsn(String n, String d, Handle h, Object... a) { count(); super.visitInvokeDynamicInsn(n, d, h, a); }
        @Override public void visitJumpInsn(int op, Label l) { count(); super.visitJumpInsn(op, l); }
        @Override public void visitLdcInsn(Object v) { count(); super.visitLdcInsn(v); }
        @Override public void visitIincInsn(int v, int inc) { count(); super.visitIincInsn(v, inc); }
        @Override public void visitTableSwitchInsn(int min, int max, Label d, Label... l) { count(); super.visitTableSwitchInsn(min, max, d, l); }
        @Override public void visitLookupSwitchInsn(Label d, int[] k, Label[] l) { count(); super.visitLookupSwitchInsn(d, k, l); }
        @Override public void visitMultiANewArrayInsn(String d, int dims) { count(); super.visitMultiANewArrayInsn(d, dims); }
    }

    /** Writes the figures of every class loaded so far (when profiling); a failure is only reported. */
    static void write() {
        if (dir == null) return;
        Map<String, Map<String, TreeMap<Integer, int[]>>> files = new TreeMap<>(); // file -> method -> line -> {max, entries, run}
        for (int i = 0; i < probes.size(); i++) {
            Probe p = probes.get(i);
            if (p == null) continue;
            int[] l = files.computeIfAbsent(p.file(), k -> new LinkedHashMap<>())
                    .computeIfAbsent(p.method(), k -> new TreeMap<>()).computeIfAbsent(p.line(), k -> new int[3]);
            l[0] = Math.max(l[0], hits[i]);
            l[1]++;
            if (hits[i] > 0) l[2]++;
        }
        try {
            Files.createDirectories(Path.of(dir));
            for (Map.Entry<String, Map<String, TreeMap<Integer, int[]>>> f : files.entrySet()) {
                StringBuilder s = new StringBuilder();
                f.getValue().forEach((m, lines) -> {
                    s.append("0 ").append(m).append('\n');
                    lines.forEach((n, l) -> s.append(n).append(' ').append((l[2] > 0 && l[2] < l[1] ? -1 : 1) * (l[0] + 1)).append('\n'));
                });
                Files.writeString(Path.of(dir, f.getKey() + ".dat"), s);
            }
        } catch (IOException e) {
            System.err.println("profiling data not written: " + e);
        }
    }
}
