/*
 * Walks the points of one address through BanMap and checks that another address stays untouched.
 * From the numbers, a major adds two points and a minor one, and each point takes ten minutes to
 * decay. A ban starts only above four points.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class BanMapTest {

  @Test
  public void bansStrictlyAboveFourAndCountsMinutesAtOnePointPerTen() throws Exception {
    BanMap bans = new BanMap();
    InetAddress user = InetAddress.getByName("127.0.0.31");
    InetAddress other = InetAddress.getByName("127.0.0.32");
    assertFalse(bans.isBanned(other));
    // An address never penalized reports no ban and zero minutes.
    assertEquals(0, bans.minutesToDecay(other), 0);

    bans.assignMajor(user);
    bans.assignMajor(user);
    assertFalse(bans.isBanned(user));
    assertEquals(40, bans.minutesToDecay(user), 0.01);
    bans.assignMinor(user);
    assertTrue(bans.isBanned(user));
    // Two majors and a minor give 5 points, so 50 minutes to decay, and (5 - 4) * 10 = 10 minutes
    // to unban. One more major gives 7 points: 70 and 30.
    assertEquals(10, bans.minutesToUnban(user), 0.01);
    bans.assignMajor(user);
    assertEquals(30, bans.minutesToUnban(user), 0.01);
    assertEquals(70, bans.minutesToDecay(user), 0.01);
    assertFalse(bans.isBanned(other));
  }
}
