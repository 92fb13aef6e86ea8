// Stand-in for Minecraft 1.20.1 (net.minecraft.core.Holder): a registry entry with its key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** value() */
    T m_203334_();

    /** unwrapKey() */
    Optional<ResourceKey<T>> m_203543_();

    /** is(key) */
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().map(key::equals).orElse(false);
    }

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        /**
         * This stub prints only the key's location, while Minecraft's Reference prints a
         * Reference{key=value} form.
         */
        @Override public String toString() { return key.m_135782_().toString(); }
    }
}
