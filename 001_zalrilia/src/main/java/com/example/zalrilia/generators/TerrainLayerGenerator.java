/*
 * Sets a column's height from the height map and picks its surface blocks from the local slope.
 * The slope is the larger of the X and Z neighbour differences, compared to a threshold of 4 that
 * a per-column hash shifts slightly. Steep columns get f_50069_ for both blocks, others f_50440_
 * over f_50493_.
 */
package com.example.zalrilia.generators;

import com.example.zalrilia.layers.utils.HeightMapReader;

import net.minecraft.world.level.block.Blocks;

public class TerrainLayerGenerator implements LayerGenerator {
    private final HeightMapReader heightMapReader;

    public TerrainLayerGenerator(HeightMapReader heightMapReader) {
        this.heightMapReader = heightMapReader;
    }

    @Override
    public void processColumn(int worldX, int worldZ, ColumnData data) {
        int h = heightMapReader.getHeight(worldX, worldZ);
        // Heights of zero or less count as missing and become 64.
        if (h <= 0) h = 64;
        
        data.rawHeight = h;
        data.finalHeight = h;
        data.waterLevel = h;

        int hL = heightMapReader.getHeight(worldX - 1, worldZ);
        int hR = heightMapReader.getHeight(worldX + 1, worldZ);
        int hU = heightMapReader.getHeight(worldX, worldZ - 1);
        int hD = heightMapReader.getHeight(worldX, worldZ + 1);

        // A missing neighbour takes the centre height. Example: h 66, hL missing, hR 70 gives
        // gradX = |66 - 70| = 4.
        if (hL <= 0) hL = h;
        if (hR <= 0) hR = h;
        if (hU <= 0) hU = h;
        if (hD <= 0) hD = h;

        int gradX = Math.abs(hL - hR);
        int gradZ = Math.abs(hU - hD);

        // Per-column hash jitter on the slope threshold
        long edgeHash = (worldX * 341873128712L + worldZ * 132897987541L);
        // The hash depends only on x and z, so a column always gets the same jitter; long
        // multiplication wraps on overflow.
        edgeHash ^= (edgeHash >>> 13);
        edgeHash *= 1540483477L;
        edgeHash ^= (edgeHash >>> 15);
        double rawJitter = (edgeHash & 0xFFFF) / 65535.0;
        double slopeJitter = (rawJitter - 0.5) * 1.5;

        // rawJitter lies in 0 to 1, so the threshold ranges from 3.25 to 4.75. An integer slope of
        // 3 is never steep, 5 always is, and 4 is steep only where the jitter is 0 or less.
        double effectiveThreshold = 4.0 + slopeJitter;
        int maxGrad = Math.max(gradX, gradZ);

        if (maxGrad >= effectiveThreshold) {
            data.surfaceBlock = Blocks.f_50069_.m_49966_();
            data.underBlock = Blocks.f_50069_.m_49966_();
        } else {
            data.surfaceBlock = Blocks.f_50440_.m_49966_();
            data.underBlock = Blocks.f_50493_.m_49966_();
        }
    }
}
