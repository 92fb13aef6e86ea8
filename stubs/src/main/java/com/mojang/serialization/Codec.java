// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization): a small replacement that decodes Gson JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** Decodes a value from JSON; bad or missing input gives an IllegalArgumentException with a readable message. */
@FunctionalInterface
public interface Codec<A> {
    Codec<String> STRING = input -> {
        if (input instanceof JsonPrimitive p && p.isString()) {
            return p.getAsString();
        }
        throw new IllegalArgumentException("Not a string: " + input);
    };

    Codec<Integer> INT = input -> {
        if (input instanceof JsonPrimitive p && p.isNumber()) {
            return p.getAsInt();
        }
        throw new IllegalArgumentException("Not a number: " + input);
    };

    A parse(JsonElement input);

    /** A codec that decodes any input to the given value. */
    static <A> Codec<A> unit(A value) {
        return input -> value;
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this);
    }
}
