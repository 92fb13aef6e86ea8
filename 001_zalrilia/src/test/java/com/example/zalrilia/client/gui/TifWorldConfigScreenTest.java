/*
 * Drives the mod's config screen through its widgets the way a player would. open builds the
 * screen from the ConfigScreenFactory the mod registers, with an anonymous Mods screen as the one
 * to return to. The helpers find widgets by their visible text, then click them or type into them.
 * Each test checks the edits in ConfigManager.configData or in config/zalrilia.json under a fresh
 * temporary game folder. Typed values are checked only after a tab switch, Apply & Close or Done,
 * the points at which the tests expect them to be taken over.
 */
package com.example.zalrilia.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.zalrilia.ZalriLiaMod;
import com.example.zalrilia.config.ConfigManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config screen opened as the Mods list's Config button opens it, driven through its widgets. */
class TifWorldConfigScreenTest {
    /**
     * A new temporary folder per test, so no test sees a config file that another test saved.
     */
    @TempDir
    Path gameDir;
    final Minecraft mc = Minecraft.m_91087_();
    /**
     * Plays the Mods list the config screen is opened from; the first test asserts that Done comes
     * back to this very instance.
     */
    final Screen modList = new Screen(Component.m_237113_("Mods")) {};

    @BeforeEach
    void open() {
        // Game folder and side are set before ZalriLiaMod is constructed, because the factory read
        // next comes from what that construction registers.
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        new ZalriLiaMod();
        ConfigScreenFactory factory = ModLoadingContext.get().getExtension(ConfigScreenFactory.class);
        mc.m_91152_(factory.screenFunction().apply(mc, modList));
    }

    /** The n-th visible widget with that message (§ codes left out). */
    AbstractWidget widget(String message, int n) {
        // Keeps only children that are AbstractWidgets with the visibility flag set. It compares
        // each message with every § and the character after it removed, skips n matches and fails
        // the test if none remain. For example, n = 3 on "X" picks the fourth visible X button in
        // screen order.
        return mc.getScreen().m_6702_().stream().filter(c -> c instanceof AbstractWidget w && w.f_93624_
                && w.m_6035_().getString().replaceAll("§.", "").equals(message)).map(c -> (AbstractWidget) c)
                .skip(n).findFirst().orElseThrow(() -> new AssertionError("no widget " + message));
    }

    /** Clicks as the player does. */
    void clickAt(int x, int y) {
        // Passes the point with button index 0 to the screen's own click handling, so the screen
        // decides which widget is hit, as with a real click.
        mc.getScreen().m_6375_(x, y, 0);
    }

    void click(String message, int n) {
        AbstractWidget w = widget(message, n);
        // Aims one pixel right of and below the widget's position so the point lies inside it,
        // since clickAt goes through the screen's hit test.
        clickAt(w.m_252754_() + 1, w.m_252907_() + 1);
    }

    void click(String message) {
        click(message, 0);
    }

    /**
     * Only the first widget with that message is written to, so when several rows show the same
     * box label, the earliest row is the one set.
     */
    void set(String box, String value) {
        ((EditBox) widget(box, 0)).m_94144_(value);
    }

