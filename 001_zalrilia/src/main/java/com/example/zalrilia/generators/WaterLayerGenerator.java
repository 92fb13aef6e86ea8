package com.example.zalrilia.generators;

import com.example.zalrilia.layers.WaterLayer;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marks a column as water only where the water layer says so, and picks its depth from how many of
 * the four side neighbours are also water. Columns that are not water are left as they are.
 */
public class WaterLayerGenerator implements LayerGenerator {

    private final WaterLayer waterLayer;

    public WaterLayerGenerator(WaterLayer waterLayer) {
        this.waterLayer = waterLayer;
    }

    /**
     * Generates organic 2D noise from layered sine waves.
     */
    private double getOrganicNoise(int x, int z, double scale) {
        double nx = x * scale;
        double nz = z * scale;
        // Intertwining sine waves to create natural-looking, organic hills and valleys
        double noise = Math.sin(nx) * Math.cos(nz);
        noise += 0.5 * Math.sin(nx * 1.732 + 4.2) * Math.cos(nz * 2.193 - 1.1);
        noise += 0.25 * Math.sin(nx * 3.141 - 0.5) * Math.sin(nz * 2.718 + 0.8);
        // The amplitudes add up to 1 + 0.5 + 0.25 = 1.75, so dividing by 1.75 keeps the result
        // within -1.0 to 1.0.
        return noise / 1.75; // Normalize roughly between -1.0 and 1.0
    }

    private BlockState getRiverbedBlockState(int x, int z) {
        double bedNoise = getOrganicNoise(x, z, 0.1); // Slightly higher frequency for block variety

        // The checks run in order. The 0.5 test must come before the 0.2 test, or it would never
        // be reached. The bands are above 0.5, below -0.5, then 0.2 to 0.5, then everything else.
        if (bedNoise > 0.5) return Blocks.f_49992_.m_49966_();
        if (bedNoise < -0.5) return Blocks.f_50129_.m_49966_();
        if (bedNoise > 0.2) return Blocks.f_49994_.m_49966_();
        return Blocks.f_50493_.m_49966_();
    }

    @Override
    public void processColumn(int worldX, int worldZ, ColumnData columnData) {
        boolean isWaterMask = this.waterLayer.isWater(worldX, worldZ);

        if (isWaterMask) {
            columnData.isWater = true;

            // Count adjacent water tiles to pick the water depth
            int waterNeighbors = 0;
            if (this.waterLayer.isWater(worldX + 1, worldZ)) waterNeighbors++;
            if (this.waterLayer.isWater(worldX - 1, worldZ)) waterNeighbors++;
            if (this.waterLayer.isWater(worldX, worldZ + 1)) waterNeighbors++;
            if (this.waterLayer.isWater(worldX, worldZ - 1)) waterNeighbors++;

            // The noise lies in -1..1, so rounding gives -1, 0 or 1. With four neighbours the
            // depth is 2 or 3: for example 0.6 gives 3, and -0.9 gives 1, which is raised back to
            // 2. With three neighbours the depth is 1 or 2.
            double deepNoise = getOrganicNoise(worldX, worldZ, 0.07);

            // Water depth rules:
            if (waterNeighbors >= 4) {
                // Deeper water when surrounded by water on all sides
                columnData.waterDepth = Math.max(2, Math.min(3, 2 + (int)Math.round(deepNoise)));
            } else if (waterNeighbors == 3) {
                // Medium depth with three water neighbors
                columnData.waterDepth = Math.max(1, Math.min(2, 1 + (int)Math.round(deepNoise)));
            } else {
                // Shallow creek fallback (1 block deep)
                columnData.waterDepth = 1;
            }

            columnData.surfaceBlock = getRiverbedBlockState(worldX, worldZ);
            // Default block underneath the water
            columnData.underBlock = Blocks.f_50493_.m_49966_();
        }
    }
}
