// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.Biomes): the keys of the overworld biomes, and
// (for this stand-in) the registry of those biomes with their temperatures.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The game's class only declares biome keys, but this one also fills a biome registry of its own
 * when the class loads, each biome holding just its base temperature; holder looks a key up there
 * and throws when it is absent.
 */
public final class Biomes {
    public static final Registry<Biome> REGISTRY = new Registry<>(Registries.f_256952_);

    /** PLAINS */
    public static final ResourceKey<Biome> f_48202_ = register("plains", 0.8F);
    /** OCEAN */
    public static final ResourceKey<Biome> f_48174_ = register("ocean", 0.5F);
    /** DEEP_DARK */
    public static final ResourceKey<Biome> f_220594_ = register("deep_dark", 0.8F);
    /** LUSH_CAVES */
    public static final ResourceKey<Biome> f_151785_ = register("lush_caves", 0.5F);
    /** DRIPSTONE_CAVES */
    public static final ResourceKey<Biome> f_151784_ = register("dripstone_caves", 0.8F);
    public static final ResourceKey<Biome> FOREST = register("forest", 0.7F);
    public static final ResourceKey<Biome> BIRCH_FOREST = register("birch_forest", 0.6F);
    public static final ResourceKey<Biome> DARK_FOREST = register("dark_forest", 0.7F);
    public static final ResourceKey<Biome> TAIGA = register("taiga", 0.25F);
    public static final ResourceKey<Biome> SNOWY_TAIGA = register("snowy_taiga", -0.5F);
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains", 0.0F);
    public static final ResourceKey<Biome> MEADOW = register("meadow", 0.5F);
    public static final ResourceKey<Biome> DESERT = register("desert", 2.0F);
    public static final ResourceKey<Biome> SAVANNA = register("savanna", 2.0F);
    public static final ResourceKey<Biome> JUNGLE = register("jungle", 0.95F);
    public static final ResourceKey<Biome> SWAMP = register("swamp", 0.8F);
    public static final ResourceKey<Biome> RIVER = register("river", 0.5F);
    public static final ResourceKey<Biome> BEACH = register("beach", 0.8F);
    public static final ResourceKey<Biome> DEEP_OCEAN = register("deep_ocean", 0.5F);
    public static final ResourceKey<Biome> FROZEN_PEAKS = register("frozen_peaks", -0.7F);

    private Biomes() {}

    private static ResourceKey<Biome> register(String name, float temperature) {
        return REGISTRY.register(new ResourceLocation(name), new Biome(temperature)).key();
    }

    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        return REGISTRY.getDelegate(key.m_135782_()).orElseThrow();
    }
}
