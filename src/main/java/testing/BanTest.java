/*
 * Calls BanMap.assignMajor three times on the local host address and prints isBanned and
 * minutesToDecay after each call, so the effect of repeated major assignments can be watched.
 */
package testing;

import data.BanMap;

import java.net.InetAddress;

public class BanTest
{
    public static void main(final String[] args) throws Exception
    {
        BanMap testMap = new BanMap();
        InetAddress myAddress = InetAddress.getLocalHost();
        // Each later call repeats this on the same address and map.
        testMap.assignMajor(myAddress);
        System.out.println(testMap.isBanned(myAddress));
        System.out.println(testMap.minutesToDecay(myAddress));
        testMap.assignMajor(myAddress);
        System.out.println(testMap.isBanned(myAddress));
        System.out.println(testMap.minutesToDecay(myAddress));
        testMap.assignMajor(myAddress);
        System.out.println(testMap.isBanned(myAddress));
        System.out.println(testMap.minutesToDecay(myAddress));

    }
}
