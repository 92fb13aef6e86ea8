/*
 * Produces one cave density per block from eleven noises in two branches. The entrance branch
 * takes the smaller of an entrance blend, driven by depth and water, and a 3D spaghetti value. The
 * other branch combines a rarity-scaled 2D tube noise with an elevation band that follows simY.
 * Roughness is added to both spaghetti values, and the method returns the smaller branch, so
 * whichever is lower sets the result.
 */
package com.example.zalrilia.generators.underground;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Spaghetti cave density from the cave entrance and spaghetti noises.
 */
public class UndergroundSpaghetti implements CaveDensityProvider {

    private final NormalNoise caveEntrance;
    private final NormalNoise spaghetti3d1;
    private final NormalNoise spaghetti3d2;
    private final NormalNoise spaghetti3dRarity;
    private final NormalNoise spaghetti3dThickness;
    private final NormalNoise spaghetti2d;
    private final NormalNoise spaghetti2dModulator;
    private final NormalNoise spaghetti2dThickness;
    private final NormalNoise spaghetti2dElevation;
    private final NormalNoise spaghettiRoughness;
    private final NormalNoise spaghettiRoughnessModulator;

    public UndergroundSpaghetti(PositionalRandomFactory fork) {
        this.caveEntrance = NormalNoise.m_230511_(fork.m_214111_("minecraft:cave_entrance"), new NormalNoise.NoiseParameters(-7, 0.4D, new double[]{0.5D, 1.0D}));
        this.spaghetti3d1 = NormalNoise.m_230511_(fork.m_214111_("minecraft:spaghetti_3d_1"), new NormalNoise.NoiseParameters(-7, 1.0, new double[0]));
        this.spaghetti3d2 = NormalNoise.m_230511_(fork.m_214111_("minecraft:spaghetti_3d_2"), new NormalNoise.NoiseParameters(-7, 1.0, new double[0]));
        this.spaghetti3dRarity = NormalNoise.m_230511_(fork.m_214111_("minecraft:spaghetti_3d_rarity"), new NormalNoise.NoiseParameters(-11, 1.0, new double[0]));
        this.spaghetti3dThickness = NormalNoise.m_230511_(fork.m_214111_("minecraft:spaghetti_3d_thickness"), new NormalNoise.NoiseParameters(-8, 1.0, new double[0]));
        this.spaghetti2d = NormalNoise.m_230511_(fork.m_214111_("minecraft:spaghetti_2d"), new NormalNoise.NoiseParameters(-7, 1.0, new double[0]));
        this.spaghetti2dModulator = NormalNoise.m_230511_(fork.m_214111_("minecraft:spaghetti_2d_modulator"), new NormalNoise.NoiseParameters(-11, 1.0, new double[0]));
        this.spaghetti2dThickness = NormalNoise.m_230511_(fork.m_214111_("minecraft:spaghetti_2d_thickness"), new NormalNoise.NoiseParameters(-11, 1.0, new double[0]));
        this.spaghetti2dElevation = NormalNoise.m_230511_(fork.m_214111_("minecraft:spaghetti_2d_elevation"), new NormalNoise.NoiseParameters(-8, 1.0, new double[0]));
        this.spaghettiRoughness = NormalNoise.m_230511_(fork.m_214111_("minecraft:spaghetti_roughness"), new NormalNoise.NoiseParameters(-5, 1.0, new double[0]));
        this.spaghettiRoughnessModulator = NormalNoise.m_230511_(fork.m_214111_("minecraft:spaghetti_roughness_modulator"), new NormalNoise.NoiseParameters(-8, 1.0, new double[0]));
    }

    @Override
    public double computeDensity(int x, int y, int z, int depth, double simY, double waterProximity) {
        // Roughness is shared by both branches. It is the product of (-0.05 minus 0.05 times the
        // modulator) and (the absolute roughness noise minus 0.4).
        double rough = (-0.05 - 0.05 * this.spaghettiRoughnessModulator.m_75380_(x, y, z)) * (-0.4 + Math.abs(this.spaghettiRoughness.m_75380_(x, y, z)));
        // The rarity factor scales the result and also divides the coordinates, so a higher rarity
        // stretches the noise and raises its amplitude. A rarity noise of -0.2 yields 1.0 and
        // leaves both unchanged. The factor is never below 0.75, so the division cannot hit zero.
        double rarity3 = rarity3D(this.spaghetti3dRarity.m_75380_(x * 2.0, y, z * 2.0));
        double s3d1 = rarity3 * Math.abs(this.spaghetti3d1.m_75380_(x / rarity3, y / rarity3, z / rarity3));
        double s3d2 = rarity3 * Math.abs(this.spaghetti3d2.m_75380_(x / rarity3, y / rarity3, z / rarity3));
        double spag3d = Mth.m_14008_(Math.max(s3d1, s3d2) + (-0.0765 - 0.0115 * this.spaghetti3dThickness.m_75380_(x, y, z)), -1.0D, 1.0D);
        double entranceGrad = Mth.m_144851_(depth, 40.0D, 80.0D, 0.0D, 0.3D);
        // Water proximity raises the entrance blend by 0.3 per unit. entranceGrad adds a depth
        // term built from the bounds 40 to 80 and 0 to 0.3.
        double entranceBlend = 0.37 + this.caveEntrance.m_75380_(x * 0.75, y * 0.5, z * 0.75) + entranceGrad + 0.3 * waterProximity;
        double entrances = Math.min(entranceBlend, rough + spag3d);
        double thicknessMod = -0.95 - 0.35 * this.spaghetti2dThickness.m_75380_(x * 2.0, y, z * 2.0);
        double rarity2 = rarity2D(this.spaghetti2dModulator.m_75380_(x * 2.0, y, z * 2.0));
        double wss2d = rarity2 * Math.abs(this.spaghetti2d.m_75380_(x / rarity2, y / rarity2, z / rarity2));
        double spaghettiBase = wss2d + 0.083 * thicknessMod;
        // The elevation noise is read with y fixed at 0, so it varies only with x and z. The simY
        // term then adds a vertical band.
        double elevN = 8.0 * this.spaghetti2dElevation.m_75380_(x, 0.0, z);
        double elev = Math.abs(elevN + Mth.m_144851_(simY, -64.0D, 320.0D, 8.0D, -40.0D));
        // cube keeps the sign of elev + thicknessMod while shrinking values near zero, so 0.5
        // becomes 0.125.
        double spag2dVal = Mth.m_14008_(Math.max(spaghettiBase, cube(elev + thicknessMod)), -1.0D, 1.0D);

        return Math.min(entrances, spag2dVal + rough);
    }

    /**
     * Steps the modulator noise into a rarity factor. A value of 0.6 falls in the 0.5 to 0.75 band
     * and returns 2.0.
     */
    private static double rarity2D(double v) {
        if (v < -0.75) return 0.5;
        if (v < -0.5) return 0.75;
        if (v < 0.5) return 1.0;
        if (v < 0.75) return 2.0;
        return 3.0;
    }

    private static double rarity3D(double v) {
        if (v < -0.5) return 0.75;
        if (v < 0.0) return 1.0;
        if (v < 0.5) return 1.5;
        return 2.0;
    }

    private static double cube(double v) { return v * v * v; }
}
