// Stand-in for the JCOP simulator's memory figures: the static fields that MemInfoView reads over JDI
// while the simulator's VM is suspended. The simulated card (com.ibm.bluez.sim.SimCard) keeps them up to date.
package com.ibm.bluez;

public class VmInfo {
    public static short eeUsed, eeFree, eeFreeLargest;
    public static short ramFree, ramCoRUsed, ramCoDUsed, ramCoDUsedMax;
    public static short stackUsed, stackFree;
    /** The transaction buffer; records start with 88, the first other byte ends the used part. */
    public static byte[] TBuf = new byte[512];
}