    @Test
    void editsThroughTheWidgetsAndDoneSavesThem() throws Exception {
        set("Heightmap Name", "Relief");
        set("Heightmap Path", "maps/relief.tif");
        click("+ Add New Map Layer");
        set("Map Name", "Geology");
        click("2. Color Mapping");
        // From the start the clicks step through White Map, Black Map, then the heightmap entry,
        // which the name typed above turns into Relief, as asserted below.
        for (int i = 0; i < 3; i++) clickAt(140, 75);    // the terrain builder's "Build from"
        set("SeaLevel", "70");
        set("Winter Y", "150");
        // The button shows ON before the click; the saved generateCaves of false shows that one
        // click turns it off.
        click("Cave Generator: ON");
        // Done writes config/zalrilia.json and returns to modList; both are checked next.
        click("Done");

        assertSame(modList, mc.getScreen());
        JsonObject json = JsonParser.parseString(Files.readString(gameDir.resolve("config/zalrilia.json"))).getAsJsonObject();
        assertEquals("Relief", json.get("heightmapName").getAsString());
        assertEquals("maps/relief.tif", json.get("heightmapPath").getAsString());
        assertEquals("Geology", json.getAsJsonArray("customMaps").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Relief", json.getAsJsonObject("terrainBuilder").get("buildFromMap").getAsString());
        assertEquals(70, json.getAsJsonObject("waterBuilder").get("seaLevel").getAsInt());
        assertEquals(150, json.getAsJsonObject("seasonBuilder").get("winterFreezeY").getAsInt());
        assertEquals(false, json.getAsJsonObject("undergroundBuilder").get("generateCaves").getAsBoolean());
    }

    @Test
    void mapCyclingIncludesCustomMapsAndDropsAVanishedMapToNothing() {
        click("+ Add New Map Layer");
        set("Map Name", "Geology");
        click("2. Color Mapping");
        // Each click moves one step. The first lands on White Map and the seventh wraps from
        // Geology back to White Map, so the custom map joins the list after the built-in entries.
        String[] cycle = {"White Map", "Black Map", "Heightmap TIFF", "Forest Layer TIFF", "Water/River TIFF", "Geology", "White Map"};
        for (String map : cycle) {
            clickAt(140, 75);                            // the terrain builder's "Build from"
            assertEquals(map, ConfigManager.configData.terrainBuilder.buildFromMap);
        }
        // Six clicks on the water builder's button walk the same list to its sixth entry, Geology.
        // The widget lookup after it fails the test if that label is not shown.
        for (int i = 0; i < 6; i++) clickAt(140, 100);  // the water builder's, to Geology
        widget("Build from: Geology", 0);

        click("1. Import Maps");
        click("X", 3);                                   // the Geology row's delete button
        click("2. Color Mapping");
        // Deleting Geology leaves the water builder pointing at a map that no longer exists, and
        // it comes back as Nothing. The terrain builder, already wrapped to White Map, keeps its
        // choice.
        assertEquals("Nothing", ConfigManager.configData.waterBuilder.buildFromMap);
        assertEquals("White Map", ConfigManager.configData.terrainBuilder.buildFromMap);
    }

    @Test
    void maxYIsCappedAndABadNumberKeepsTheOldValue() {
        click("2. Color Mapping");
        set("MaxY", "5000");
        click("1. Import Maps");
        assertEquals(4000, ConfigManager.configData.terrainBuilder.maxY);

        click("2. Color Mapping");
        assertEquals("4000", ((EditBox) widget("MaxY", 0)).m_94155_());
        set("MinY", "");
        click("1. Import Maps");
        assertEquals(-64, ConfigManager.configData.terrainBuilder.minY);

        click("2. Color Mapping");
        click("⚙ Configure Slope");
        set("Threshold", "abc");
        set("Y Factor", "0.05");
        // In the slope dialog the unreadable Threshold leaves baseSlopeThreshold at 4, while the
        // valid Y Factor from the same dialog is still applied.
        click("Apply & Close");
        assertEquals(4, ConfigManager.configData.terrainBuilder.baseSlopeThreshold);
        assertEquals(0.05, ConfigManager.configData.terrainBuilder.slopeThresholdYFactor);
    }

    @Test
    void biomeAndStructureRulesAreAddedEditedAndDeleted() {
        click("2. Color Mapping");
        click("⚙ Configure Matrix & Node Links");
        click("+ Add Node Entry");
        click("+ Add Node Entry");
        set("Biome ID", "minecraft:forest");
        click("Bit Link", 0);                            // switches the first rule to a HEX link
        set("#HEX", "#00FF00");
        // The second X belongs to the second, untouched rule, so the first rule, edited through
        // the first Biome ID and #HEX boxes, is the one that remains.
        click("X", 1);
        click("Apply & Close");
        assertEquals(1, ConfigManager.configData.biomeBuilder.rules.size());
        ConfigManager.BiomeRule rule = ConfigManager.configData.biomeBuilder.rules.get(0);
        assertEquals("COLOR", rule.ruleType);
        assertEquals("#00FF00", rule.hexColor);
        assertEquals("minecraft:forest", rule.targetBiome);

        click("⚙ Configure Hex & Structures");
        click("+ Add Structure");
        set("#HEX", "#FF0000");
        set("Structure ID", "minecraft:village_plains");
        click("Apply & Close");
        assertEquals("minecraft:village_plains", ConfigManager.configData.structureBuilder.rules.get(0).targetStructure);
        assertEquals("#FF0000", ConfigManager.configData.structureBuilder.rules.get(0).hexColor);
        // Reopening the dialog shows the saved structure rule, whose X is the first on screen;
        // Apply & Close then stores an empty list.
        click("⚙ Configure Hex & Structures");
        click("X", 0);
        click("Apply & Close");
        assertEquals(0, ConfigManager.configData.structureBuilder.rules.size());
    }
}
