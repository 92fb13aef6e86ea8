// Stand-in for Minecraft 1.20.1 (net.minecraft.util.RandomSource): a seeded random.
package net.minecraft.util;

public interface RandomSource {
    long nextLong();

    default int nextInt(int bound) {
        // A bound of 0 throws ArithmeticException and a negative one gives values of 0 or less;
        // Minecraft throws IllegalArgumentException for both.
        return (int) Math.floorMod(nextLong() >>> 1, (long) bound);
    }

    default double nextDouble() {
        return (nextLong() >>> 11) * 0x1.0p-53;
    }
}
