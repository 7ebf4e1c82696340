// Stand-in for the JCOP card simulator's card: a card manager (OP 2.0.1 / GP 2.1.1 style, SCP01) in front of
// the jcardsim Java Card runtime, where the applets of loaded CAP files really run. EEPROM is limited to the
// size given; the memory figures go to com.ibm.bluez.VmInfo.
package com.ibm.bluez.sim;

import com.ibm.bluez.VmInfo;
import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.base.SimulatorRuntime;
import com.licel.jcardsim.base.SimulatorSystem;
import com.licel.jcardsim.base.TransientMemory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimCard {
    // the key sets the targets name as defaults: 255 (the JCOP targets) and 1 (the SIM targets); in each, the
    // ENC, MAC and KEK keys (ids 1, 2, 3) are all the one key
    static final byte[] CM = hex("A000000003000000"), KEY = hex("404142434445464748494A4B4C4D4E4F"),
            SIM_KEY = hex("0123456789ABCDEF0123456789ABCDEF");
    static final int RAM = 2048, STACK = 512, KEY_VERSION = 0xFF;

    final Simulator sim = new Simulator();
    final SimulatorRuntime rt;
    final int eeprom;
    final List<Pkg> pkgs = new ArrayList<>();
    final List<Inst> insts = new ArrayList<>();
    boolean powered;
    Inst selected; // null: the card manager
    int used;
    // secure channel
    byte[] hostChal, cardChal, sEnc, sMac, icv;
    boolean auth;
    int level;
    // LOAD and GET STATUS in progress
    byte[] loadAid;
    ByteArrayOutputStream loadBuf;
    int nextBlock;
    List<byte[]> statusLeft;

    class Pkg extends ClassLoader {
        byte[] aid;
        int size;
        boolean rom;
        final Map<String, byte[]> classes = new HashMap<>();
        final Map<String, String> applets = new LinkedHashMap<>(); // applet AID (hex) -> class

        Pkg() { super(Simulator.class.getClassLoader()); }

        protected Class<?> findClass(String n) throws ClassNotFoundException {
            byte[] b = classes.get(n);
            if (b != null) {
                b = Coverage.instrument(b);
                return defineClass(n, b, 0, b.length);
            }
            for (Pkg p : pkgs) // classes of packages this one imports
                if (p != this && p.classes.containsKey(n)) return p.loadClass(n);
            throw new ClassNotFoundException(n);
        }
    }

    static class Inst {
        byte[] aid;
        AID jc;
        Pkg pkg;
        byte priv;
        int[] mem = new int[3]; // persistent, clear on reset, clear on deselect bytes
    }

    public SimCard(int eeprom) {
        this.eeprom = eeprom;
        rt = (SimulatorRuntime) field(null, SimulatorSystem.class, "runtime");
        VmInfo.stackFree = STACK;
        update();
    }

    /** Puts a mask package (a CAP file of the ROM mask) on the card. */
    public void addRom(byte[] cap) throws IOException {
        Pkg p = readCap(cap);
        p.rom = true;
        pkgs.add(p);
    }

    /** One request of the Remote protocol: 1 power up (gives the ATR), 2 APDU, 3 power down. */
    public byte[] request(int type, byte[] d) {
        if (type == 1) {
            powered = true;
            sim.reset();
            clear("clearOnReset");
            clear("clearOnDeselect");
            selected = null;
            endSession();
            update();
            return sim.getATR();
        }
        if (type == 3) {
            powered = false;
            return new byte[0];
        }
        if (type != 2) throw new IllegalStateException("unknown request " + type);
        if (!powered) throw new IllegalStateException("card not powered");
        if (d.length < 4) throw new IllegalStateException("APDU too short");
        try {
            return apdu(d);
        } catch (IndexOutOfBoundsException e) {
            return sw(0x6700);
        } catch (RuntimeException e) {
            return sw(0x6F00);
        } finally {
            update();
        }
    }

    byte[] apdu(byte[] c) {
        if (c[1] == (byte) 0xA4 && c[2] == 4 && (c[0] & 0x80) == 0) {
            byte[] aid = Arrays.copyOfRange(c, 5, 5 + (c.length > 4 ? c[4] & 0xFF : 0));
            if (aid.length == 0 || startsWith(CM, aid)) {
                leave();
                sim.reset();
                return concat(hex("6F108408"), CM, hex("A5049F6501FF9000"));
            }
            for (Inst i : insts)
                if (startsWith(i.aid, aid)) {
                    if (selected == null) endSession();
                    clear("clearOnDeselect");
                    selected = i;
                    return sim.selectAppletWithResult(i.jc).clone();
                }
            if (selected == null) return sw(0x6A82);
        }
        if (selected != null) return sim.transmitCommand(c).clone();
        return cardManager(c);
    }

    void leave() {
        if (selected != null) applet(selected).deselect();
        clear("clearOnDeselect");
        selected = null;
        endSession();
    }

    byte[] cardManager(byte[] c) {
        int ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
        if ((c[0] & 0xF0) != 0x80) return sw(0x6E00);
        byte[] d = Arrays.copyOfRange(c, 5, 5 + (c.length > 4 ? c[4] & 0xFF : 0));
        try {
            if (ins == 0x50) return initializeUpdate(p1, d);
            if (ins == 0x82) return externalAuthenticate(c, p1, d);
            // Only INSTALL, LOAD, DELETE and GET STATUS are served behind the secure channel,
            // besides INITIALIZE UPDATE and EXTERNAL AUTHENTICATE; any other instruction, PUT KEY
            // and SET STATUS among them, gets 6D00 in this stub, while a GlobalPlatform card
            // manager handles those commands.
            if (ins != 0xE6 && ins != 0xE8 && ins != 0xE4 && ins != 0xF2) return sw(0x6D00);
            if (!auth) return sw(0x6982);
            if (level == 1) {
                if ((c[0] & 4) == 0 || d.length < 8) { endSession(); return sw(0x6982); }
                byte[] m = mac(sMac, icv, Arrays.copyOf(c, 5 + d.length - 8));
                if (!Arrays.equals(m, Arrays.copyOfRange(d, d.length - 8, d.length))) { endSession(); return sw(0x6982); }
                icv = m;
                d = Arrays.copyOf(d, d.length - 8);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        switch (ins) {
            case 0xE6: return install(p1, d);
            case 0xE8: return load(p1, p2, d);
            case 0xE4: return delete(p2, d);
            default: return getStatus(p1, p2, d);
        }
    }

    byte[] initializeUpdate(int kv, byte[] host) throws GeneralSecurityException {
        endSession();
        if (kv != 0 && kv != KEY_VERSION && kv != 1) return sw(0x6A88);
        byte[] key = kv == 1 ? SIM_KEY : KEY;
        if (host.length != 8) return sw(0x6700);
        hostChal = host;
        cardChal = new byte[8];
        new SecureRandom().nextBytes(cardChal);
        byte[] dd = concat(Arrays.copyOfRange(cardChal, 4, 8), Arrays.copyOf(host, 4), Arrays.copyOf(cardChal, 4),
                Arrays.copyOfRange(host, 4, 8));
        sEnc = des3(key, null, dd);
        sMac = des3(key, null, dd);
        return concat(new byte[10], new byte[] { (byte) (kv == 1 ? 1 : KEY_VERSION), 1 }, cardChal,
                mac(sEnc, new byte[8], concat(host, cardChal)), sw(0x9000));
    }

    byte[] externalAuthenticate(byte[] c, int lvl, byte[] d) throws GeneralSecurityException {
        if (cardChal == null) return sw(0x6985);
        byte[] expected = mac(sEnc, new byte[8], concat(cardChal, hostChal));
        cardChal = null;
        if (d.length != 16 || !Arrays.equals(expected, Arrays.copyOf(d, 8))) return sw(0x6300);
        byte[] m = mac(sMac, new byte[8], Arrays.copyOf(c, 13));
        if (!Arrays.equals(m, Arrays.copyOfRange(d, 8, 16))) return sw(0x6982);
        // Only security level 0 (no secure messaging) and 1 (C-MAC) are accepted here; level 3
        // (C-MAC with encrypted command data), which SCP01 defines, gets 6A86 in this stub.
        if (lvl > 1) return sw(0x6A86);
        auth = true;
        level = lvl;
        icv = m;
        return sw(0x9000);
    }

    void endSession() {
        auth = false;
        cardChal = null;
        statusLeft = null;
    }

    byte[] install(int p1, byte[] d) {
        List<byte[]> f = new ArrayList<>();
        for (int i = 0; i < d.length; i += 1 + (d[i] & 0xFF))
            f.add(Arrays.copyOfRange(d, i + 1, i + 1 + (d[i] & 0xFF)));
        if (p1 == 2) {
            if (findPkg(f.get(0)) != null || findInst(f.get(0)) != null) return sw(0x6985);
            loadAid = f.get(0);
            loadBuf = new ByteArrayOutputStream();
            nextBlock = 0;
            return ok();
        }
        if (p1 == 8) return findInst(f.get(2)) != null ? ok() : sw(0x6A88);
        if ((p1 & 4) == 0) return sw(0x6A86);
        Pkg p = findPkg(f.get(0));
        String cls = p == null ? null : p.applets.get(hexOf(f.get(1)));
        if (cls == null) return sw(0x6A88);
        Inst i = new Inst();
        i.aid = f.get(2).length > 0 ? f.get(2) : f.get(1);
        if (findInst(i.aid) != null || findPkg(i.aid) != null || Arrays.equals(i.aid, CM)) return sw(0x6985);
        i.pkg = p;
        i.priv = f.get(3).length > 0 ? f.get(3)[0] : 0;
        byte[] par = f.get(4), data = par.length > 1 && par[0] == (byte) 0xC9
                ? Arrays.copyOfRange(par, 2, 2 + (par[1] & 0xFF)) : new byte[0];
        byte[] b = concat(new byte[] { (byte) i.aid.length }, i.aid, new byte[] { 1, i.priv, (byte) data.length }, data);
        i.jc = new AID(i.aid, (short) 0, (byte) i.aid.length);
        try {
            sim.installApplet(i.jc, p.loadClass(cls), b, (short) 0, (byte) b.length);
        } catch (Throwable e) {
            unregister(i);
            return sw(0x6A80);
        }
        insts.add(i);
        update();
        if (used > eeprom) {
            remove(i);
            return sw(0x6A84);
        }
        return ok();
    }

    byte[] load(int p1, int p2, byte[] d) {
        if (loadBuf == null) return sw(0x6985);
        if (p2 != nextBlock++) { loadBuf = null; return sw(0x6A86); }
        loadBuf.writeBytes(d);
        if (loadBuf.size() > eeprom - used) { loadBuf = null; return sw(0x6A84); }
        if ((p1 & 0x80) == 0) return ok();
        byte[] all = loadBuf.toByteArray();
        loadBuf = null;
        try {
            int i = 0, n;
            while (true) { // skip DAP blocks (E2) up to the load file data block (C4)
                int t = all[i++] & 0xFF;
                n = all[i++] & 0xFF;
                if (n > 0x80) { int k = n - 0x80; n = 0; while (k-- > 0) n = n << 8 | all[i++] & 0xFF; }
                if (t == 0xC4) break;
                i += n;
            }
            Pkg p = readCap(Arrays.copyOfRange(all, i, i + n));
            if (!Arrays.equals(p.aid, loadAid)) return sw(0x6A80);
            pkgs.add(p);
            return ok();
        } catch (IOException | RuntimeException e) {
            return sw(0x6A80);
        }
    }

    byte[] delete(int p2, byte[] d) {
        if (d.length < 2 || d[0] != 0x4F) return sw(0x6A80);
        byte[] aid = Arrays.copyOfRange(d, 2, 2 + (d[1] & 0xFF));
        Inst i = findInst(aid);
        if (i != null) { remove(i); return ok(); }
        Pkg p = findPkg(aid);
        if (p == null) return sw(0x6A88);
        boolean has = false;
        for (Inst x : insts) has |= x.pkg == p;
        if (p.rom || has && (p2 & 0x80) == 0) return sw(0x6985);
        for (Inst x : new ArrayList<>(insts)) if (x.pkg == p) remove(x);
        pkgs.remove(p);
        return ok();
    }

    byte[] getStatus(int p1, int p2, byte[] d) {
        if ((p2 & 1) == 0) {
            byte[] crit = d.length >= 2 && d[0] == 0x4F ? Arrays.copyOfRange(d, 2, 2 + (d[1] & 0xFF)) : new byte[0];
            List<byte[]> l = new ArrayList<>();
            if (p1 == 0x80) l.add(entry(CM, 1, 0x9E));
            if (p1 == 0x40) for (Inst i : insts) l.add(entry(i.aid, 7, i.priv));
            if (p1 == 0x20 || p1 == 0x10)
                for (Pkg p : pkgs) {
                    byte[] e = entry(p.aid, 1, 0);
                    if (p1 == 0x10) {
                        e = concat(e, new byte[] { (byte) p.applets.size() });
                        for (String a : p.applets.keySet()) e = concat(e, new byte[] { (byte) (a.length() / 2) }, hex(a));
                    }
                    l.add(e);
                }
            l.removeIf(e -> !startsWith(Arrays.copyOfRange(e, 1, 1 + e[0]), crit));
            if (l.isEmpty()) return sw(0x6A88);
            statusLeft = l;
        } else if (statusLeft == null) return sw(0x6985);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!statusLeft.isEmpty() && (out.size() == 0 || out.size() + statusLeft.get(0).length <= 240))
            out.writeBytes(statusLeft.remove(0));
        boolean more = !statusLeft.isEmpty();
        if (!more) statusLeft = null;
        return concat(out.toByteArray(), sw(more ? 0x6310 : 0x9000));
    }

    static byte[] entry(byte[] aid, int lifeCycle, int priv) {
        return concat(new byte[] { (byte) aid.length }, aid, new byte[] { (byte) lifeCycle, (byte) priv });
    }

    Pkg readCap(byte[] cap) throws IOException {
        Pkg p = new Pkg();
        Properties h = null;
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(cap))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null;) {
                String n = e.getName();
                if (n.endsWith("javacard/Header.cap")) (h = new Properties()).load(new ByteArrayInputStream(z.readAllBytes()));
                else if (n.endsWith(".class")) p.classes.put(n.substring(0, n.length() - 6).replace('/', '.'), z.readAllBytes());
            }
        }
        if (h == null) throw new IOException("no Header.cap in the CAP file");
        p.aid = hex(h.getProperty("aid"));
        for (int i = 0; i < Integer.parseInt(h.getProperty("applets", "0")); i++)
            p.applets.put(h.getProperty("applet." + i + ".aid").toUpperCase(), h.getProperty("applet." + i + ".class"));
        p.size = cap.length;
        return p;
    }

    Pkg findPkg(byte[] aid) {
        for (Pkg p : pkgs) if (Arrays.equals(p.aid, aid)) return p;
        return null;
    }

    Inst findInst(byte[] aid) {
        for (Inst i : insts) if (Arrays.equals(i.aid, aid)) return i;
        return null;
    }

    void remove(Inst i) { insts.remove(i); unregister(i); }

    /** jcardsim can't delete an applet: take it out of its registry. */
    @SuppressWarnings("unchecked")
    void unregister(Inst i) {
        ((Map<AID, ?>) field(rt, null, "applets")).keySet().removeIf(k -> k.equals(i.jc));
    }

    Applet applet(Inst i) { return (Applet) field(rt.lookupApplet(i.jc), null, "applet"); }

    /** Zeroes jcardsim's transient arrays of one kind (jcardsim doesn't on reset or deselect). */
    static void clear(String which) {
        for (Object a : (List<?>) field(field(null, SimulatorSystem.class, "transientMemory"), TransientMemory.class, which))
            for (int i = Array.getLength(a); --i >= 0;)
                Array.set(a, i, a instanceof boolean[] ? Boolean.FALSE : a instanceof Object[] ? null : (Object) (byte) 0);
    }

    /** Computes the memory figures into VmInfo: packages and applet objects in EEPROM, transient arrays in RAM. */
    void update() {
        int ee = 0, cor = 0, cod = 0, codMax = 0;
        for (Pkg p : pkgs) if (!p.rom) ee += p.size;
        for (Inst i : insts) {
            measure(applet(i), i.mem);
            ee += i.mem[0];
            cor += i.mem[1];
            codMax = Math.max(codMax, i.mem[2]);
            if (i == selected) cod = i.mem[2];
        }
        used = ee;
        VmInfo.eeUsed = cap(ee);
        VmInfo.eeFree = VmInfo.eeFreeLargest = cap(eeprom - ee);
        VmInfo.ramCoRUsed = cap(cor);
        VmInfo.ramCoDUsed = cap(cod);
        VmInfo.ramCoDUsedMax = cap(codMax);
        VmInfo.ramFree = cap(RAM - cor - codMax);
    }

    /** Sizes (persistent, clear on reset, clear on deselect) of the objects an applet reaches. */
    static void measure(Applet root, int[] m) {
        Arrays.fill(m, 0);
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Object> todo = new ArrayDeque<>(List.of(root));
        while (!todo.isEmpty()) {
            Object o = todo.pop();
            Class<?> c = o.getClass();
            if (!seen.add(o) || o != root && o instanceof Applet || o instanceof APDU
                    || c.getName().startsWith("com.licel.jcardsim.base.")) continue;
            if (c.isArray()) {
                Class<?> t = c.getComponentType();
                m[SimulatorSystem.isTransient(o)] += 4 + Array.getLength(o) * (t.isPrimitive() ? size(t) : 2);
                if (!t.isPrimitive()) for (Object e : (Object[]) o) if (e != null) todo.push(e);
                continue;
            }
            m[0] += 4;
            if (c.getModule().isNamed()) continue;
            for (; c != null && !c.getModule().isNamed(); c = c.getSuperclass()) {
                boolean statics = c.getClassLoader() instanceof Pkg && seen.add(c); // a package's static data once
                for (Field f : c.getDeclaredFields()) {
                    boolean st = Modifier.isStatic(f.getModifiers());
                    if (st && !statics) continue;
                    m[0] += f.getType().isPrimitive() ? size(f.getType()) : 2;
                    Object v = f.getType().isPrimitive() ? null : field(st ? null : o, f);
                    if (v != null) todo.push(v);
                }
            }
        }
    }

    static int size(Class<?> t) {
        return t == long.class || t == double.class ? 8 : t == int.class || t == float.class ? 4
                : t == short.class || t == char.class ? 2 : 1;
    }

    static short cap(int v) { return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)); }

    static Object field(Object o, Class<?> c, String name) {
        try {
            return field(o, (c != null ? c : o.getClass()).getDeclaredField(name));
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Object o, Field f) {
        try {
            f.setAccessible(true);
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- SCP01 crypto: 3DES with the two-key (16 byte) keys ---

    static byte[] des3(byte[] key, byte[] icv, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(icv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
        SecretKeySpec k = new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede");
        if (icv == null) c.init(Cipher.ENCRYPT_MODE, k);
        else c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(icv));
        return c.doFinal(data);
    }

    /** Full 3DES MAC, ISO 9797-1 method 2 padding. */
    static byte[] mac(byte[] key, byte[] icv, byte[] data) throws GeneralSecurityException {
        byte[] p = Arrays.copyOf(data, data.length / 8 * 8 + 8);
        p[data.length] = (byte) 0x80;
        byte[] e = des3(key, icv, p);
        return Arrays.copyOfRange(e, e.length - 8, e.length);
    }

    // --- bytes ---

    static byte[] ok() { return new byte[] { 0, (byte) 0x90, 0 }; }

    static byte[] sw(int sw) { return new byte[] { (byte) (sw >> 8), (byte) sw }; }

    static boolean startsWith(byte[] a, byte[] prefix) {
        return a.length >= prefix.length && Arrays.equals(a, 0, prefix.length, prefix, 0, prefix.length);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    static byte[] hex(String s) { return HexFormat.of().parseHex(s); }

    static String hexOf(byte[] b) { return HexFormat.of().withUpperCase().formatHex(b); }
}
