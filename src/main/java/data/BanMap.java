/*
 * Keeps a penalty score per address that drops linearly over time. The drop is applied lazily,
 * only when that address is next touched. A minor penalty adds 1 and a major one adds 2. An
 * address is banned while its score is above 4, and scores fall by 1 every ten minutes. For
 * example, five quick minor penalties give 5, which is banned, and the ban lifts after (5 − 4) /
 * 0.1 per minute = 10 minutes. Every public method is synchronized, and the private helpers run
 * only inside them.
 */
package data;

import java.net.InetAddress;
import java.util.HashMap;

public class BanMap {
  private HashMap<InetAddress,Double> currentScores = new HashMap<InetAddress,Double>();
  private HashMap<InetAddress,Long> lastUpdated = new HashMap<InetAddress,Long>();

  private Double banThreshold;
  private Double decayPerSecond;
  private Double majorPenalty = 2.;
  private Double minorPenalty = 1.;

  public BanMap() {
    banThreshold = 4.;
    decayPerSecond = 1.0/(10*60);
  }

  public synchronized void assignMajor(InetAddress user) {
    assign(user, majorPenalty);
  }

  public synchronized void assignMinor(InetAddress user) {
    assign(user, minorPenalty);
  }

  /**
   * Decaying first makes the time since the last update count before the new amount is added. An
   * address not seen before starts from 0.
   */
  private void assign(InetAddress user, double amount) {
    double score = 0;
    if (currentScores.containsKey(user)) {
      decayScore(user);
      score = currentScores.get(user).doubleValue();
    }
    score += amount;
    currentScores.put(user, score);
    lastUpdated.put(user, System.currentTimeMillis());
  }

  /**
   * Example: a score of 3 last updated 900 seconds ago loses 900/600 = 1.5, leaving 1.5. The
   * result is floored at 0. The timestamp is reset so the next decay counts only from now.
   */
  private void decayScore(InetAddress user) {
    long curTime = System.currentTimeMillis();
    double decayTime = (curTime - lastUpdated.get(user))/1000.;
    double decayAmount = decayPerSecond * decayTime;
    double resultingScore = Math.max(0, (currentScores.get(user) - decayAmount));
    currentScores.put(user, resultingScore);
    lastUpdated.put(user, curTime);
  }

  public synchronized boolean isBanned(InetAddress user) {
    if (!currentScores.containsKey(user))
      return false;
    decayScore(user);
    return currentScores.get(user) > banThreshold;
  }

  /**
   * A score at or below the threshold gives zero or a negative result. A score of exactly 4 is not
   * banned.
   */
  public synchronized double minutesToUnban(InetAddress user) {
    if (!currentScores.containsKey(user)) {
      return 0;
    }
    decayScore(user);
    double remainingScore = currentScores.get(user) - banThreshold;
    return (remainingScore)/(decayPerSecond * 60.);
  }

  /**
   * Minutes until the score reaches zero. For example, a score of 2 gives 2 / 0.1 = 20 minutes.
   */
  public synchronized double minutesToDecay(InetAddress user) {
    if (!currentScores.containsKey(user)) {
      return 0;
    }
    decayScore(user);
    double remainingScore = currentScores.get(user);
    return (remainingScore)/(decayPerSecond * 60.);
  }
}
