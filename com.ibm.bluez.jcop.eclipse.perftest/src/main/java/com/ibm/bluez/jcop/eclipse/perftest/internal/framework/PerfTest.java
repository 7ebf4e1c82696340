/*
 * Times command exchanges with a Java Card and turns them into a weighted score and, optionally, a
 * framed HTML report. The constructor opens the terminal, wraps it in a timing layer and warms the
 * applet up. setupOutput then chooses the output streams. execute first measures transport
 * overhead through cmdGetBytes, then asks the PerfTestClient to build each test command into the
 * shared apdu and params buffers and times it with send. completeValuation writes the overall
 * figure and must come last, because cleanup finishes the navigation digest and flushes the
 * streams. send leaves lastCmdLength and lastReplyLength behind, and execute reads them to
 * subtract the overhead for the same sizes.
 */
package com.ibm.bluez.jcop.eclipse.perftest.internal.framework;

import com.ibm.bluez.jcop.eclipse.demopack.AppletConnection;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;
import com.ibm.jc.terminal.TimeJCTerminal;
import com.ibm.util.Hex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.text.NumberFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Implements PerfTestServer; the constructor passes this object to the client's initialize.
 */
public class PerfTest implements PerfTestServer {

    /**
     * Default iteration count; printHelp shows the same value of 10.
     */
    public static final int ITER_DEFAULT = 10;

    /**
     * Default trace level; printHelp shows the same value of 2.
     */
    public static final int TRACELEVEL_DEFAULT = 2;

    /**
     * Same class name that printHelp prints as the default test application.
     */
    private static final String DEFAULT_TEST_APP = "com.ibm.jc.tools.MiniPurse";

    /**
     * Same card name that printHelp prints as the default.
     */
    private static final String DEFAULT_CARD_NAME = "Tested Card";

    /**
     * Selector for log: the data page written to out.
     */
    private static final int MAIN_WINDOW = 0;

    /**
     * Selector for log: the summary frame written to navOut, whose text is also hashed.
     */
    private static final int NAV_WINDOW = 1;

    /**
     * Header of an ISO 7816-4 SELECT by name: CLA 00, INS A4, P1 04, P2 00.
     */
    private static final byte[] SEL_CMD = new byte[] {
    /*-- CLA INS P1 P2 */
    0x00, (byte) 0xA4, 0x04, 0x00
    };

    /**
     * Timing wrapper; after each send, getCmdTime(0) is read and then reset, so each reading
     * covers one command.
     */
    TimeJCTerminal tt;

    /**
     * Raw terminal at first; after tt.init in the constructor it refers to the timed terminal that
     * tt returns.
     */
    JCTerminal term;

    /**
     * Card handle built on the opened terminal; the constructor uses it to read the ATR.
     */
    JCard card;

    /**
     * Messages with a level at or below this value reach the monitor; exactly 3 also traces raw
     * replies, and above 4 turns on the overhead sweeps in execute.
     */
    int tracelevel;

    /**
     * Detailed ATR text, shown in the communications table of the report.
     */
    String atr = "";

    /**
     * Command buffer that the client fills for each test; send overwrites its start with the
     * card's reply.
     */
    byte[] apdu;

    /**
     * Separate buffer for overhead commands, so measuring overhead never disturbs the test command
     * or reply held in apdu.
     */
    byte[] apdu2;

    /**
     * Two-slot parameter block shared with the client; the test loops and cmdGetBytes overwrite it
     * before each execute call.
     */
    int[] params;

    /**
     * Reply length of the last command sent, status word excluded; execute uses it to time an
     * overhead command with the same reply size.
     */
    int lastReplyLength;

    /**
     * Lc byte of the last command sent, read before any card-specific adjustment.
     */
    int lastCmdLength;

    /**
     * Stream for the data page; it starts as standard output and setupOutput may replace it with a
     * file.
     */
    PrintStream out = System.out;

    /**
     * Stream for the navigation frame; doHTMLOutput sets it.
     */
    PrintStream navOut;

    /**
     * log writes nothing unless this is true, and only doHTMLOutput sets it.
     */
    boolean html = false;

    /**
     * File name of the data page, used as the target of the navigation links.
     */
    String datafile;

    /**
     * Running digest of the navigation text; it stays null when SHA is unavailable, and then
     * hashing and the digest footer are skipped.
     */
    MessageDigest md;

    /**
     * Client that builds the test commands, names the tests and supplies their parameter ranges.
     */
    private PerfTestClient testee;

    /**
     * Chooses the card-specific header changes in send and titles the report pages.
     */
    private String cardName = null;

    /**
     * Never null after the constructor, so TRACE and checkMonitor can call it directly.
     */
    private IProgressMonitor monitor;

    /**
     * Maps the names of images and the chart applet to the locations that the HTML refers to.
     */
    private UrlResolver resolver;

