/*
 * Checks which structure starts survive the mod's filters, using a two-tone map and one shared
 * server set up once for the class. rule() replaces the rule list in the static config, and the
 * filters read that list. Starts are either generated by the server or planted by chunkWith. They
 * are then read back with kept, or by checking isValid on the chunk's start map.
 */
package com.zalrilia.example;

import static org.junit.jupiter.api.Assertions.*;

import com.example.zalrilia.config.ConfigManager;
import com.example.zalrilia.generators.StructureLayerGenerator;
import com.example.zalrilia.generators.UndergroundStructureLayerGenerator;
import com.example.zalrilia.layers.StructureLayer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Structure starts filtered after createStructures by a 64x64 structure map (world -32..31; black west of x 0, white east). */
class StructureFilterTest {
    /**
     * Built here as a Structure of its own, so BY_TYPE can offer a fortress next to the mineshaft
     * and stronghold constants.
     */
    static final Structure FORTRESS = new Structure("minecraft:fortress", StructureType.FORTRESS);
    /**
     * Keys are the type names used in the CSV rows; "jigsaw" plants a VILLAGE_PLAINS start.
     */
    static final Map<String, Structure> BY_TYPE = Map.of("jigsaw", Structure.VILLAGE_PLAINS,
            "mineshaft", Structure.MINESHAFT, "stronghold", Structure.STRONGHOLD, "fortress", FORTRESS);
    @TempDir static Path game;
    static ServerExample host;

    @BeforeAll
    static void start() throws Exception {
        // Pixel columns 0..31 are 0 and 32..63 are 255; with pixel 32 at world x 0, black covers x
        // -32..-1 and white covers x 0..31.
        TestMaps.write(game.resolve("zalrilia/maps/halves.tif"), 64, 64, (x, z) -> x < 32 ? 0 : 255);
        host = HillWorld.start(game, 12345L, "\"buildFromMap\": \"Halves\"",
                "{\"name\": \"Halves\", \"path\": \"zalrilia/maps/halves.tif\"}");
    }

    static void rule(String hex, String target) {
        List<ConfigManager.StructureRule> rules = new ArrayList<>();
        // A null colour leaves the rule list empty, which the first pass of the village test uses
        // as its no-rule baseline.
        if (hex != null) {
            ConfigManager.StructureRule r = new ConfigManager.StructureRule();
            r.hexColor = hex;
            r.targetStructure = target;
            rules.add(r);
        }
        ConfigManager.configData.structureBuilder.rules = rules;
    }

    static Set<String> kept(LevelChunk chunk) {
        Set<String> names = new TreeSet<>();
        // Only valid starts count; the TreeSet drops repeats and sorts the names.
        chunk.m_6633_().forEach((s, start) -> { if (start.isValid()) names.add(s.toString()); });
        return names;
    }

    static LevelChunk chunkWith(int chunkX, String... types) {
        LevelChunk chunk = new LevelChunk(host.level, new ChunkPos(chunkX, 0));
        // Each requested type gets a fresh StructureStart built from its Structure and the chunk's
        // m_7697_() value.
        for (String t : types) chunk.m_213792_(BY_TYPE.get(t), new StructureStart(BY_TYPE.get(t), chunk.m_7697_()));
        return chunk;
    }

    @Test
    void villagesFollowTheRuleColourAndUndergroundStructuresTheMapBounds() {
        int[] villages = new int[4]; // west without rule, west with rule, east with rule, outside the map with rule
        int undergroundInside = 0;
        for (String hex : new String[] { null, "#FFFFFF" }) {
            rule(hex, "minecraft:jigsaw");
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    // Chunks -2..1 span x or z -32..31, all on the map; chunk 2 starts at 32, just
                    // past its edge.
                    boolean inside = cx <= 1 && cz <= 1;
                    for (String name : kept(host.generate(cx, cz))) {
                        if (!name.equals("minecraft:village_plains")) {
                            assertTrue(inside, name + " kept outside the map in chunk " + cx + "," + cz);
                            undergroundInside++;
                        } else if (hex == null) {
                            if (cx < 0) villages[0]++;
                        } else {
                            // Index 3 is for chunks off the map, 1 for west (black) and 2 for east
                            // (white); for example, cx -1, cz 0 lands in 1.
                            villages[!inside ? 3 : cx < 0 ? 1 : 2]++;
                        }
                    }
                }
            }
        }
        // Without positive baseline counts, the zero asserts below could pass only because no
        // villages were generated.
        assertTrue(villages[0] > 0 && villages[2] > 0 && undergroundInside > 0);
        assertEquals(0, villages[1], "villages on black with the #FFFFFF rule");
        assertEquals(0, villages[3], "villages outside the map with the #FFFFFF rule");
    }

    /** One start of a type in chunk X (z 0), the given rule, through the generator's createStructures stage. */
    @ParameterizedTest
    @CsvSource({ "jigsaw, 0, #FFFFFF, minecraft:jigsaw, true", "jigsaw, -1, #FFFFFF, minecraft:jigsaw, false",
            "jigsaw, 0, #FFFFFF, minecraft:village_plains, false",
            "mineshaft, -1, #FFFFFF, minecraft:jigsaw, true", "stronghold, -1, #FFFFFF, minecraft:jigsaw, true",
            "fortress, -1, #FFFFFF, minecraft:jigsaw, true", "mineshaft, 2, #FFFFFF, minecraft:jigsaw, false",
            "stronghold, 2, #FFFFFF, minecraft:jigsaw, false", "fortress, 2, #FFFFFF, minecraft:jigsaw, false" })
    void createStructuresKeepsOrRemoves(String type, int chunkX, String hex, String target, boolean keep) {
        rule(hex, target);
        LevelChunk chunk = chunkWith(chunkX, type);
        // The rows show that a jigsaw start matches target minecraft:jigsaw and not its own
        // village_plains name. Underground kinds stay on black (chunk -1) but go off the map
        // (chunk 2).
        host.level.m_7726_().m_8481_().m_255037_(null, new ChunkGeneratorStructureState(host.level.m_7328_()),
                host.level.m_215010_(), chunk, null);
        assertEquals(keep, chunk.m_6633_().get(BY_TYPE.get(type)).isValid());
    }

    @Test
    void blackMapRemovesSurfaceStartsAndSparesUndergroundTypes() {
        LevelChunk chunk = chunkWith(0, "jigsaw", "mineshaft", "stronghold", "fortress");
        // A layer with an empty path and no rules removes the jigsaw start, while all three
        // underground kinds stay.
        new StructureLayerGenerator(new StructureLayer("Black Map", ""), List.of()).filterStructures(chunk);
        assertEquals(Set.of("minecraft:mineshaft", "minecraft:stronghold", "minecraft:fortress"), kept(chunk));
    }

    /** The underground filter on a layer that allows nothing: it leaves every start when the layer has no map path. */
    @ParameterizedTest
    @CsvSource({ "'', 3", "zalrilia/maps/halves.tif, 0" })
    void undergroundFilterNeedsAMapPath(String path, int left) {
        // Chunk 0 lies on the white half, yet with the map path set all three starts are removed.
        LevelChunk chunk = chunkWith(0, "mineshaft", "stronghold", "fortress");
        new UndergroundStructureLayerGenerator(new StructureLayer("Black Map", path)).filterUndergroundStructures(chunk);
        assertEquals(left, kept(chunk).size());
    }
}
