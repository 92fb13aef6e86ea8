// Stand-in for Forge 47 (net.minecraftforge.registries.ForgeRegistries): block and biome look-ups by id.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class ForgeRegistries {
    /**
     * Forge types this as IForgeRegistry, not Registry.
     */
    public static final Registry<Block> BLOCKS = Blocks.REGISTRY;
    public static final Registry<Biome> BIOMES = Biomes.REGISTRY;

    private ForgeRegistries() {}
}
