// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.synth.NormalNoise): a smooth seeded noise of
// roughly -1..1, a sum of gradient-noise octaves (octave i at frequency 2^(firstOctave + i)) weighted by the amplitudes.
package net.minecraft.world.level.levelgen.synth;

import java.util.Arrays;

import net.minecraft.util.RandomSource;

public class NormalNoise {
    public record NoiseParameters(int firstOctave, double[] amplitudes) {
        public NoiseParameters(int firstOctave, double firstAmplitude, double... otherAmplitudes) {
            this(firstOctave, prepend(firstAmplitude, otherAmplitudes));
        }

        private static double[] prepend(double first, double[] rest) {
            double[] all = new double[rest.length + 1];
            all[0] = first;
            System.arraycopy(rest, 0, all, 1, rest.length);
            return all;
        }
    }

    private static final int[][] GRADIENTS = { {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1},
            {1, 0, -1}, {-1, 0, -1}, {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1} };

    private final int[][] permutations;
    private final double[][] offsets;
    private final double[] amplitudes;
    private final int firstOctave;
    private final double valueFactor;

    private NormalNoise(RandomSource random, NoiseParameters parameters) {
        this.firstOctave = parameters.firstOctave();
        this.amplitudes = parameters.amplitudes();
        this.permutations = new int[amplitudes.length][];
        this.offsets = new double[amplitudes.length][];
        double sumSquares = 0;
        for (int i = 0; i < amplitudes.length; i++) {
            int[] p = new int[256];
            for (int j = 0; j < 256; j++) p[j] = j;
            for (int j = 255; j > 0; j--) {
                int k = random.nextInt(j + 1);
                int t = p[j]; p[j] = p[k]; p[k] = t;
            }
            permutations[i] = p;
            offsets[i] = new double[] { random.nextDouble() * 256, random.nextDouble() * 256, random.nextDouble() * 256 };
            sumSquares += amplitudes[i] * amplitudes[i];
        }
        // Unlike Minecraft, whose factor depends on the octave count, this stub scales by 1.2 over
        // the root of the summed squared amplitudes, and by 0 when every amplitude is zero.
        this.valueFactor = sumSquares == 0 ? 0 : 1.2 / Math.sqrt(sumSquares);
    }

    /** create(random, parameters) */
    public static NormalNoise m_230511_(RandomSource random, NoiseParameters parameters) {
        return new NormalNoise(random, parameters);
    }

    /** getValue(x, y, z) */
    public double m_75380_(double x, double y, double z) {
        // Only one sampler is summed, unlike Minecraft, which adds a second sampler read at a
        // slightly scaled input, so values differ.
        double sum = 0;
        for (int i = 0; i < amplitudes.length; i++) {
            if (amplitudes[i] == 0) continue;
            double f = Math.pow(2.0, firstOctave + i);
            sum += amplitudes[i] * octave(i, x * f + offsets[i][0], y * f + offsets[i][1], z * f + offsets[i][2]);
        }
        return sum * valueFactor;
    }

    private double octave(int i, double x, double y, double z) {
        int[] p = permutations[i];
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y), zi = (int) Math.floor(z);
        double xf = x - xi, yf = y - yi, zf = z - zi;
        double u = fade(xf), v = fade(yf), w = fade(zf);
        double[] corner = new double[8];
        for (int c = 0; c < 8; c++) {
            int dx = c & 1, dy = (c >> 1) & 1, dz = (c >> 2) & 1;
            int h = p[(p[(p[(xi + dx) & 255] + yi + dy) & 255] + zi + dz) & 255] % 12;
            int[] g = GRADIENTS[h];
            corner[c] = g[0] * (xf - dx) + g[1] * (yf - dy) + g[2] * (zf - dz);
        }
        double x00 = lerp(u, corner[0], corner[1]), x10 = lerp(u, corner[2], corner[3]);
        double x01 = lerp(u, corner[4], corner[5]), x11 = lerp(u, corner[6], corner[7]);
        return lerp(w, lerp(v, x00, x10), lerp(v, x01, x11));
    }

    private static double fade(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }

    private static double lerp(double t, double a, double b) { return a + t * (b - a); }

    @Override
    public String toString() { return "NormalNoise" + Arrays.toString(amplitudes); }
}
