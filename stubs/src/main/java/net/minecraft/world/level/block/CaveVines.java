// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.CaveVines): the glow berries property.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public interface CaveVines {
    /** BERRIES */
    Property<Boolean> f_152949_ = new Property<>("berries");
}
