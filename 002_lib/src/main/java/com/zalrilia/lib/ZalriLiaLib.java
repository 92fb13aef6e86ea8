package com.zalrilia.lib;

import java.io.File;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Support mod for ZalriLia providing the pure-Java GeoTIFF reader and the map directory.
 */
@Mod("tifworldgenlib")
public class ZalriLiaLib {
    public static final String MOD_ID = "tifworldgenlib";

    public ZalriLiaLib() {
        File gameDir = FMLPaths.GAMEDIR.get().toFile();
        bootstrapDirectories(gameDir);
        System.out.println("[WMAPGEN-LIB] ZalriLiaLib ready (pure Java GeoTIFF reader, no native libraries).");
    }

    private static void bootstrapDirectories(File gameDir) {
        // mkdirs also creates the parent "zalrilia" directory. Its result is ignored, so an
        // existing directory is left as it is.
        new File(gameDir, "zalrilia/maps").mkdirs();
    }

    /** Resolve a user-provided map path: absolute paths pass through, relative ones are game-dir relative. */
    public static String resolveMapPath(String path) {
        // Null and empty input come back unchanged instead of resolving to the game directory
        // itself.
        if (path == null || path.isEmpty()) return path;
        File f = new File(path);
        if (f.isAbsolute()) return path;
        return FMLPaths.GAMEDIR.get().resolve(path).toFile().getAbsolutePath();
    }
}
