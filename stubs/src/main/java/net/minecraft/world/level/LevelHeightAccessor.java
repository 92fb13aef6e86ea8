// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.LevelHeightAccessor): the build height range.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getMinBuildHeight() */
    int m_141937_();

    int getHeight();

    /** getMaxBuildHeight() */
    default int m_151558_() { return m_141937_() + getHeight(); }

    /** getMinSection() */
    default int m_151560_() { return m_141937_() >> 4; }

    /** getSectionYFromSectionIndex(index) */
    default int m_151568_(int index) { return index + m_151560_(); }

    default int getSectionsCount() { return getHeight() >> 4; }
}
