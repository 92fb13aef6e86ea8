/*
 * Builds one cave density per block by adding two parts. The first is four times a squared layer
 * noise, so it is never negative. The second comes from a cheese noise plus a fixed offset,
 * together with a slope derived from depth.
 */
package com.example.zalrilia.generators.underground;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Cheese cave density from the cave layer and cave cheese noises.
 */
public class UndergroundCheese implements CaveDensityProvider {
    /**
     * Added to the raw cheese noise before the first Mth call, which shifts the cheese term by
     * 0.27.
     */
    private static final double CHEESE_OFFSET = 0.27;

    private final NormalNoise caveLayer;
    private final NormalNoise caveCheese;

    public UndergroundCheese(PositionalRandomFactory fork) {
        this.caveLayer = NormalNoise.m_230511_(fork.m_214111_("minecraft:cave_layer"), new NormalNoise.NoiseParameters(-8, 1.0, new double[0]));
        this.caveCheese = NormalNoise.m_230511_(fork.m_214111_("minecraft:cave_cheese"), new NormalNoise.NoiseParameters(-8, 0.5, new double[]{1.0, 2.0, 1.0, 2.0, 1.0, 0.0, 2.0, 0.0}));
    }

    @Override
    public double computeDensity(int x, int y, int z, int depth, double simY, double waterProximity) {
        // Layer 1: Distinct horizontal underground layers
        double layer = 4.0 * Math.pow(this.caveLayer.m_75380_(x, y * 8.0, z), 2.0);
        
        // Passes depth to Mth together with the bounds 0, 24, 1.0 and 2.5. The result feeds only
        // the second half of the cheese sum.
        double sloped = Mth.m_144851_(depth, 0.0D, 24.0D, 1.0D, 2.5D);
        
        // Layer 2: Massive Cheese Caverns with offset
        double cheese = Mth.m_14008_(CHEESE_OFFSET + this.caveCheese.m_75380_(x, y * 0.6666666666666666, z), -1.0D, 1.0D) + Mth.m_14008_(1.5D - 0.64D * sloped, 0.0D, 0.5D);

        return layer + cheese;
    }
}
