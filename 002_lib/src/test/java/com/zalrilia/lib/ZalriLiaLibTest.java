/*
 * Sets a temporary game folder, constructs ZalriLiaLib and checks that it creates zalrilia/maps
 * there. It then checks that resolveMapPath returns an absolute path unchanged and resolves a
 * relative one against the absolute game folder, giving gameDir/zalrilia/maps/height.tif.
 */
package com.zalrilia.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraftforge.fml.loading.FMLPaths;

class ZalriLiaLibTest {
    @Test
    void makesMapFolderAndResolvesMapPathsAgainstGameFolder(@TempDir Path gameDir, @TempDir Path elsewhere) {
        FMLPaths.setGameDir(gameDir);
        new ZalriLiaLib();
        assertTrue(Files.isDirectory(gameDir.resolve("zalrilia/maps")));

        String absolute = elsewhere.resolve("height.tif").toAbsolutePath().toString();
        assertEquals(absolute, ZalriLiaLib.resolveMapPath(absolute));
        assertEquals(gameDir.toAbsolutePath().resolve("zalrilia/maps/height.tif").toString(),
                ZalriLiaLib.resolveMapPath("zalrilia/maps/height.tif"));
    }
}
