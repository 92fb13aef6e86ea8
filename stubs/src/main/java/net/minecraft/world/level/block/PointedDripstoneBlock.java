// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.PointedDripstoneBlock): its two properties.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Only the two property constants are here; in the game this is a full block class.
 */
public final class PointedDripstoneBlock {
    /** TIP_DIRECTION */
    public static final Property<Direction> f_154009_ = new Property<>("vertical_direction");
    /** THICKNESS */
    public static final Property<DripstoneThickness> f_154010_ = new Property<>("thickness");

    private PointedDripstoneBlock() {}
}
