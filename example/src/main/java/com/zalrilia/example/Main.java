/*
 * Picks the client or server example from the first argument and hands it the absolute game folder
 * and standard input read as UTF-8; seed and day are optional and default to 0. Bad usage exits
 * with status 2, and a finished run exits with 0.
 */
package com.zalrilia.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * The host part: {@code server <gameDir> [seed] [day]} or {@code client <gameDir>}; commands or input come on
 * standard input.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !(args[0].equals("server") || args[0].equals("client"))) {
            System.err.println("usage: server <gameDir> [seed] [day] | client <gameDir>");
            System.exit(2);
        }
        Path gameDir = Path.of(args[1]).toAbsolutePath();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (args[0].equals("client")) {
            ClientExample.run(gameDir, in);
        } else {
            // A seed or day that is not a whole number throws NumberFormatException here.
            long seed = args.length > 2 ? Long.parseLong(args[2]) : 0L;
            long day = args.length > 3 ? Long.parseLong(args[3]) : 0L;
            ServerExample.run(gameDir, seed, day, in);
        }
        System.exit(0);
    }
}
