/*
 * Holds one process-wide running sum that add increases by each value passed in.
 */
package app.stats;

public class Tally {
    /** 总数量 */
    public static long total;

    /** 累加 */
    public static void add(long value) {
        total += value;
    }
}
