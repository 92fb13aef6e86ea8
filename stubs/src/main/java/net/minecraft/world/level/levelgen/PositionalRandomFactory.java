// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.PositionalRandomFactory): name-forked randoms.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    /** fromHashOf(name) */
    RandomSource m_214111_(String name);
}
