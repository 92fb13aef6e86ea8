// Stand-in for Mojang's brigadier (com.mojang.brigadier): a small working replacement, written from its callers.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's exception takes an exception type and message and keeps the input and cursor;
     * this one keeps only a message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
