// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.RandomState): a level's noise state.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    /**
     * Built from nothing, unlike Minecraft, where the seed and noise settings build both.
     */
    private final NoiseRouter router = new NoiseRouter();
    private final Climate.Sampler sampler = new Climate.Sampler();

    /** router() */
    public NoiseRouter m_224578_() { return router; }

    /** sampler() */
    public Climate.Sampler m_224579_() { return sampler; }
}
