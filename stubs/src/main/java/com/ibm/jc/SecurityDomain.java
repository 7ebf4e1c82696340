// Stand-in for com.ibm.jc.SecurityDomain of the card-tools library (not available): the host side
// of a GlobalPlatform / Open Platform security domain with Secure Channel Protocol 01 (OP 2.0.1,
// GP 2.1.1): INITIALIZE UPDATE / EXTERNAL AUTHENTICATE with the keys given to setKey, C-MAC on
// later commands at level 01, and the card content commands (INSTALL, LOAD, DELETE, GET STATUS).
package com.ibm.jc;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityDomain extends JCApplet {
	private final Map<Integer, OPKey> keys = new LinkedHashMap<>();
	private byte[] hostChal, cardChal, sEnc, sMac, icv;
	protected boolean macAll;

	public SecurityDomain(JCard card, byte[] aid) {
		super(card, aid);
	}

	protected SecurityDomain() {
	}

	public void setKey(OPKey k) {
		keys.put(k.set << 8 | k.id, k);
	}

	public List<OPKey> getKeys() {
		return new ArrayList<>(keys.values());
	}

	public byte[] select() {
		sEnc = null;
		macAll = false;
		return super.select();
	}

	public byte[] initializeUpdate(int keyVersion, int keyId) {
		return initializeUpdate(keyVersion, keyId, 0);
	}

	/**
	 * Key version 0 takes the card's first key set. Checks the card cryptogram; the third argument
	 * is not used (SCP01 only).
	 */
	public byte[] initializeUpdate(int keyVersion, int keyId, int unused) {
		sEnc = null;
		macAll = false;
		hostChal = new byte[8];
		new SecureRandom().nextBytes(hostChal);
		byte[] r = command(0x80, 0x50, keyVersion, keyId, hostChal, true, false);
		JCUtil.check9000(r);
		if (r.length != 30) throw new JCException("INITIALIZE UPDATE: bad response length " + (r.length - 2));
		int kv = r[10] & 0xff, id = keyId == 0 ? 1 : keyId;
		cardChal = Arrays.copyOfRange(r, 12, 20);
		OPKey enc = keys.get(kv << 8 | id), mac = keys.get(kv << 8 | (id + 1));
		if (enc == null || mac == null) throw new JCException("No host keys for key set " + kv + " ids " + id + "/" + (id + 1));
		byte[] d = new byte[16];
		System.arraycopy(cardChal, 4, d, 0, 4);
		System.arraycopy(hostChal, 0, d, 4, 4);
		System.arraycopy(cardChal, 0, d, 8, 4);
		System.arraycopy(hostChal, 4, d, 12, 4);
		byte[] se = des3(enc.key, d, null), sm = des3(mac.key, d, null);
		if (!Arrays.equals(mac(se, cat(hostChal, cardChal), new byte[8]), Arrays.copyOfRange(r, 20, 28)))
			throw new JCException("Card cryptogram does not verify: wrong keys for key set " + kv);
		sEnc = se;
		sMac = sm;
		return Arrays.copyOf(r, r.length - 2);
	}

	/** Level 0: authentication only, 1: C-MAC on every later command. */
	public void externalAuthenticate(int level) {
		if (sEnc == null) throw new JCException("No INITIALIZE UPDATE before EXTERNAL AUTHENTICATE");
		icv = new byte[8];
		byte[] r = command(0x80, 0x82, level, 0, mac(sEnc, cat(cardChal, hostChal), new byte[8]), false, true);
		JCUtil.check9000(r);
		macAll = (level & 1) != 0;
	}

	public void delete(byte[] aid, int off, int len, boolean related) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x4F);
		lv(b, aid, off, len);
		JCUtil.check9000(command(0x80, 0xE4, 0, related ? 0x80 : 0, b.toByteArray(), true, macAll));
	}

	/** hash: 20 bytes from hashOff; token: length byte at tokenOff, then the token. */
	public void installForLoad(byte[] pkg, int pOff, int pLen, byte[] sd, int sOff, int sLen, byte[] hash, int hashOff,
			byte[] params, int parOff, int parLen, byte[] token, int tokenOff) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		lv(b, pkg, pOff, pLen);
		lv(b, sd, sOff, sLen);
		lv(b, hash, hashOff, hash == null ? 0 : 20);
		lv(b, params, parOff, parLen);
		lv(b, token, tokenOff + 1, token == null ? 0 : token[tokenOff] & 0xff);
		JCUtil.check9000(command(0x80, 0xE6, 0x02, 0, b.toByteArray(), true, macAll));
	}

	/** Sends the CAP file's load file (tag C4) in LOAD blocks of at most blockSize data bytes. */
	public void load(CapFile cap, Object unused, int unused2, Object unused3, int blockSize) {
		byte[] code = cap.code;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0xC4);
		if (code.length > 0xFFFF) {
			b.write(0x83);
			b.write(code.length >> 16);
		} else if (code.length > 0xFF) b.write(0x82);
		else if (code.length > 0x7F) b.write(0x81);
		if (code.length > 0xFF) b.write(code.length >> 8);
		b.write(code.length);
		b.write(code, 0, code.length);
		byte[] all = b.toByteArray();
		int n = Math.min(blockSize <= 0 ? 255 : blockSize, macAll ? 247 : 255);
		for (int off = 0, blk = 0; off < all.length; off += n, blk++) {
			int len = Math.min(n, all.length - off);
			byte[] r = command(0x80, 0xE8, off + len >= all.length ? 0x80 : 0, blk, Arrays.copyOfRange(all, off, off + len), true, macAll);
			JCUtil.check9000(r);
		}
	}

	/** params are the whole install parameters field (e.g. C9 len data); token as in installForLoad. */
	public void installForInstallAndMakeSelectable(byte[] pkg, int pOff, int pLen, byte[] app, int aOff, int aLen,
			byte[] inst, int iOff, int iLen, int privileges, byte[] params, int parOff, int parLen, byte[] token, int tokenOff) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		lv(b, pkg, pOff, pLen);
		lv(b, app, aOff, aLen);
		lv(b, inst, iOff, iLen);
		lv(b, new byte[] { (byte) privileges }, 0, 1);
		if (parLen == 0) lv(b, new byte[] { (byte) 0xC9, 0 }, 0, 2);
		else lv(b, params, parOff, parLen);
		lv(b, token, tokenOff + 1, token == null ? 0 : token[tokenOff] & 0xff);
		JCUtil.check9000(command(0x80, 0xE6, 0x0C, 0, b.toByteArray(), true, macAll));
	}

	/** One GET STATUS entry: AID, life cycle state, privileges. */
	public static class Entry {
		public byte[] aid;
		public int lifeCycle, privileges;
	}

	/** GET STATUS: p1 0x80 card manager, 0x40 applications, 0x20 load files; all answer parts. */
	public List<Entry> getStatus(int p1) {
		List<Entry> l = new ArrayList<>();
		for (int p2 = 0;; p2 = 1) {
			byte[] r = command(0x80, 0xF2, p1, p2, new byte[] { 0x4F, 0 }, true, macAll);
			int sw = JCUtil.sw(r);
			if (sw == 0x6A88) return l;
			if (sw != 0x6310) JCUtil.check9000(r);
			for (int i = 0; i + 1 < r.length - 2;) {
				Entry e = new Entry();
				int n = r[i++] & 0xff;
				e.aid = Arrays.copyOfRange(r, i, i + n);
				i += n;
				e.lifeCycle = r[i++] & 0xff;
				e.privileges = r[i++] & 0xff;
				l.add(e);
			}
			if (sw == 0x9000) return l;
		}
	}

	/**
	 * Builds and sends a command; with mac the C-MAC (full 3DES MAC with the session MAC key, chained
	 * from the last one) is appended, CLA gets bit 0x04 and Lc counts the MAC. le adds Le = 00.
	 */
	protected byte[] command(int cla, int ins, int p1, int p2, byte[] data, boolean le, boolean mac) {
		int n = data.length + (mac ? 8 : 0);
		byte[] a = new byte[5 + n + (le && n > 0 ? 1 : 0)];
		a[0] = (byte) (mac ? cla | 4 : cla);
		a[1] = (byte) ins; a[2] = (byte) p1; a[3] = (byte) p2; a[4] = (byte) n;
		System.arraycopy(data, 0, a, 5, data.length);
		if (mac) {
			icv = mac(sMac, Arrays.copyOf(a, 5 + data.length), icv);
			System.arraycopy(icv, 0, a, 5 + data.length, 8);
		}
		return card.term.send(0, a, 0, a.length);
	}

	private static void lv(ByteArrayOutputStream b, byte[] d, int off, int len) {
		b.write(d == null ? 0 : len);
		if (d != null) b.write(d, off, len);
	}

	private static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** 3DES (two-key for 16-byte keys) ECB, or CBC when iv is given, without padding. */
	static byte[] des3(byte[] key, byte[] data, byte[] iv) {
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++) k[i] = key[key.length == 24 ? i : i % key.length];
		try {
			Cipher c = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
			SecretKeySpec ks = new SecretKeySpec(k, "DESede");
			if (iv == null) c.init(Cipher.ENCRYPT_MODE, ks);
			else c.init(Cipher.ENCRYPT_MODE, ks, new IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new JCException("3DES: " + e);
		}
	}

	/** Full 3DES CBC MAC, ISO 9797-1 padding method 2. */
	static byte[] mac(byte[] key, byte[] data, byte[] icv) {
		byte[] p = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
		p[data.length] = (byte) 0x80;
		byte[] c = des3(key, p, icv);
		return Arrays.copyOfRange(c, c.length - 8, c.length);
	}
}