    /**
     * Opens the terminal, reads the ATR, then wraps the terminal in a timer so later sends are
     * timed. The applet is selected and a command with INS 0x0E and no data is sent once;
     * the timer is reset so that warm-up time is not counted. If initializing the client fails,
     * only a message is printed and the constructor goes on.
     */
    public PerfTest(AppletConnection acon, String cardName,
            int traceLevel, PerfTestClient perfTestClient,
            UrlResolver resolver, IProgressMonitor monitor) {

        // A missing monitor is replaced by a no-op monitor, so later calls need no null checks.
        if (monitor == null)
            this.monitor = new NullProgressMonitor();
        else
            this.monitor = monitor;
        this.resolver = resolver;

        this.cardName = cardName;
        tracelevel = traceLevel;

        // If the client's initialize throws, a message is printed and the constructor goes on;
        // testee is already assigned by then.
        try {
            testee = perfTestClient;
            testee.initialize(this);
        } catch (Exception e) {
            System.out.println("Can't install " + perfTestClient
                    + " without exception: " + e);
        }

        try {
            // "SHA" is the standard JCA name for SHA-1; if it is missing, md is null and log and
            // cleanup skip hashing.
            md = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException ne) {
            md = null;
        }

        // 261 bytes hold a 5-byte header plus 256 more bytes; send copies each reply back into the
        // same buffer.
        apdu = new byte[261];
        apdu2 = new byte[261];
        // params is a shared parameter block handed to the client: index 0 and 1 carry the
        // bytes out/in or the repetition and parameter values for the test being built.
        params = new int[2];

        term = acon.getTerminal();
        TRACE(8, "term = " + term.toString());
        // The terminal must be open before JCard reads the ATR.
        term.open();
        card = new JCard(term, null, 0);
        atr = JCInfo.detailedATR(card.getATR());
        // After this point every exchange through term or tt is timed by the wrapper.
        tt = new TimeJCTerminal();
        term = tt.init(term);

        // make sure applet is selected

        acon.select();
        TRACE(5, "Time for select = " + tt.getCmdTime(0));

        // A header only, with a length byte of 0, so send transmits exactly 5 bytes.
        byte APP_SEL[] = new byte[] {
        /*-- CLA INS P1 P2 Le */
        0x00, 0x0E, 0x00, 0x00, 0x00
        };

        System.arraycopy(APP_SEL, 0, apdu, 0, APP_SEL.length);
        // A single warm-up exchange; any reply other than 90 00 makes send throw a
        // RuntimeException, which escapes the constructor.
        send(apdu, 1);
        // Clears the timer so the warm-up does not count toward the first measured command.
        tt.reset();

    }

    /**
     * Level 0 always passes, because the trace level is never compared below zero; text goes to
     * the monitor's subtask line, not to a stream.
     */
    public void TRACE(int tl, String s) {
        if (tl <= tracelevel) {
            monitor.subTask(s);
        }
    }

    /**
     * Writes only in HTML mode; navigation text is also fed to md, so cleanup can print a digest
     * of the whole summary frame.
     */
    void log(int window, String s) {

        if (html) {
            if (window == MAIN_WINDOW)
                out.print(s);
            else {
                navOut.print(s);
                if (md != null)
                    md.update(s.getBytes());
            }
        }
    }

    /**
     * Switches on HTML mode; setupOutput calls it after creating the navigation file.
     */
    void doHTMLOutput(PrintStream p, String dataFile) {
        html = true;
        datafile = dataFile;
        navOut = p;

    }

