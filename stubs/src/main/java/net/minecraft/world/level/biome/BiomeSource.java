// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.BiomeSource): a source of biomes per quart position,
// decoded from {"type":"minecraft:multi_noise","preset":"minecraft:overworld"} or {"type":"minecraft:fixed","biome":…}.
package net.minecraft.world.level.biome;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource implements BiomeResolver {
    /** CODEC */
    public static final Codec<BiomeSource> f_47888_ = BiomeSource::decode;

    private volatile Set<Holder<Biome>> possibleBiomes;

    /** codec() */
    protected abstract Codec<? extends BiomeSource> m_5820_();

    /** collectPossibleBiomes() */
    protected abstract Stream<Holder<Biome>> m_274359_();

    /** possibleBiomes() */
    public Set<Holder<Biome>> m_207840_() {
        if (possibleBiomes == null) {
            possibleBiomes = m_274359_().collect(Collectors.toCollection(LinkedHashSet::new));
        }
        return possibleBiomes;
    }

    private static BiomeSource decode(JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("type")) {
            throw new IllegalArgumentException("Biome source needs a type: " + json);
        }
        JsonObject obj = json.getAsJsonObject();
        String type = obj.get("type").getAsString();
        switch (type) {
            case "minecraft:multi_noise":
                // Vanilla's multi_noise also takes the nether preset or an inline biome list; this
                // stub accepts only the overworld preset.
                if (!"minecraft:overworld".equals(obj.has("preset") ? obj.get("preset").getAsString() : null)) {
                    throw new IllegalArgumentException("Unknown multi_noise preset: " + obj.get("preset"));
                }
                return new MultiNoiseBiomeSource();
            case "minecraft:fixed":
                String biome = obj.has("biome") ? obj.get("biome").getAsString() : "";
                Holder<Biome> holder = Biomes.REGISTRY.getDelegate(ResourceLocation.m_135820_(biome))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown biome: " + biome));
                return new FixedBiomeSource(holder);
            default:
                throw new IllegalArgumentException("Unknown biome source type: " + type);
        }
    }

    /** The overworld preset: every overworld biome; at the surface, one biome per 128-block cell chosen by a hash. */
    static class MultiNoiseBiomeSource extends BiomeSource {
        private static final String[] SURFACE = { "plains", "forest", "birch_forest", "dark_forest", "taiga", "snowy_taiga",
                "snowy_plains", "meadow", "desert", "savanna", "jungle", "swamp" };

        @Override
        protected Codec<? extends BiomeSource> m_5820_() { return f_47888_; }

        @Override
        protected Stream<Holder<Biome>> m_274359_() {
            Stream.Builder<Holder<Biome>> all = Stream.builder();
            Biomes.REGISTRY.holders().forEach(all::add);
            return all.build();
        }

        @Override
        public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
            // Vanilla picks biomes by climate noise; here quartY and the sampler are ignored, and
            // floorDiv by 32 makes 128-block cells, so quarts 0 to 31 share a cell and -1 falls in
            // cell -1.
            long h = Math.floorDiv(quartX, 32) * 341873128712L + Math.floorDiv(quartZ, 32) * 132897987541L;
            h ^= h >>> 17;
            h *= 0x9E3779B97F4A7C15L;
            h ^= h >>> 29;
            String name = SURFACE[(int) Math.floorMod(h, (long) SURFACE.length)];
            return Biomes.REGISTRY.getDelegate(new ResourceLocation(name)).orElseThrow();
        }
    }

    static class FixedBiomeSource extends BiomeSource {
        private final Holder<Biome> biome;

        FixedBiomeSource(Holder<Biome> biome) {
            this.biome = biome;
        }

        @Override
        protected Codec<? extends BiomeSource> m_5820_() { return f_47888_; }

        @Override
        protected Stream<Holder<Biome>> m_274359_() { return Stream.of(biome); }

        @Override
        public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) { return biome; }
    }
}
