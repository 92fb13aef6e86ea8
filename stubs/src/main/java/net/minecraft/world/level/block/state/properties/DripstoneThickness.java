// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.properties.DripstoneThickness).
package net.minecraft.world.level.block.state.properties;

/**
 * Lacks the game's StringRepresentable serialised names; toString gives the same lower-case name.
 */
public enum DripstoneThickness {
    TIP_MERGE, TIP, FRUSTUM, MIDDLE, BASE;

    @Override
    public String toString() { return name().toLowerCase(); }
}