    /**
     * Sends the command in apdu ntimes times and returns the shortest time, which the traces label
     * in usec. The command length is 5 plus the Lc byte at apdu[4]. ntimes must be at least 1:
     * with zero the loop never runs and b stays null. When it returns, apdu starts with the last
     * reply, status word included.
     */
    private long send(byte[] apdu, int ntimes) {
        long tm, min = Long.MAX_VALUE;
        byte[] b = null;

        // set of filters for certain test characteristics
        lastCmdLength = apdu[4] & 0xff;
        // CLA 0x90 marks a command whose data must be random; it is sent with CLA 0 and fresh
        // random data on each repetition.
        boolean genRand = apdu[0] == (byte) 0x90;

        if (apdu[1] == (byte) 0x6 && apdu[4] == 0) // make sure we always
            // send at least one byte
            // when using MULTIREAD
            apdu[1] = (byte) 0x4;

        // Card-name quirks. For names starting "Gemplus", INS 04 or 06 with P1 and P2 both 0 gets
        // P2 01. For "Aspects", INS 80, 82, 84 or A2 with P1 0 gets P1 08. The changes stay in the
        // caller's buffer.
        if (cardName != null) {
            if (cardName.startsWith("Gemplus") && ((apdu[1] == 0x4) || (apdu[1] == 0x6))
                    && apdu[2] == 0 && apdu[3] == 0)
                apdu[3] = 0x01;
            
            if (cardName.startsWith("Aspects")) {
                if ((apdu[1] == (byte )0x80) && (apdu[2] == 0)) apdu[2] = 0x08;
                if ((apdu[1] == (byte )0x82) && (apdu[2] == 0)) apdu[2] = 0x08;
                if ((apdu[1] == (byte )0x84) && (apdu[2] == 0)) apdu[2] = 0x08;
                if ((apdu[1] == (byte )0xA2) && (apdu[2] == 0)) apdu[2] = 0x08;
            }
        }

        for (int i = 0; i < ntimes; i++) {

            if (genRand) {
                // CLA is cleared before the generator is fetched, so CLA 0 is sent even when no
                // generator is available; the old data bytes then remain.
                apdu[0] = 0;
                try {
                    // A new SHA1PRNG instance from the SUN provider is obtained on every
                    // repetition; either lookup failure prints a message and the loop continues.
                    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG",
                            "SUN");
                    // Exactly Lc bytes are replaced, starting at offset 5; for example, Lc 0x20
                    // refreshes bytes 5 to 36.
                    byte[] randomness = new byte[apdu[4] & 0xff];
                    sr.nextBytes(randomness);
                    System.arraycopy(randomness, 0, apdu, 5, randomness.length);
                    apdu[0] = 0;
                } catch (NoSuchAlgorithmException na) {
                    System.out.println("Couldn't generate randomness: "
                            + "No algorithm");
                } catch (NoSuchProviderException na) {
                    System.out.println("Couldn't generate randomness: "
                            + "No provider");
                }
            }

            TRACE(8, "Effectively sending: "
                    + Hex.toString(apdu, 0, 5 + (apdu[4] & 0xff)));
            // Sends the 5-byte header plus Lc data bytes and no trailing Le byte; Lc 10 gives a
            // 15-byte command.
            b = tt.send(0, apdu, 0, 5 + (apdu[4] & 0xff));

            // The last two reply bytes are the status word; a reply shorter than two bytes makes
            // this negative, and the check below then throws ArrayIndexOutOfBoundsException.
            lastReplyLength = b.length - 2; // minus status word

            // Any status other than 90 00 is traced and aborts the whole run with a
            // RuntimeException; execute does not catch it.
            if (b[lastReplyLength] != (byte) 0x90
                    || b[b.length - 1] != (byte) 0) {
                TRACE(6, "Response: " + JCInfo.toHex(b, 0, b.length));
                TRACE(1, "Illegal reply: " + JCInfo.toHex(b, 0, b.length)
                				+ " when sending: \n");
                TRACE(1, Hex.toString(apdu, 0, 5 + (apdu[4] & 0xff)));
            	
                throw new RuntimeException("Performance test aborted!");
            }

            // Raw replies are traced only at exactly level 3, not at higher levels.
            if (tracelevel == 3)
                TRACE(3, Hex.toString(b));

            // The time is read before reset, and reset makes the next repetition start from zero.
            tm = tt.getCmdTime(0);
            TRACE(8, "Effectively received: " + Hex.toString(b) + " after: "
                    + tm + "usec");
            tt.reset();

            // The minimum over the repetitions is kept, so occasional slow exchanges do not raise
            // the result.
            if (tm < min)
                min = tm;

            // if we have a very slow command, let's not do this many times ...

            if (i == 2 && min > 1000000)
                break;
        }

