// Stand-in for Minecraft 1.20.1 (net.minecraft.util.Mth): the maths helpers the mods call, as named.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** clamp(double) */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(int) */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** lerp3: trilinear interpolation between the eight corners of a cell. */
    public static double m_14019_(double dx, double dy, double dz, double c000, double c100, double c010, double c110,
                                  double c001, double c101, double c011, double c111) {
        double y0 = lerp(dy, lerp(dx, c000, c100), lerp(dx, c010, c110));
        double y1 = lerp(dy, lerp(dx, c001, c101), lerp(dx, c011, c111));
        return lerp(dz, y0, y1);
    }

    /** clampedMap: maps value from [fromMin, fromMax] onto [toMin, toMax], clamped to the target range. */
    public static double m_144851_(double value, double fromMin, double fromMax, double toMin, double toMax) {
        double t = m_14008_((value - fromMin) / (fromMax - fromMin), 0.0, 1.0);
        return lerp(t, toMin, toMax);
    }

    /** getSeed(x, y, z): a long hash of a block position. */
    public static long m_14130_(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 29);
    }
}
