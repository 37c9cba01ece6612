// Stand-in for Minecraft's math helpers: the two integer logarithms that the mod's math patch targets.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** The smallest n with 2^n >= value, for a positive value. */
    public static int ceillog2(int value) {
        int log = log2(value);
        return value == 1 << log ? log : log + 1;
    }

    /** The largest n with 2^n <= value, for a positive value. */
    public static int log2(int value) {
        int log = 0;
        while ((value >>>= 1) != 0) {
            log++;
        }
        return log;
    }
}
