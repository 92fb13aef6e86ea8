// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.BiomeResolver): a biome per quart position.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeResolver {
    /** getNoiseBiome(quartX, quartY, quartZ, sampler) */
    Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
