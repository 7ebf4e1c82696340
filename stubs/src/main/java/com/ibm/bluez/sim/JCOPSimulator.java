// Stand-in for the JCOP card simulator program: serves one simulated card (SimCard) over the "Remote" terminal
// protocol on 127.0.0.1 until killed. Arguments as the targets pass them: -jcdwp:port=P,... (debugging is done by
// the launcher script with the JVM's own JDWP agent), -s (a real card's timing per APDU), -eeprom=<n> (2^n kB),
// -rom <.key files> (mask packages), -coco=<path> (profiling: what the applets executed goes there, see Coverage).
package com.ibm.bluez.sim;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class JCOPSimulator {

    public static void main(String[] args) throws Exception {
        int eeprom = 4;
        boolean slow = false;
        for (int i = 0; i < args.length; i++)
            if (args[i].equals("-s")) slow = true;
            else if (args[i].startsWith("-eeprom=")) eeprom = Integer.parseInt(args[i].substring(8));
            else if (args[i].startsWith("-coco=")) Coverage.dir = args[i].substring(6);
        SimCard card = new SimCard(eeprom < 16 ? 1 << (10 + eeprom) : eeprom);
        for (int i = 0; i < args.length; i++)
            if (args[i].equals("-rom"))
                while (i + 1 < args.length && !args[i + 1].startsWith("-"))
                    card.addRom(Files.readAllBytes(Path.of(args[++i])));
        String env = System.getenv("JCOP_REMOTE_PORT");
        int port = Integer.getInteger("jcop.remote.port", env != null ? Integer.parseInt(env.trim()) : 8050);
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress("127.0.0.1", port));
        System.out.println("JCOP simulator ready on 127.0.0.1:" + port + ", " + card.eeprom + " bytes EEPROM");
        while (true)
            try (Socket s = ss.accept()) {
                serve(card, s, slow);
            } catch (IOException e) {
                // the client went away; wait for the next one
            }
    }

    /** Answers the frames of one client: 1 byte type, 2 bytes length, data. */
    static void serve(SimCard card, Socket s, boolean slow) throws IOException, InterruptedException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        s.setTcpNoDelay(true);
        for (int type; (type = in.read()) >= 0;) {
            byte[] d = new byte[in.readUnsignedShort()];
            in.readFully(d);
            byte[] r;
            try {
                r = card.request(type, d);
                Coverage.write();
            } catch (RuntimeException | LinkageError e) { // not a card's answer: a terminal error
                type = 0xFF;
                r = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            if (slow) // 9600 baud, 10 bits a byte, plus the card's processing
                Thread.sleep(10 + (d.length + r.length) * 25L / 24);
            out.write(type);
            out.writeShort(r.length);
            out.write(r);
            out.flush();
        }
    }
}
