// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.XoroshiroRandomSource): a seeded xoroshiro128++
// random whose forks by name are seeded from the seed and the name.
package net.minecraft.world.level.levelgen;

import java.nio.charset.StandardCharsets;

import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource implements RandomSource {
    private long lo;
    private long hi;

    public XoroshiroRandomSource(long seed) {
        this.lo = mix(seed ^ 0x6A09E667F3BCC909L);
        this.hi = mix(seed + 0x9E3779B97F4A7C15L);
        if ((lo | hi) == 0) lo = 0x9E3779B97F4A7C15L;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    @Override
    public long nextLong() {
        long s0 = lo, s1 = hi;
        long result = Long.rotateLeft(s0 + s1, 17) + s0;
        s1 ^= s0;
        lo = Long.rotateLeft(s0, 49) ^ s1 ^ (s1 << 21);
        hi = Long.rotateLeft(s1, 28);
        return result;
    }

    /** forkPositional() */
    public PositionalRandomFactory m_188582_() {
        long a = nextLong();
        long b = nextLong();
        return name -> {
            long h = 1125899906842597L;
            // Names are hashed with a 31-multiplier over their UTF-8 bytes, unlike Minecraft,
            // which seeds forks from an MD5 hash, so forked streams differ.
            for (byte c : name.getBytes(StandardCharsets.UTF_8)) h = 31 * h + c;
            return new XoroshiroRandomSource(mix(a ^ h) ^ b);
        };
    }
}
