/*
 * Tests whether a block belongs to a noodle tunnel. It returns true only when simY lies between
 * -60 and 321, the placement noise is non-negative and the ridge density comes out negative. Both
 * ridge noises are read at the same point, and the larger absolute value is used, so both must be
 * near zero at once.
 */
package com.example.zalrilia.generators.underground;

import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Noodle cave check from the noodle noises.
 */
public class UndergroundNoodle {
    private final NormalNoise noodle;
    private final NormalNoise noodleThickness;
    private final NormalNoise noodleRidgeA;
    private final NormalNoise noodleRidgeB;

    public UndergroundNoodle(PositionalRandomFactory fork) {
        this.noodle = NormalNoise.m_230511_(fork.m_214111_("minecraft:noodle"), new NormalNoise.NoiseParameters(-8, 1.0, new double[0]));
        this.noodleThickness = NormalNoise.m_230511_(fork.m_214111_("minecraft:noodle_thickness"), new NormalNoise.NoiseParameters(-8, 1.0, new double[0]));
        this.noodleRidgeA = NormalNoise.m_230511_(fork.m_214111_("minecraft:noodle_ridge_a"), new NormalNoise.NoiseParameters(-7, 1.0, new double[0]));
        this.noodleRidgeB = NormalNoise.m_230511_(fork.m_214111_("minecraft:noodle_ridge_b"), new NormalNoise.NoiseParameters(-7, 1.0, new double[0]));
    }

    public boolean hasNoodleCave(int x, int y, int z, double simY) {
        if (simY < -60.0 || simY > 321.0) {
            return false;
        } else {
            double noodlePlacement = this.noodle.m_75380_(x, y, z);
            if (noodlePlacement < 0.0) {
                return false;
            } else {
                // With a zero thickness noise, thick is -0.075, so a cave needs max(rA, rB) below
                // 0.05. For example, rA 0.03 and rB 0.04 give -0.075 + 0.06 = -0.015, which is a
                // cave.
                double thick = -0.075 - 0.025 * this.noodleThickness.m_75380_(x, y, z);
                // The ridge noises are read at coordinates stretched by 8/3 compared with the
                // placement noise.
                double ridgeScale = 2.6666666666666665D;
                double rx = x * ridgeScale;
                double ry = y * ridgeScale;
                double rz = z * ridgeScale;
                double rA = Math.abs(this.noodleRidgeA.m_75380_(rx, ry, rz));
                double rB = Math.abs(this.noodleRidgeB.m_75380_(rx, ry, rz));
                
                double noodleDensity = thick + (1.5D * Math.max(rA, rB));
                return noodleDensity < 0.0;
            }
        }
    }
}
