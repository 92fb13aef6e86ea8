// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.Biome): a biome with a temperature.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float temperature;

    public Biome(float temperature) {
        this.temperature = temperature;
    }

    public float getBaseTemperature() { return temperature; }

    /** The temperature at a position: it falls with height above y 80. */
    public float getTemperature(BlockPos pos) {
        int above = pos.m_123342_() - 80;
        return above > 0 ? temperature - above * 0.00125F : temperature;
    }

    /** coldEnoughToSnow(pos) */
    public boolean m_198904_(BlockPos pos) {
        return getTemperature(pos) < 0.15F;
    }
}
