package com.zalrilia.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A game folder with a hilly 256x256 heightmap (surface y about 130..170 around spawn), started as the server example. */
final class HillWorld {
    private HillWorld() {}

    /** The surface y the map gives at a world column (map values 0..384 onto y -64..320, so y = value - 64). */
    static int surface(int wx, int wz) {
        return (int) (214 + 20 * Math.sin((wx + 128) / 17.0) * Math.cos((wz + 128) / 23.0)) - 64;
    }

    /** Writes the maps and config/zalrilia.json (structure settings as a JSON object body) and starts the server. */
    static ServerExample start(Path dir, long seed, String structureBuilder, String... customMaps) throws IOException {
        TestMaps.write(dir.resolve("zalrilia/maps/heightmap.tif"), 256, 256, (x, z) -> surface(x - 128, z - 128) + 64);
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/zalrilia.json"), "{\"heightmapPath\": \"zalrilia/maps/heightmap.tif\","
                + "\"customMaps\": [" + String.join(",", customMaps) + "],"
                + "\"terrainBuilder\": {\"buildFromMap\": \"Heightmap TIFF\", \"mapMinHeight\": 0, \"mapMaxHeight\": 384},"
                + "\"waterBuilder\": {\"buildFromMap\": \"Nothing\"}, \"biomeBuilder\": {\"buildFromMap\": \"Nothing\"},"
                + "\"structureBuilder\": {" + structureBuilder + "}}");
        return ServerExample.start(dir, seed, 0);
    }
}
