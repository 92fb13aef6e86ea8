// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.Block): a block with its id and one default state.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final ResourceLocation id;
    private final BlockState defaultState;

    public Block(ResourceLocation id) {
        this.id = id;
        this.defaultState = new BlockState(this, java.util.Map.of());
    }

    public ResourceLocation getId() { return id; }

    /** defaultBlockState(): one shared instance per block. */
    public BlockState m_49966_() { return defaultState; }

    @Override
    public String toString() { return id.toString(); }
}