        // Puts the reply at the buffer start, so the client's second execute call with true sees
        // it; command bytes beyond the reply length stay unchanged.
        System.arraycopy(b, 0, apdu, 0, b.length);
        return min;
    }

    /**
     * Formats a figure for HTML; a negative value such as -12 is wrapped in a red font tag so it
     * stands out in the report.
     */
    protected String ts(int i) {
        if (i >= 0)
            return Integer.toString(i);
        else
            return "<font color=\"red\">" + i + "</font>";
    }

    protected String ts(long l) {
        return ts((int) l);
    }// ### Do this correctly, i.e. print as long ..

    /**
     * Times an overhead command that the client builds as its test 2 from the two sizes in params.
     * It writes into apdu2 so the test command in apdu survives. Through send it also overwrites
     * lastCmdLength and lastReplyLength.
     */
    private long cmdGetBytes(int ntimes, int sent, int got) {
        params[0] = sent;
        params[1] = got;
        testee.execute(2, apdu2, false, params);
        return send(apdu2, ntimes);

    }

    /**
     * Closes the summary frame. The grey font tag is logged before the digest is taken, so it is
     * part of the hash; digest() also resets md. The streams are flushed but not closed.
     */
    private void cleanup() {
        log(NAV_WINDOW, "<br><font color=\"#c5c5c5\" size=-2>");

        if (md != null) {
            byte digest[] = md.digest();
            // The hex digest and the closing body tag are printed straight to navOut, so they are
            // not part of the hash.
            if (navOut != null)
                navOut.print(Hex.toString(digest) + "</font></body>");
        }

        if (out != null)
            out.flush();
        if (navOut != null)
            navOut.flush();

    }

    /**
     * Prints usage text to standard output; the defaults it shows match ITER_DEFAULT,
     * TRACELEVEL_DEFAULT, DEFAULT_CARD_NAME and DEFAULT_TEST_APP.
     */
    private static void printHelp() {
        System.out.println("Usage:");
        System.out.println("-h[elp]: This help screen");
        System.out
        .println("-term  <terminal spec>; e.g., 'pcsc:4' (default)");
        System.out
        .println("-to <terminal option spec>; e.g., 'Omnikey 4000 0'");
        System.out.println("-i <iterations>;               default 10");
        System.out.println("-l <tracelevel>;               default 2");
        System.out
        .println("-o <output-to: tracefilename>; default: STDOUT ");
        System.out.println("   if name ends in .html, generate Web page output");
        System.out.println("-n <cardname>; default: Tested Card");
        System.out
        .println("-a <testapplication>;          default: com.ibm.jc.tools.MiniPurse");
        System.out
        .println("-st <specific test to be run>;  default: All available tests");
        System.out
        .println("-ts <run to test#>;  default: All available tests");
    }

    /**
     * With a null name, out stays standard output and HTML mode stays off, so every log call below
     * does nothing. The resolver is still called on the last line, so it must not be null.
     */
    public void setupOutput(String traceFileName) {
        if (traceFileName != null) {
            try {
                out = new PrintStream(new FileOutputStream(traceFileName));
                // For "result.html", basename is "result": the frameset goes to result-index.html,
                // the summary to result-nav.html and the data page to result.html. The check only
                // tests for an "html" ending, and 5 characters are always removed.
                if (traceFileName.endsWith("html")) {
                    String basename = traceFileName.substring(0, traceFileName
                            .length() - 5);
                    FileOutputStream os = new FileOutputStream(basename
                            + "-index.html");
                    PrintStream p = new PrintStream(os);

                    p
                    .print("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Frameset//EN\">"
                            + "<html>");
                    p
                    .print("<head><title>JavaCard Performance Test Result for "
                            + cardName);
                    p
                    .print("</title></head><frameset cols=\"200,*\"><frame src=\""
                            + basename + "-nav.html\" name=\"nav\">");

                    p.print("<frame src=\"" + traceFileName
                            + "\" name=\"data\"><noframes>This browser cannot display frames"
                            + "</noframes></frameset>");

                    // The frameset page is complete at this point, so its stream is closed; the
                    // other two files stay open until cleanup flushes them.
                    p.close();

                    os = new FileOutputStream(basename + "-nav.html");
                    doHTMLOutput(new PrintStream(os), traceFileName);
                }
            } catch (IOException ie) {
                // A failure after out was replaced leaves out pointing at the new file while HTML
                // mode may still be off.
                System.out.println("Couldn't set up output stream(s): " + ie);
            }
        }

        log(NAV_WINDOW,
        "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\">\n");
        // Opens the summary table; execute's last log call closes it after all test rows.
        log(NAV_WINDOW, "<html><head></head><body bgcolor=\"#cccccc\">");
        log(NAV_WINDOW, "<h2 align=center>" + cardName + "</h2>\n");
        log(NAV_WINDOW, "<h3>Summary</h3><table>");

        log(MAIN_WINDOW,
        "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\"><html><head>");
        log(MAIN_WINDOW, "<title>JavaCard Performance Test Result for "
                + cardName + "</title></head>");

        // Uses the resolver to locate the background image; the same call is made whether or not
        // output is HTML.
        log(MAIN_WINDOW, "<body background=\""
                + resolver.resolve("bg.jpg") + "\">"
                + "<h1 align=center>" + cardName + " Performance</h1>");

    }

    /**
     * Must be called after execute, because cleanup finishes the digest. The factor shrinks as the
     * weighted time grows: a result of 2000 with a valuationFactor of 10000 prints as 5.
     */
    public void completeValuation(long result, long valuationFactor) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        // No factor when no weighted test ran (result 0).
        String factor = result != 0 ? nf.format(1.0 * valuationFactor / result) : "n/a";

        TRACE(0, "Final performance (" + result + ") ==> Factor: "
                + factor);

        // Adds the anchor that the JCOP Factor link in the summary frame jumps to.
        log(MAIN_WINDOW,
        "<a name=\"Overall\"><table><tr><td></td></tr></table></a>\n");
        // The overall figure is the weighted sum divided by 100 with integer division; for
        // example, 123456 shows as 1234.
        log(
                MAIN_WINDOW,
                "<table cellpadding=10 border=20 align=center><tr><th>Overall Result:</th><td>"
                + (result / 100) + "</td></tr>");
        log(MAIN_WINDOW,
                "<tr bgcolor=\"#00ff00\"><td colspan=2 align=center><font size=+2>"
                + factor
                + "</font></td></tr></table>");
        log(
                MAIN_WINDOW,
                "<p><table align=right><tr><td><font size=-2>All figures in usec unless specified differently</td></tr></table></body>");

        log(NAV_WINDOW, "</p><hr><p><h2 align=center><a href=\""
                + datafile
                + "#Overall\" target=\"data\"> JCOP Factor: </a>"
                + factor + "</h2>");
        log(NAV_WINDOW, "<img align=right src=\""
                + resolver.resolve("BlueZ.jpg") + "\">");
        // Flushes both pages and finishes the summary frame with its digest.
        cleanup();

    }

    /**
     * Turns a user cancel into InterruptedException, which leaves execute before monitor.done is
     * reached.
     */
    private void checkMonitor(IProgressMonitor monitor2)
            throws InterruptedException {
        if (monitor2.isCanceled())
            throw new InterruptedException();

    }

    /**
     * Runs the communications measurement and then the application tests, and returns the sum over
     * tests of testValuation[test] times each test's valuation time. A non-zero specifictest runs
     * only that test, once. Tests beyond the end of testValuation add nothing.
     */
    public long execute(int specifictest, int iterations, int[] testValuation,
            int lasttest) throws InterruptedException {

        long overhead = 0;
        long oh100 = 0;
        long oh200 = 0;
        long result = 0;

        boolean runavg = false;

        // Sets the number of monitor work units: 3 for a single test, otherwise the client's
        // count, replaced by lasttest when it is negative or larger than lasttest.
        int prmax = testee.testCount();
        if (specifictest != 0) {
            prmax = 3;
        } else {
            if (prmax > lasttest || prmax < 0) {
                prmax = lasttest;
            }
        }
        monitor.beginTask("Performance test in progress...", prmax);
        monitor.subTask("Determining communications overhead");

        // The 100-byte and 200-byte outbound timings are only traced, and the next measurement
        // replaces them.
        overhead = cmdGetBytes(iterations, 100, 0);
        TRACE(5, "Overhead at " + (apdu2[4] & 0xff) + " bytes out = "
                + overhead + " us");

        overhead = cmdGetBytes(iterations, 200, 0);
        TRACE(5, "Overhead at " + (apdu2[4] & 0xff) + " bytes out = "
                + overhead + " us");

        // The empty exchange, with no data either way, is the baseline that the sweeps and the
        // reply-size figures below are measured against.
        long setupOverhead = overhead = cmdGetBytes(iterations, 0, 0);
        TRACE(5, "Overhead at 5 bytes out = " + overhead + " us");
        // At levels above 4, sends 25 extra sizes, from 10 to 250 bytes in steps of 10, and traces
        // the extra time per byte over the baseline.
        if (tracelevel > 4) {
            for (int k = 10; k < 260; k += 10) {
                long oh = cmdGetBytes(iterations, k, 0) - overhead;
                TRACE(5, "Overhead at " + k + " bytes out = " + oh + " us; "
                        + oh / k + " us/byte");
            }
        } // end if
        // The baseline is measured again just before the inbound figures, so they use a fresh
        // reference.
        overhead = cmdGetBytes(iterations, 0, 0);
        TRACE(5, "Overhead at 5 bytes out/0 in = " + overhead + " us");
        if (tracelevel > 4) {
            for (int j = 10; j < 260; j += 10) {
                long oh = cmdGetBytes(iterations, 0, j) - overhead;
                TRACE(5, "Overhead at 5 bytes out/" + j + " bytes in = " + oh
                        + " us; " + oh / j + "usec/byte");
            }
        } // end if
        // oh10 is only traced; the per-byte rate uses oh100 and oh200 alone.
        long oh10 = cmdGetBytes(iterations, 0, 10) - overhead;
        TRACE(5, "Overhead at 5 bytes out/10 bytes in = " + oh10 + " us; "
                + oh10 / 10 + "usec/byte");
        oh100 = cmdGetBytes(iterations, 0, 100) - overhead;
        TRACE(5, "Overhead at 5 bytes out/100 bytes in = " + oh100 + " us; "
                + oh100 / 100 + "usec/byte");
        oh200 = cmdGetBytes(iterations, 0, 200) - overhead;
        TRACE(5, "Overhead at 5 bytes out/200 bytes in = " + oh200 + " us; "
                + oh200 / 200 + "usec/byte");
        TRACE(1, "Approximate setup overhead: " + setupOverhead + "usec");
        long byteOverhead = 0;
        // Example: oh100 = 3000 and oh200 = 6000 give 9000/300 = 30 usec per byte and 33333
        // bytes/sec. Bytes/sec come from the measured times, not from byteOverhead, which is 0
        // when both extra times are below 300 usec; timing noise above them gives a negative rate.
        TRACE(1, "Approximate overhead per byte: "
                + (byteOverhead = (int) ((oh200 + oh100) / 300)) + "usec"
                + " (-> " + (int) (300E06 / (oh200 + oh100)) + " bytes/sec)");

        // Rows #1 and #2 of the summary both link to the same test1 anchor. If oh100 plus oh200 is
        // 0, the double division gives Infinity and the int cast yields Integer.MAX_VALUE.
        log(NAV_WINDOW, "<tr><th><a href=\"" + datafile
                + "#test1\" target=\"data\">#1</a></th>"
                + "<td>&raquo;</td><td align=right>" + byteOverhead
                + "</td></tr>\n");
        log(NAV_WINDOW, "<tr><th><a href=\"" + datafile
                + "#test1\" target=\"data\">#2</a></th>"
                + "<td>&raquo;</td><td align=right>"
                + ts((int) (300E06 / (oh200 + oh100))) + "</td></tr>\n");

        log(MAIN_WINDOW, "<h2>Communications:</h2>"
                + "<a name=\"test1\"><h3>Tests #1 & #2</h3></a>");
        log(MAIN_WINDOW,
        "<table border=10><tr><th>ATR:</th><th>Overhead per byte</th><th>Bytes/sec:</th></tr>");
        log(MAIN_WINDOW, "<tr><td align=center><font size=-1>" + atr
                + "</font></td><td align=center>" + byteOverhead
                + "</td><td align=center>" + ts((int) (300E06 / (oh200 + oh100)))
                + "</td></tr></table>");

        log(MAIN_WINDOW,
        "</p><hr><p><h2>Application level performance:</h2>");

        // Two work units cover communications tests #1 and #2; the application tests then each
        // take one unit.
        checkMonitor(monitor);
        monitor.worked(2);

        // Numbering starts at 3 because 1 and 2 are the communications figures reported above.
        for (int test = 3; test <= lasttest; test++) {
            // minVal starts at Integer.MAX_VALUE; each kind of test sets it to its valuation. A test
            // with no name leaves that value, and it is then multiplied into the result.
            long minVal = Integer.MAX_VALUE, tm = 0;

            // The loop variable is overwritten, and the break at the end of the body stops after
            // one pass.
            if (specifictest != 0)
                test = specifictest; // run only the requested test

            // A test with no name is skipped entirely.
            if (testee.getTestName(test) != null) {

                monitor.setTaskName("Test #" + test + ": "
                        + testee.getTestName(test));

                TRACE(1, "Doing Test #" + test + ":");

                // paramSet picks the kind of test: null means a single timed command; vals[0] of
                // -1 means a search for a repetition count; anything else means a sweep over
                // fractions of vals[0] and vals[1].
                int[] vals = testee.paramSet(test);

                if (vals != null) {

                    if (vals[0] == -1) {

                        int rep = 1;

                        // increase repetition count until the measured time
                        // is long enough or 160 repetitions are reached
                        int y = 0;
                        SubProgressMonitor smon = new SubProgressMonitor(monitor,
                                1);
                        smon.beginTask(null, 10);

                        // Up to 10 rounds. Each round times rep repetitions and then scales rep
                        // toward 900 ms. For example, 30000 usec at rep 1 gives rep 30; if that
                        // round takes 870000 usec, the loop stops.
                        while (y < 10) {
                            checkMonitor(monitor);
                            params[0] = rep;

                            // When the client returns true, it is called again with true after the
                            // send, while apdu holds the reply.
                            boolean re_present = testee.execute(test, apdu, false,
                                    params);
                            long time = send(apdu, iterations);

                            if (re_present)
                                testee.execute(test, apdu, true, params);

                            // tm is time minus the overhead for the same command and reply sizes.
                            // lastCmdLength and lastReplyLength are read as arguments before
                            // cmdGetBytes runs and overwrites them.
                            TRACE(2, testee.getTestName(test)
                                    + ": /" + rep + ": "
                                    + time
                                    + "usec (less overhead of "
                                    + lastCmdLength
                                    + "/"
                                    + lastReplyLength
                                    + ": "
                                    + (tm = time
                                            - cmdGetBytes(iterations, lastCmdLength,
                                                    lastReplyLength)) + "usec)");

                            // The loop stops once a run takes at least 450 ms or reports 0, or
                            // once rep has reached 160.
                            if ((time > 600000 && time < 1000000) || // [600ms;1sec]
                                    // 10..17% error
                                    (time >= 450000) || // > 450 ms: good enough as
                                    // it is, 6.6% error or less
                                    time == 0) // time didn't increase?
                                break;
                            else if (rep >= 160)
                                break;
                            // 900000 / time is integer division; time here is below 450 ms, so the
                            // factor is at least 2. rep is kept to 160: the command carries it in one byte.
                            rep = (int) Math.min(160, rep * (900000 / time)); // aim at 900 ms

                            y++;
                            smon.worked(1);

                        }
                        smon.done();

                        // tm and rep come from the last round, so the per-iteration figure is that
                        // round's net time divided by its repetition count.
                        TRACE(1, testee.getTestName(test) + " (" + rep
                                + " iterations): " + tm + " = "
                                + ts(tm / rep) + "usec per iteration");
                        log(NAV_WINDOW, "<tr><th><a href=\""
                                + datafile + "#test" + test
                                + "\" target=\"data\">#" + test
                                + "</a></th>"
                                + "<td>&raquo;</td><td align=right>"
                                + ts(tm / rep) + "</td></tr>\n");
                        log(MAIN_WINDOW, "</p><a name=\"test" + test
                                + "\"><h3>Test #" + test + "</h3></a>\n");
                        log(MAIN_WINDOW, "<table border=5><tr><th>"
                                + testee.getTestName(test) + "</th></tr>");
                        log(MAIN_WINDOW, "<tr><td align=center>"
                                + ts(tm / rep) + "</td><tr></table>"
                                + "</p><hr><p>\n");
                        // A repetition test uses its time per iteration as its valuation.
                        minVal = tm / rep;
                    } else {

                        String idString, appString, res1String, avgString;
                        long avgsum = 0;
                        int avgcnt = 0;
                        // Set to true only if a repetition search runs; it chooses the "Run" or
                        // "Result" label under the averages.
                        runavg = false; // this test's own kind of average

                        log(MAIN_WINDOW, "<a name=\"test" + test
                                + "\"><h3>Test #" + test + "</h3></a>\n");

                        {
                            // prepare applet display for bar chart

                            appString = "<applet codebase=\""
                                + resolver.resolvePath("BarChartApp2.class") + "\" code=\""
                                + "BarChartApp2.class" + "\" width=250 height=150>";
                            // Chart applet settings; the loop adds per-column values named
                            // v<column>_1 and v<column>_2, with colours.
                            appString += "<param name=\"columns\" value=10>";
                            appString += "<param name=\"valuedisplay\" value=0>";
                            appString += "<param name=\"minlinedisplay\" value=0>";

                        }

                        idString = "<tr><td align=center><b>Run Param</b></td><td>";
                        res1String = "<tr><td align=right><b>Result</b></td><td>";
                        avgString = "<tr><td align=right><b>Per Run</b></td><td>";

                        SubProgressMonitor smon = new SubProgressMonitor(monitor, 1);
                        smon.beginTask(null, 10);

                        // Ten columns: val0 takes 0, 10%, ..., 90% of vals[0] with integer
                        // division, so vals[0] itself is never used; vals[0] = 200 gives 0, 20,
                        // ..., 180.
                        for (int it0 = 0; it0 < 10; it0++) {
                            checkMonitor(monitor);
                            int val0 = (it0 * vals[0]) / 10;
                            idString += val0 + "</td><td>";

                            // vals[1] of -1 means each column is a repetition search with
                            // params[0] = val0 and params[1] = rep, using the same stopping rules
                            // as the single-dimension search.
                            if (vals[1] == -1) {

                                int rep = 1;
                                int y = 0;
                                SubProgressMonitor smon2 = new SubProgressMonitor(
                                        smon, 1);
                                smon2.beginTask(null, 10);
                                while (y < 10) {
                                    checkMonitor(monitor);
                                    params[0] = val0;
                                    params[1] = rep;

                                    boolean re_present = testee.execute(test, apdu,
                                            false, params);
                                    long time = send(apdu, iterations);
                                    if (re_present)
                                        testee.execute(test, apdu, true, params);

                                    TRACE(2, testee.getTestName(test)
                                            + " @" + val0 + "/" + rep + ": "
                                            + time + "usec (less overhead of "
                                            + lastCmdLength + "/" + lastReplyLength
                                            + ": "
                                            + (tm = time - cmdGetBytes(iterations,
                                                    lastCmdLength, lastReplyLength))
                                            + "usec)");
                                    if ((time > 600000 && time < 1000000) // [600ms;1sec]
                                            // 10..17% error
                                            || (time >= 450000) // > 450 ms: good
                                            // enough as it is,
                                            // 6.6% error or less
                                            || time == 0 // time didn't increase?
                                            || rep >= 160)
                                        break;
                                    rep = (int) Math.min(160, rep * (900000 / time)); // aim at 900 ms
                                    y++;
                                    smon2.worked(1);
                                }
                                smon2.done();

                                TRACE(1, testee.getTestName(test)
                                        + " @" + val0 + " (" + rep + " iterations)"
                                        + ": " + tm + " = "
                                            + (int) (tm / rep)
                                        + "usec per iteration");

                                appString += "<param name=\"v" + (it0 + 1)
                                        + "_1\" value=" + (int) (tm / rep) + ">\n";
                                appString += "<param name=\"v" + (it0 + 1)
                                        + "_1_color\" value=\"red\">\n";

                                // A search column adds its per-iteration time to the average, so
                                // avgsum then holds per-run figures, not raw totals.
                                res1String += ts(tm) + "</td><td>";
                                avgString += ts(tm / rep) + "</td><td>";
                                avgsum += (tm / rep);
                                avgcnt++;

                                runavg = true;
                                continue;
                            }

                            else if (it0 == 0) {
                                // In the first column val0 is 0, so no per-unit figure exists and
                                // the row gets a placeholder.
                                avgString += "---</td><td>";
                            }

                            SubProgressMonitor smon2 = new SubProgressMonitor(smon,
                                    1);

                            smon2.beginTask(null, 10);
                            // Inner sweep: val1 = it1 * vals[1] / 10, rounded down. When vals[1]
                            // is 0, only one inner run happens, because of the break below.
                            for (int it1 = 0; it1 < 10; it1++) {
                                checkMonitor(monitor);
                                int val1 = (it1 * vals[1]) / 10; // round down for
                                // more conservative value
                                params[0] = val0;
                                params[1] = val1;

                                boolean re_present = testee.execute(test, apdu,
                                        false, params);
                                long time = send(apdu, iterations);

                                if (re_present)
                                    testee.execute(test, apdu, true, params);

                                TRACE(1, testee.getTestName(test)
                                        + " @" + val0 + "/" + val1 + ": " + time
                                        + "usec (less overhead of " + lastCmdLength
                                        + "/" + lastReplyLength + ": "
                                        + (tm = time - cmdGetBytes(iterations,
                                                lastCmdLength, lastReplyLength))
                                        + "usec)");

                                res1String += ts(tm) + "</td><td>";
                                // Every inner run adds its net time to the average; each of the 10
                                // columns adds at least one run, so avgcnt is never 0 when it is
                                // divided later.
                                avgsum += tm;
                                avgcnt++;

                                // The first column gets no v1_2 chart value, since its primary
                                // parameter is 0.
                                if (it0 > 0) {
                                    appString += "<param name=\"v" + (it0 + 1)
                                            + "_2\" value=" + tm + ">\n";
                                    appString += "<param name=\"v" + (it0 + 1)
                                            + "_2_color\" value=\"blue\">\n";
                                }

                                // A zero primary parameter is skipped, so the per-unit division
                                // never divides by 0.
                                if (val0 != 0) {
                                    if ((vals[1] == 0)
                                            && testee.getTestName(test).endsWith(
                                            "(Repeat)")) {
                                        TRACE(1,
                                                "--> " + (tm / val0)
                                                + "usec per iteration");
                                    } else if (vals[1] == 0) {
                                        TRACE(1,
                                                "--> " + (tm / val0)
                                                + "usec per unit");
                                        avgString += ts(tm / val0)
                                        + "</td><td>";

                                        // The chart value is ten times the per-unit time, while
                                        // the table shows the plain per-unit time.
                                        appString += "<param name=\"v"
                                                + (it0 + 1)
                                                + "_1\" value="
                                                + (10 * tm) / val0
                                                + ">\n";
                                        appString += "<param name=\"v"
                                                + (it0 + 1)
                                                + "_1_color\" value=\"yellow\">\n";
                                        if (it0 == 2)
                                            appString += "<param name=\"rows\" value=2>\n";

                                    }
                                }// 2nd dimension could have been set to 0 ...

                                // Per-secondary-unit figures are traced only for a non-zero val1,
                                // so the division is never by 0.
                                if (vals[1] != 0 && val1 != 0) {
                                    if (testee.getTestName(test)
                                            .endsWith("(Repeat)")) {
                                        TRACE(1,
                                                "  --> " + (tm / val1)
                                                + "usec per iteration");
                                    } else {
                                        TRACE(1, "  --> " + (tm / val1)
                                                + "usec per secondary unit");
                                    }
                                }

                                // A run whose net time exceeds 1 s ends this inner sweep; the next
                                // column still runs.
                                if (tm > 1000000) {
                                    TRACE(1, "TEST " + test
                                            + " STOPPED b/o possible WTX interaction (command too slow)");
                                    break;
                                }

                                if (vals[1] == 0)
                                    break;
                                smon2.worked(1);
                            }
                            smon2.done();

                        }
                        smon.done();
                        appString += "</applet>";

                        log(MAIN_WINDOW, "<table border=5><tr><th colspan=100%>"
                                + testee.getTestName(test) + "</th></tr>");
                        log(MAIN_WINDOW, idString + "</td>\n");
                        log(
                                MAIN_WINDOW,
                                "<td rowspan=4>" + appString + "</td></tr>\n");
                        log(MAIN_WINDOW, res1String + "</td></tr>\n");
                        log(MAIN_WINDOW, avgString + "</td></tr>\n");
                        // The average of every figure added above; for example, ten columns of
                        // 1200, 1300, ... usec per unit give their mean as this test's valuation.
                        minVal = avgsum / avgcnt;
                        TRACE(1, "Avg for command: " + minVal + "usec");
                        log(MAIN_WINDOW, "<tr><td>");
                        if (runavg)
                            log(MAIN_WINDOW, "Run");
                        else
                            log(MAIN_WINDOW, "Result");

                        log(
                                MAIN_WINDOW,
                                " Average:</td><td colspan=10 align=center><b>" + minVal
                                + "</b></td></tr></table>" + "</p><hr><p>");
                        log(NAV_WINDOW, "<tr><th><a href=\"" + datafile
                                + "#test" + test + "\" target=\"data\">#" + test
                                + "</a></th>"
                                + "<td>&raquo;</td><td align=right>" + minVal
                                + "</td></tr>\n");

                    }

                } else {

                    // Single-command test: one timed command, net of the overhead for the same
                    // sizes, is the valuation.
                    checkMonitor(monitor);

                    log(MAIN_WINDOW, "<a name=\"test" + test
                            + "\"><h3>Test #" + test + "</h3></a>\n");
                    log(MAIN_WINDOW, "<table border=5><tr><th>"
                            + testee.getTestName(test) + "</th></tr>");

                    boolean re_present = testee.execute(test, apdu, false,
                            params);

                    long time = send(apdu, iterations);

                    if (re_present)
                        testee.execute(test, apdu, true, params);

                    // Only this kind of test reports progress directly; the other kinds use a
                    // sub-monitor that takes one unit.
                    monitor.worked(1);

                    TRACE(1, testee.getTestName(test)
                            + " : "
                            + time
                            + "usec (less overhead of "
                            + lastCmdLength
                            + "/"
                            + lastReplyLength
                            + ": "
                            + (tm = time
                                    - cmdGetBytes(iterations, lastCmdLength,
                                            lastReplyLength)) + "usec)");

                    log(MAIN_WINDOW, "<tr><td align=center>" + ts(tm)
                            + "</td><tr></table>" + "</p><hr><p>\n");

                    log(NAV_WINDOW, "<tr><th><a href=\"" + datafile
                            + "#test" + test + "\" target=\"data\">#" + test
                            + "</a></th>"
                            + "<td>&raquo;</td><td align=right>" + ts(tm)
                            + "</td></tr>\n");

                    // minVal starts at Integer.MAX_VALUE, so any net time below that becomes the
                    // valuation.
                    if (tm < minVal)
                        minVal = tm;

                }
            }
            // Weights the valuation by this test's entry; testValuation[5] = 3 with minVal 1200
            // adds 3600. An index past the end of the array is caught, and the test adds nothing.
            try {
                if (testValuation[test] != 0)
                    result += testValuation[test] * minVal;

            } catch (ArrayIndexOutOfBoundsException e) {
            }// valuation not set for this test

            if (specifictest != 0)
                break;

        }

        // Closes the summary table opened in setupOutput and records the iteration count below it.
        log(NAV_WINDOW,
                "<tr><th></th><td></td><td><font color=\"#777777\" size=-2>Iterations: "
                + iterations + "</font></td></table>");

        monitor.done();

        // The weighted sum that completeValuation divides into the valuation factor.
        return result;

    }

}
