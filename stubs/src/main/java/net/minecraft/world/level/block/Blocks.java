// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.Blocks): the blocks the mods name, registered by id.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Each block here is a bare id with one default state and no properties or behaviour, registered
 * into a registry this class makes itself rather than the game's block registry, so state
 * properties such as berries or thickness are never applied.
 */
public final class Blocks {
    public static final Registry<Block> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(new ResourceLocation("block")));

    public static final Block f_50016_ = register("air");
    public static final Block f_50627_ = register("cave_air");
    public static final Block f_50069_ = register("stone");
    public static final Block f_152550_ = register("deepslate");
    public static final Block f_152496_ = register("tuff");
    public static final Block f_50752_ = register("bedrock");
    public static final Block f_50440_ = register("grass_block");
    public static final Block f_50493_ = register("dirt");
    public static final Block f_49992_ = register("sand");
    public static final Block f_49994_ = register("gravel");
    public static final Block f_50129_ = register("clay");
    public static final Block f_50080_ = register("obsidian");
    public static final Block f_49990_ = register("water");
    public static final Block f_49991_ = register("lava");
    public static final Block f_50125_ = register("snow");
    public static final Block f_50126_ = register("ice");
    public static final Block f_49999_ = register("oak_log");
    public static final Block f_50050_ = register("oak_leaves");
    public static final Block f_50000_ = register("spruce_log");
    public static final Block f_50051_ = register("spruce_leaves");
    public static final Block f_220855_ = register("sculk");
    public static final Block f_152500_ = register("sculk_sensor");
    public static final Block f_220858_ = register("sculk_shrieker");
    public static final Block f_152544_ = register("moss_block");
    public static final Block f_152543_ = register("moss_carpet");
    public static final Block f_152541_ = register("azalea");
    public static final Block f_152542_ = register("flowering_azalea");
    public static final Block f_152549_ = register("rooted_dirt");
    public static final Block f_152540_ = register("spore_blossom");
    public static final Block f_152538_ = register("cave_vines");
    public static final Block f_152539_ = register("cave_vines_plant");
    public static final Block f_152548_ = register("hanging_roots");
    public static final Block f_152537_ = register("dripstone_block");
    public static final Block f_152588_ = register("pointed_dripstone");

    private Blocks() {}

    private static Block register(String name) {
        ResourceLocation id = new ResourceLocation(name);
        Block block = new Block(id);
        REGISTRY.register(id, block);
        return block;
    }
}
