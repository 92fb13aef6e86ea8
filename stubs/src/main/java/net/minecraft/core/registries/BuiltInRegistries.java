// Stand-in for Minecraft 1.20.1 (net.minecraft.core.registries.BuiltInRegistries): the built-in registries.
package net.minecraft.core.registries;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class BuiltInRegistries {
    /** STRUCTURE_TYPE */
    public static final Registry<StructureType<?>> f_256763_ = new Registry<>(ResourceKey.createRegistryKey(new ResourceLocation("worldgen/structure_type")));
    public static final Registry<Codec<? extends ChunkGenerator>> CHUNK_GENERATOR = new Registry<>(Registries.f_256783_);

    private BuiltInRegistries() {}

    /** The registry behind a registry key, for Forge's registration; null for one that isn't built in. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        // Only CHUNK_GENERATOR resolves; even f_256763_ gives null here.
        if (key.equals(Registries.f_256783_)) return (Registry<T>) CHUNK_GENERATOR;
        return null;
    }
}
