/*
 * Mutable per-column state passed through the LayerGenerator steps, each reading and overwriting
 * its public fields in place.
 */
package com.example.zalrilia.generators;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ColumnData {
    public int rawHeight;
    public int finalHeight;
    public int waterLevel;
    public boolean isWater;
    public double distanceToWater;
    public int waterDepth;
    
    public BlockState surfaceBlock;
    public BlockState underBlock;

    public ColumnData(int rawHeight) {
        this.rawHeight = rawHeight;
        // Final height and water level start equal to the raw height until a step changes them.
        this.finalHeight = rawHeight;
        this.waterLevel = rawHeight;
        this.isWater = false;
        this.distanceToWater = Double.MAX_VALUE;
        
        this.surfaceBlock = Blocks.f_50440_.m_49966_();
        this.underBlock = Blocks.f_50493_.m_49966_();
    }
}
