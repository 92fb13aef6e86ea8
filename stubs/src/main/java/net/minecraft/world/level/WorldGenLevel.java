// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.WorldGenLevel): a level during generation.
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelReader {
    /** getSeed() */
    long m_7328_();
}
