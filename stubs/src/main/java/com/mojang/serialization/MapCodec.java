// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization): a small replacement that decodes Gson JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** Reads one named field of a JSON object with a codec. */
public class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;

    public MapCodec(String name, Codec<A> codec) {
        this.name = name;
        this.codec = codec;
    }

    public A decode(JsonObject object) {
        JsonElement value = object.get(name);
        if (value == null || value.isJsonNull()) {
            // A missing field throws here, where DataFixerUpper returns an error result instead.
            throw new IllegalArgumentException("Missing field '" + name + "'");
        }
        try {
            return codec.parse(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Field '" + name + "': " + e.getMessage(), e);
        }
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
