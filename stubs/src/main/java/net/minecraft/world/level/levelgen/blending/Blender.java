// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.blending.Blender): blending with old chunks; none here.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    /** empty() */
    public static Blender m_190153_() { return EMPTY; }
}
