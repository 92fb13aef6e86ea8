// Stand-in for Minecraft 1.20.1 (net.minecraft.core.Registry, with Forge's IForgeRegistry look-ups):
// maps ids to values both ways.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * A repeated id silently replaces the entry here and leaves the old value still mapped to it,
     * while vanilla's MappedRegistry throws on duplicates.
     */
    public synchronized Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, holder);
        byValue.put(value, id);
        return holder;
    }

    /** getKey(value) */
    public synchronized ResourceLocation m_7981_(T value) { return byValue.get(value); }

    public synchronized T getValue(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.value();
    }

    public synchronized Optional<Holder<T>> getDelegate(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public synchronized Iterable<Holder.Reference<T>> holders() { return byId.values(); }
}
