/*
 * Decides for each block whether it lies inside an underground water pocket. The world is cut into
 * 32-by-32 cells, and each call reseeds a Random from its cell's grid coordinates, so every block
 * in one cell rebuilds the same pocket center, fluid level and base radius, while two noises
 * roughen the pocket edge block by block.
 */
package com.example.zalrilia.generators.underground;

import java.util.Random;

import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Underground aquifer water generator. Places isolated, randomly shaped
 * water pockets below y 40.
 */
public class UndergroundAquifer {
    private final NormalNoise macroNoise;
    private final NormalNoise microNoise;

    public UndergroundAquifer(PositionalRandomFactory fork) {
        this.macroNoise = NormalNoise.m_230511_(fork.m_214111_("minecraft:offset"), new NormalNoise.NoiseParameters(-3, 1.0, new double[]{1.0, 1.0, 0.0}));
        this.microNoise = NormalNoise.m_230511_(fork.m_214111_("minecraft:spaghetti_2d"), new NormalNoise.NoiseParameters(-1, 1.0, new double[0]));
    }

    public boolean isWaterSource(int x, int y, int z) {
        if (y > 40) return false;

        // floorDiv keeps negative coordinates in the right cell, so x = -1 gives cell -1 rather
        // than 0.
        int gridX = Math.floorDiv(x, 32);
        int gridZ = Math.floorDiv(z, 32);
        long seed = (gridX * 341873128712L) + (gridZ * 132897987541L);
        // The draws below must stay in order, one nextDouble and then four nextInt calls;
        // reordering them moves every pocket.
        Random random = new Random(seed);

        if (random.nextDouble() > 0.25) {
            return false; // pocket entirely omitted
        }

        // The center lands 8 to 23 blocks into the cell, so gridX 2 gives a center x from 72 to
        // 87.
        int centerX = (gridX * 32) + 16 + random.nextInt(16) - 8;
        int centerZ = (gridZ * 32) + 16 + random.nextInt(16) - 8;
        int fluidLevel = -20 + random.nextInt(30);

        if (y > fluidLevel) return false; 

        double baseRadius = 10.0 + random.nextInt(10);
        double dx = x - centerX;
        double dz = z - centerZ;
        double dist = Math.sqrt((dx * dx) + (dz * dz));

        double macroShape = this.macroNoise.m_75380_(x * 0.05, y * 0.08, z * 0.05) * 6.0;
        double microShape = this.microNoise.m_75380_(x * 0.15, y * 0.2, z * 0.15) * 3.0;
        double dynamicRadius = baseRadius + macroShape + microShape;
        dynamicRadius = Math.max(1.0, dynamicRadius); // Keep a minimum radius of one block

        return dist <= dynamicRadius;
    }
}
