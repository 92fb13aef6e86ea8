/*
 * Edits the shared ConfigManager.configData through three tabs: map layer rows, builder settings
 * with biome, structure and slope popups, and a placeholder tab. m_7856_ recreates every widget
 * from configData, so each button that changes the layout first calls syncCurrentUiToConfig to
 * copy typed text back, then edits configData, then calls m_7856_ again. m_88315_ moves the
 * widgets each frame by the scroll offsets and sets their f_93624_ flags by whether they lie
 * inside the panel band. File and preset dialogs run on a CompletableFuture worker and return
 * their results through Minecraft.m_91087_().execute. Done syncs, calls ConfigManager.save and
 * then m_7379_.
 */
package com.example.zalrilia.client.gui;

import com.example.zalrilia.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeWin32;
import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.SharedLibrary;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class TifWorldConfigScreen extends Screen {

    /**
     * Screen handed to f_96541_.m_91152_ by m_7379_, so closing returns to whatever screen opened
     * this one.
     */
    private final Screen lastScreen;
    /**
     * Selects which widget groups m_7856_ builds and which branch syncCurrentUiToConfig reads: 0
     * is map layers, 1 is builders and 2 is the placeholder. switchTab is the only method here
     * that changes it.
     */
    private int activeTab = 0;
    /**
     * Pixel offset for the main panel. m_6050_ changes it freely, and m_88315_ clamps it to
     * 0..maxScroll before using it, so it can briefly go negative or too large between a wheel
     * event and the next frame.
     */
    private double scrollAmount = 0;
    /**
     * Shared by the biome and structure popups. It is reset to 0 when either of them opens and is
     * clamped in m_88315_ against the row count of whichever popup is drawn.
     */
    private double popupScrollAmount = 0;
    /**
     * The three popup flags are only set by buttons that exist in the main tab-1 view, where all
     * three are false. Each popup's close and back buttons clear its own flag, and switchTab
     * clears all three, so the code keeps at most one of them true.
     */
    private boolean isBiomePopupActive = false;
    private boolean isStructurePopupActive = false;
    private boolean isSlopePopupActive = false;

    /**
     * These references are replaced on every m_7856_ pass. m_88315_ compares children to them by
     * identity to keep them out of the clipped drawing loops and to draw them separately.
     */
    private Button tab1Btn, tab2Btn, tab3Btn, doneButton, addButton, backButton, savePresetBtn, loadPresetBtn;
    private Button slopeCloseBtn, slopeBackBtn;
    private Button caveToggleBtn;

    /**
     * Each map row's widgets are null while its show flag in configData is false. Methods check
     * the name box for null and then assume the path box and buttons exist with it.
     */
    private EditBox heightNameBox, heightMapBox;
    Button heightBrowseBtn, heightDeleteBtn;
    private EditBox forestNameBox, forestMapBox;
    Button forestBrowseBtn, forestDeleteBtn;
    private EditBox waterNameBox, waterMapBox;
    Button waterBrowseBtn, waterDeleteBtn;
    private EditBox slopeBaseThresholdBox, slopeYFactorBox, slopeBlockBox, slopeUnderBlockBox;

    /**
     * Index-aligned with configData.customMaps. It is rebuilt from that list on each m_7856_ pass,
     * and syncCurrentUiToConfig writes it back in the same order.
     */
    private final List<CustomRowComponents> uiCustomRows = new ArrayList<>();

    private Button terrainMapBtn, terrainSlopeBtn;
    private EditBox terrainMinYBox, terrainMaxYBox;
    private Button waterMapBtn;
    private EditBox waterSeaLevelBox;
    private Button biomeMapBtn, biomeConfigureBtn;
    private Button structureMapBtn, structConfigureBtn;

    /**
     * Text inputs for the underground builder and the season freeze heights. They are parsed back
     * only when the matching builder in configData is non-null.
     */
    private EditBox undergroundAvgSurfaceYBox, summerFreezeYBox, winterFreezeYBox, springAutumnFreezeYBox;

    /**
     * One widget row of the biome popup. The rule type decides which third-column box is built:
     * forestValueBox for "MATRIX" rules, hexBox otherwise. The other one stays null.
     */
    private static class PopupInnerRow {
        Button typeBtn;
        EditBox minYBox, maxYBox, forestValueBox, hexBox, biomeBox;
        Button deleteButton;
    }
    /**
     * Index-aligned with biomeBuilder.rules. It is cleared and refilled on each m_7856_ pass, and
     * syncCurrentUiToConfig pairs the two lists by position.
     */
    private final List<PopupInnerRow> uiPopupRows = new ArrayList<>();
    private Button popupAddBtn, popupCloseBtn;

    /**
     * One row of the structure popup: a hex colour box and a structure id box, both written
     * straight into the StructureRule at the same index.
     */
    private static class StructPopupRow {
        EditBox hexBox, structBox;
        Button deleteButton;
    }
    /**
     * Index-aligned with structureBuilder.rules, the same way uiPopupRows is aligned with the
     * biome rules.
     */
    private final List<StructPopupRow> uiStructPopupRows = new ArrayList<>();
    private Button structPopupAddBtn, structPopupCloseBtn, structBackButton;

    /**
     * Widgets for one custom map layer row on tab 0. The browse button fills pathBox, and the
     * delete button removes the entry at the row's captured index.
     */
    private static class CustomRowComponents {
        EditBox nameBox, pathBox;
        Button browseButton, deleteButton;
    }

    /**
     * ConfigManager.init runs here, before m_7856_ first reads ConfigManager.configData.
     */
    public TifWorldConfigScreen(Screen lastScreen) {
        super(Component.m_237113_("Zalrilia Generation Config Center"));
        this.lastScreen = lastScreen;
        ConfigManager.init();
    }

    /**
     * Builds the choices that the "Build from" buttons cycle through. "White Map" and "Black Map"
     * are always first, so the list never has fewer than two entries. For each built-in map, text
     * typed in its name box wins when the box exists. If the box is null, the stored name in
     * configData is used instead. Empty names are skipped. "Nothing" is never in the list.
     */
    private List<String> getCurrentlyAvailableMapNames() {
        List<String> names = new ArrayList<>();
        names.add("White Map");
        names.add("Black Map");

        // The name box can be non-null while tab 1 is showing, because m_7856_ builds the tab-0
        // rows on every pass even when it does not register them. That lets names typed on tab 0
        // appear in the cycling list.
        if (ConfigManager.configData.showHeightmap && heightNameBox != null && !heightNameBox.m_94155_().isEmpty()) {
            names.add(heightNameBox.m_94155_());
        } else if (ConfigManager.configData.showHeightmap && heightNameBox == null && !ConfigManager.configData.heightmapName.isEmpty()) {
            names.add(ConfigManager.configData.heightmapName);
        }

        if (ConfigManager.configData.showForestmap && forestNameBox != null && !forestNameBox.m_94155_().isEmpty()) {
            names.add(forestNameBox.m_94155_());
        } else if (ConfigManager.configData.showForestmap && forestNameBox == null && !ConfigManager.configData.forestmapName.isEmpty()) {
            names.add(ConfigManager.configData.forestmapName);
        }

        if (ConfigManager.configData.showWatermap && waterNameBox != null && !waterNameBox.m_94155_().isEmpty()) {
            names.add(waterNameBox.m_94155_());
        } else if (ConfigManager.configData.showWatermap && waterNameBox == null && !ConfigManager.configData.watermapName.isEmpty()) {
            names.add(ConfigManager.configData.watermapName);
        }

        // When there are no custom rows, the stored customMaps are used instead. While m_7856_ is
        // running both sources hold the same names, because the rows are rebuilt before this
        // method is called.
        if (!uiCustomRows.isEmpty()) {
            for (CustomRowComponents row : uiCustomRows) {
                if (row.nameBox != null && !row.nameBox.m_94155_().isEmpty()) {
                    names.add(row.nameBox.m_94155_());
                }
            }
        } else {
            for (ConfigManager.CustomMap cm : ConfigManager.configData.customMaps) {
                if (cm.name != null && !cm.name.isEmpty()) {
                    names.add(cm.name);
                }
            }
        }
        return names;
    }

    @Override
    protected void m_7856_() {
        // Shared layout for every map row. Example with screen width 427: boxWidth = 427 - 140 -
        // 50 - 20 - 25 = 192, browseX = 337, deleteX = 392, so the delete button ends at 412, 15
        // pixels from the right edge.
        int rowY = 70;
        int nameX = 15;
        int nameWidth = 115;
        int boxX = 140;
        int browseWidth = 50;
        int deleteWidth = 20;
        int boxWidth = this.f_96543_ - boxX - browseWidth - deleteWidth - 25;
        int browseX = boxX + boxWidth + 5;
        int deleteX = browseX + browseWidth + 5;

        // A map row is built only while its show flag is set. The else branch nulls the widgets,
        // so the null checks in getCurrentlyAvailableMapNames, syncCurrentUiToConfig and m_88315_
        // skip the hidden map.
        if (ConfigManager.configData.showHeightmap) {
            heightNameBox = new EditBox(this.f_96547_, nameX, rowY, nameWidth, 20, Component.m_237113_("Heightmap Name"));
            heightNameBox.m_94144_(ConfigManager.configData.heightmapName);
            heightMapBox = new EditBox(this.f_96547_, boxX, rowY, boxWidth, 20, Component.m_237113_("Heightmap Path"));
            heightMapBox.m_94199_(512);
            heightMapBox.m_94144_(ConfigManager.configData.heightmapPath);
            heightBrowseBtn = Button.m_253074_(Component.m_237113_("Browse..."), b -> openFilePicker(heightMapBox)).m_252987_(browseX, rowY, browseWidth, 20).m_253136_();
            // Syncing first keeps edits made in the other rows, because the rebuild recreates
            // every box from configData. Deleting hides the map and clears its path, but its
            // stored name stays.
            heightDeleteBtn = Button.m_253074_(Component.m_237113_("§cX"), b -> {
                syncCurrentUiToConfig();
                ConfigManager.configData.showHeightmap = false;
                ConfigManager.configData.heightmapPath = "";
                this.m_7856_();
            }).m_252987_(deleteX, rowY, deleteWidth, 20).m_253136_();
            // Each row that is present moves the next row down 25 pixels. Hidden maps leave no
            // gap, and the custom rows start right after the last visible built-in map.
            rowY += 25;
        } else {
            heightNameBox = null; heightMapBox = null;
        }

        if (ConfigManager.configData.showForestmap) {
            forestNameBox = new EditBox(this.f_96547_, nameX, rowY, nameWidth, 20, Component.m_237113_("Forestmap Name"));
            forestNameBox.m_94144_(ConfigManager.configData.forestmapName);
            forestMapBox = new EditBox(this.f_96547_, boxX, rowY, boxWidth, 20, Component.m_237113_("Forestmap Path"));
            forestMapBox.m_94199_(512);
            forestMapBox.m_94144_(ConfigManager.configData.forestmapPath);
            forestBrowseBtn = Button.m_253074_(Component.m_237113_("Browse..."), b -> openFilePicker(forestMapBox)).m_252987_(browseX, rowY, browseWidth, 20).m_253136_();
            forestDeleteBtn = Button.m_253074_(Component.m_237113_("§cX"), b -> {
                syncCurrentUiToConfig();
                ConfigManager.configData.showForestmap = false;
                ConfigManager.configData.forestmapPath = "";
                this.m_7856_();
            }).m_252987_(deleteX, rowY, deleteWidth, 20).m_253136_();
            rowY += 25;
        } else {
            forestNameBox = null; forestMapBox = null;
        }

        if (ConfigManager.configData.showWatermap) {
            waterNameBox = new EditBox(this.f_96547_, nameX, rowY, nameWidth, 20, Component.m_237113_("Watermap Name"));
            waterNameBox.m_94144_(ConfigManager.configData.watermapName);
            waterMapBox = new EditBox(this.f_96547_, boxX, rowY, boxWidth, 20, Component.m_237113_("Watermap Path"));
            waterMapBox.m_94199_(512);
            waterMapBox.m_94144_(ConfigManager.configData.watermapPath);
            waterBrowseBtn = Button.m_253074_(Component.m_237113_("Browse..."), b -> openFilePicker(waterMapBox)).m_252987_(browseX, rowY, browseWidth, 20).m_253136_();
            waterDeleteBtn = Button.m_253074_(Component.m_237113_("§cX"), b -> {
                syncCurrentUiToConfig();
                ConfigManager.configData.showWatermap = false;
                ConfigManager.configData.watermapPath = "";
                this.m_7856_();
            }).m_252987_(deleteX, rowY, deleteWidth, 20).m_253136_();
            rowY += 25;
        } else {
            waterNameBox = null; waterMapBox = null;
        }

        // The row's index is captured so its delete button removes the matching customMaps entry.
        // This holds because syncCurrentUiToConfig rebuilds customMaps from uiCustomRows in the
        // same order just before the removal.
        uiCustomRows.clear();
        for (int i = 0; i < ConfigManager.configData.customMaps.size(); i++) {
            int index = i;
            ConfigManager.CustomMap mapData = ConfigManager.configData.customMaps.get(i);
            CustomRowComponents row = new CustomRowComponents();
            row.nameBox = new EditBox(this.f_96547_, nameX, rowY, nameWidth, 20, Component.m_237113_("Map Name"));
            row.nameBox.m_94144_(mapData.name);
            row.pathBox = new EditBox(this.f_96547_, boxX, rowY, boxWidth, 20, Component.m_237113_("Map Path"));
            row.pathBox.m_94199_(512);
            row.pathBox.m_94144_(mapData.path);
            row.browseButton = Button.m_253074_(Component.m_237113_("Browse..."), b -> openFilePicker(row.pathBox)).m_252987_(browseX, rowY, browseWidth, 20).m_253136_();
            row.deleteButton = Button.m_253074_(Component.m_237113_("§cX"), b -> {
                syncCurrentUiToConfig();
                ConfigManager.configData.customMaps.remove(index);
                this.m_7856_();
            }).m_252987_(deleteX, rowY, deleteWidth, 20).m_253136_();
            uiCustomRows.add(row);
            rowY += 25;
        }

        // Builders that point at a map name no longer on the list fall back to "Nothing". For
        // example, deleting or renaming a layer named "Hills" resets a terrain builder that was
        // built from "Hills". structureBuilder may be null, so it is checked first.
        List<String> availableMaps = getCurrentlyAvailableMapNames();
        if (!availableMaps.contains(ConfigManager.configData.terrainBuilder.buildFromMap)) ConfigManager.configData.terrainBuilder.buildFromMap = "Nothing";
        if (!availableMaps.contains(ConfigManager.configData.waterBuilder.buildFromMap)) ConfigManager.configData.waterBuilder.buildFromMap = "Nothing";
        if (!availableMaps.contains(ConfigManager.configData.biomeBuilder.buildFromMap)) ConfigManager.configData.biomeBuilder.buildFromMap = "Nothing";
        if (ConfigManager.configData.structureBuilder != null && !availableMaps.contains(ConfigManager.configData.structureBuilder.buildFromMap)) ConfigManager.configData.structureBuilder.buildFromMap = "Nothing";

        // m_169413_ is called before any widget in this pass goes through m_142416_.
        this.m_169413_();
        // Popup row lists are emptied here and refilled only if their popup is active in this
        // pass, so stale rows are never paired with rules by syncCurrentUiToConfig.
        this.uiPopupRows.clear();
        this.uiStructPopupRows.clear();

        int buttonWidth = 120;
        // Centres the three 120-wide tab buttons with 5-pixel gaps, a total span of 370. With
        // width 427, startX = (427 - 370) / 2 = 28, which puts the buttons at 28, 153 and 278.
        int startX = (this.f_96543_ - (buttonWidth * 3 + 10)) / 2;
        int tabY = 20;

        tab1Btn = this.m_142416_(Button.m_253074_(Component.m_237113_("1. Import Maps"), b -> switchTab(0)).m_252987_(startX, tabY, buttonWidth, 20).m_253136_());
        tab2Btn = this.m_142416_(Button.m_253074_(Component.m_237113_("2. Color Mapping"), b -> switchTab(1)).m_252987_(startX + buttonWidth + 5, tabY, buttonWidth, 20).m_253136_());
        tab3Btn = this.m_142416_(Button.m_253074_(Component.m_237113_("3. Custom Studio"), b -> switchTab(2)).m_252987_(startX + (buttonWidth * 2) + 10, tabY, buttonWidth, 20).m_253136_());

        // Tab-0 widgets were built above whatever tab is active, but only here are they registered
        // through m_142416_, which is the list that the drawing loop in m_88315_ walks over.
        if (activeTab == 0) {
            if (heightNameBox != null) { this.m_142416_(heightNameBox); this.m_142416_(heightMapBox); this.m_142416_(heightBrowseBtn); this.m_142416_(heightDeleteBtn); }
            if (forestNameBox != null) { this.m_142416_(forestNameBox); this.m_142416_(forestMapBox); this.m_142416_(forestBrowseBtn); this.m_142416_(forestDeleteBtn); }
            if (waterNameBox != null) { this.m_142416_(waterNameBox); this.m_142416_(waterMapBox); this.m_142416_(waterBrowseBtn); this.m_142416_(waterDeleteBtn); }
            for (CustomRowComponents row : uiCustomRows) {
                this.m_142416_(row.nameBox); this.m_142416_(row.pathBox); this.m_142416_(row.browseButton); this.m_142416_(row.deleteButton);
            }
            // Adds a layer with the name "Custom Layer" and an empty path. Its y position is set
            // again every frame by m_88315_ from the scroll offset.
            addButton = this.m_142416_(Button.m_253074_(Component.m_237113_("+ Add New Map Layer"), b -> { syncCurrentUiToConfig(); ConfigManager.configData.customMaps.add(new ConfigManager.CustomMap("Custom Layer", "")); this.m_7856_(); }).m_252987_(this.f_96543_ / 2 - 75, rowY, 150, 20).m_253136_());
        }

        // The main tab-1 controls are built only when no popup is open, so an open popup's widgets
        // are the only tab-1 children besides the tab and Done buttons.
        if (activeTab == 1 && !isBiomePopupActive && !isStructurePopupActive && !isSlopePopupActive) {
            terrainMapBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Build from: " + ConfigManager.configData.terrainBuilder.buildFromMap), b -> {
                List<String> currentMaps = getCurrentlyAvailableMapNames();
                // Cycles to the next map in order and updates only the label, without a rebuild.
                // Example: with ["White Map", "Black Map", "Heights"], "Black Map" at index 1 goes
                // to 2, "Heights". "Heights" goes to (2 + 1) % 3 = 0, "White Map". "Nothing" has
                // indexOf -1, so it goes to 0. The list holds at least two entries, so the modulo
                // never divides by zero.
                int nIdx = (currentMaps.indexOf(ConfigManager.configData.terrainBuilder.buildFromMap) + 1) % currentMaps.size();
                ConfigManager.configData.terrainBuilder.buildFromMap = currentMaps.get(nIdx);
                b.m_93666_(Component.m_237113_("Build from: " + ConfigManager.configData.terrainBuilder.buildFromMap));
            }).m_252987_(130, 70, 190, 20).m_253136_());

            // MinY and MaxY are not parsed here. syncCurrentUiToConfig reads them when a tab
            // switch, popup opening or Done button triggers a sync.
            terrainMinYBox = this.m_142416_(new EditBox(this.f_96547_, 325, 70, 35, 20, Component.m_237113_("MinY")));
            terrainMinYBox.m_94144_(String.valueOf(ConfigManager.configData.terrainBuilder.minY));
            terrainMaxYBox = this.m_142416_(new EditBox(this.f_96547_, 365, 70, 35, 20, Component.m_237113_("MaxY")));
            terrainMaxYBox.m_94144_(String.valueOf(ConfigManager.configData.terrainBuilder.maxY));

            // The values typed in this view are synced before the popup opens, because the rebuild
            // for the popup no longer builds these boxes.
            terrainSlopeBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("⚙ Configure Slope"), b -> {
                syncCurrentUiToConfig();
                isSlopePopupActive = true;
                this.m_7856_();
            }).m_252987_(405, 70, 110, 20).m_253136_());

            waterMapBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Build from: " + ConfigManager.configData.waterBuilder.buildFromMap), b -> {
                List<String> currentMaps = getCurrentlyAvailableMapNames();
                int nIdx = (currentMaps.indexOf(ConfigManager.configData.waterBuilder.buildFromMap) + 1) % currentMaps.size();
                ConfigManager.configData.waterBuilder.buildFromMap = currentMaps.get(nIdx);
                b.m_93666_(Component.m_237113_("Build from: " + ConfigManager.configData.waterBuilder.buildFromMap));
            }).m_252987_(130, 95, 190, 20).m_253136_());

            waterSeaLevelBox = this.m_142416_(new EditBox(this.f_96547_, 385, 95, 50, 20, Component.m_237113_("SeaLevel")));
            waterSeaLevelBox.m_94144_(String.valueOf(ConfigManager.configData.waterBuilder.seaLevel));

            biomeMapBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Build from: " + ConfigManager.configData.biomeBuilder.buildFromMap), b -> {
                List<String> currentMaps = getCurrentlyAvailableMapNames();
                int nIdx = (currentMaps.indexOf(ConfigManager.configData.biomeBuilder.buildFromMap) + 1) % currentMaps.size();
                ConfigManager.configData.biomeBuilder.buildFromMap = currentMaps.get(nIdx);
                b.m_93666_(Component.m_237113_("Build from: " + ConfigManager.configData.biomeBuilder.buildFromMap));
            }).m_252987_(130, 120, 190, 20).m_253136_());

            biomeConfigureBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("⚙ Configure Matrix & Node Links"), b -> { syncCurrentUiToConfig(); isBiomePopupActive = true; popupScrollAmount = 0; this.m_7856_(); }).m_252987_(325, 120, this.f_96543_ - 325 - 15, 20).m_253136_());

            // When structureBuilder is null, the label shows "Nothing" and clicking only changes
            // the label text, because there is no builder to store the choice in.
            String structMap = ConfigManager.configData.structureBuilder != null ? ConfigManager.configData.structureBuilder.buildFromMap : "Nothing";
            structureMapBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Build from: " + structMap), b -> {
                List<String> currentMaps = getCurrentlyAvailableMapNames();
                String current = ConfigManager.configData.structureBuilder != null ? ConfigManager.configData.structureBuilder.buildFromMap : "Nothing";
                int nIdx = (currentMaps.indexOf(current) + 1) % currentMaps.size();
                String nextMap = currentMaps.get(nIdx);
                if (ConfigManager.configData.structureBuilder != null) ConfigManager.configData.structureBuilder.buildFromMap = nextMap;
                b.m_93666_(Component.m_237113_("Build from: " + nextMap));
            }).m_252987_(130, 145, 190, 20).m_253136_());

            structConfigureBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("⚙ Configure Hex & Structures"), b -> { syncCurrentUiToConfig(); isStructurePopupActive = true; popupScrollAmount = 0; this.m_7856_(); }).m_252987_(325, 145, this.f_96543_ - 325 - 15, 20).m_253136_());

            // "1000" is shown when undergroundBuilder is null. syncCurrentUiToConfig writes this
            // box back only for a non-null builder, so in that case the text is never stored.
            undergroundAvgSurfaceYBox = this.m_142416_(new EditBox(this.f_96547_, 230, 170, 50, 20, Component.m_237113_("Avg Surface Y")));
            if (ConfigManager.configData.undergroundBuilder != null) undergroundAvgSurfaceYBox.m_94144_(String.valueOf(ConfigManager.configData.undergroundBuilder.averageSurfaceY));
            else undergroundAvgSurfaceYBox.m_94144_("1000");

            summerFreezeYBox = this.m_142416_(new EditBox(this.f_96547_, 210, 220, 45, 20, Component.m_237113_("Summer Y")));
            winterFreezeYBox = this.m_142416_(new EditBox(this.f_96547_, 360, 220, 45, 20, Component.m_237113_("Winter Y")));
            springAutumnFreezeYBox = this.m_142416_(new EditBox(this.f_96547_, 550, 220, 45, 20, Component.m_237113_("Spring/Autumn Y")));
            // The fallback texts work the same way: without a seasonBuilder they are only shown
            // and never written back.
            if (ConfigManager.configData.seasonBuilder != null) {
                summerFreezeYBox.m_94144_(String.valueOf(ConfigManager.configData.seasonBuilder.summerFreezeY));
                winterFreezeYBox.m_94144_(String.valueOf(ConfigManager.configData.seasonBuilder.winterFreezeY));
                springAutumnFreezeYBox.m_94144_(String.valueOf(ConfigManager.configData.seasonBuilder.springAutumnFreezeY));
            } else {
                summerFreezeYBox.m_94144_("3000"); winterFreezeYBox.m_94144_("200"); springAutumnFreezeYBox.m_94144_("1300");
            }

            // Toggles the stored flag in place and relabels the button. When undergroundBuilder is
            // null the click does nothing and the label stays "OFF".
            boolean cavesEnabled = ConfigManager.configData.undergroundBuilder != null && ConfigManager.configData.undergroundBuilder.generateCaves;
            caveToggleBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Cave Generator: " + (cavesEnabled ? "§aON" : "§cOFF")), b -> {
                if (ConfigManager.configData.undergroundBuilder != null) {
                    ConfigManager.configData.undergroundBuilder.generateCaves = !ConfigManager.configData.undergroundBuilder.generateCaves;
                    b.m_93666_(Component.m_237113_("Cave Generator: " + (ConfigManager.configData.undergroundBuilder.generateCaves ? "§aON" : "§cOFF")));
                }
            }).m_252987_(130, 245, 190, 20).m_253136_());
        }

        // The biome popup reuses tab-1 coordinates: preset buttons at y 48 and rule rows from y
        // 88, 25 pixels apart. m_88315_ then shifts the rows by popupScrollAmount.
        if (isBiomePopupActive && activeTab == 1) {
            savePresetBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("💾 Create / Save Preset"), b -> { syncCurrentUiToConfig(); exportPresetDialog(false); }).m_252987_(15, 48, 140, 20).m_253136_());
            loadPresetBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("📂 Load Preset File"), b -> { importPresetDialog(false); }).m_252987_(160, 48, 120, 20).m_253136_());

            int pY = 88;
            for (int i = 0; i < ConfigManager.configData.biomeBuilder.rules.size(); i++) {
                int idx = i;
                ConfigManager.BiomeRule rule = ConfigManager.configData.biomeBuilder.rules.get(idx);
                PopupInnerRow row = new PopupInnerRow();
                // The sync runs before the flip, while ruleType still matches the box that was
                // built, so the typed bit or hex value is kept. The rebuild then replaces the
                // third-column box to suit the new type.
                row.typeBtn = this.m_142416_(Button.m_253074_(Component.m_237113_(rule.ruleType.equals("MATRIX") ? "Bit Link" : "HEX Link"), b -> { syncCurrentUiToConfig(); rule.ruleType = rule.ruleType.equals("MATRIX") ? "COLOR" : "MATRIX"; this.m_7856_(); }).m_252987_(15, pY, 65, 20).m_253136_());
                row.minYBox = this.m_142416_(new EditBox(this.f_96547_, 85, pY, 35, 20, Component.m_237113_("MinY"))); row.minYBox.m_94144_(String.valueOf(rule.minY));
                row.maxYBox = this.m_142416_(new EditBox(this.f_96547_, 125, pY, 35, 20, Component.m_237113_("MaxY"))); row.maxYBox.m_94144_(String.valueOf(rule.maxY));
                if (rule.ruleType.equals("MATRIX")) { row.forestValueBox = this.m_142416_(new EditBox(this.f_96547_, 165, pY, 60, 20, Component.m_237113_("Bit"))); row.forestValueBox.m_94144_(String.valueOf(rule.forestValue)); }
                else { row.hexBox = this.m_142416_(new EditBox(this.f_96547_, 165, pY, 60, 20, Component.m_237113_("#HEX"))); row.hexBox.m_94144_(rule.hexColor); row.hexBox.m_94199_(7); }
                row.biomeBox = this.m_142416_(new EditBox(this.f_96547_, 235, pY, this.f_96543_ - 275, 20, Component.m_237113_("Biome ID"))); if (row.biomeBox != null) row.biomeBox.m_94144_(rule.targetBiome);
                // idx stays valid because the sync before it only writes into existing rules and
                // does not reorder them.
                row.deleteButton = this.m_142416_(Button.m_253074_(Component.m_237113_("§cX"), b -> { syncCurrentUiToConfig(); ConfigManager.configData.biomeBuilder.rules.remove(idx); this.m_7856_(); }).m_252987_(this.f_96543_ - 35, pY, 20, 20).m_253136_());
                uiPopupRows.add(row);
                pY += 25;
            }
            // The new rule starts with whatever defaults BiomeRule's constructor gives. It appears
            // as an extra row after the rebuild.
            popupAddBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("+ Add Node Entry"), b -> { syncCurrentUiToConfig(); ConfigManager.configData.biomeBuilder.rules.add(new ConfigManager.BiomeRule()); this.m_7856_(); }).m_252987_(this.f_96543_ / 2 - 110, pY, 100, 20).m_253136_());
            // Apply syncs before closing. Cancel only clears the flag, so text typed since the
            // last sync is dropped. Changes that earlier add, delete, type or import actions
            // already wrote into configData are not undone.
            popupCloseBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("§aApply & Close"), b -> { syncCurrentUiToConfig(); isBiomePopupActive = false; this.m_7856_(); }).m_252987_(this.f_96543_ / 2, pY, 100, 20).m_253136_());
            backButton = this.m_142416_(Button.m_253074_(Component.m_237113_("← Cancel / Back"), b -> { isBiomePopupActive = false; this.m_7856_(); }).m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 30, 200, 20).m_253136_());
        }

        if (isSlopePopupActive && activeTab == 1) {
            // Unlike the other popups, the slope rows are not scrolled. They sit at fixed y
            // positions that match the labels drawn in m_88315_.
            int pY = 88; int labelX = 15; int slopeBoxX = 150; int slopeBoxWidth = this.f_96543_ - slopeBoxX - 35;
            slopeBaseThresholdBox = this.m_142416_(new EditBox(this.f_96547_, slopeBoxX, pY, 100, 20, Component.m_237113_("Threshold"))); slopeBaseThresholdBox.m_94144_(String.valueOf(ConfigManager.configData.terrainBuilder.baseSlopeThreshold)); pY += 25;
            slopeYFactorBox = this.m_142416_(new EditBox(this.f_96547_, slopeBoxX, pY, 100, 20, Component.m_237113_("Y Factor"))); slopeYFactorBox.m_94144_(String.valueOf(ConfigManager.configData.terrainBuilder.slopeThresholdYFactor)); pY += 25;
            slopeBlockBox = this.m_142416_(new EditBox(this.f_96547_, slopeBoxX, pY, slopeBoxWidth, 20, Component.m_237113_("Block ID"))); slopeBlockBox.m_94144_(ConfigManager.configData.terrainBuilder.slopeBlock); slopeBlockBox.m_94199_(64); pY += 25;
            slopeUnderBlockBox = this.m_142416_(new EditBox(this.f_96547_, slopeBoxX, pY, slopeBoxWidth, 20, Component.m_237113_("Under Block ID"))); slopeUnderBlockBox.m_94144_(ConfigManager.configData.terrainBuilder.slopeUnderBlock); slopeUnderBlockBox.m_94199_(64); pY += 30;
            slopeCloseBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("§aApply & Close"), b -> {
                // A number that fails to parse leaves the stored value unchanged, while the two
                // block ids are copied as typed, empty text included.
                try { ConfigManager.configData.terrainBuilder.baseSlopeThreshold = Integer.parseInt(slopeBaseThresholdBox.m_94155_()); } catch(Exception e){}
                try { ConfigManager.configData.terrainBuilder.slopeThresholdYFactor = Double.parseDouble(slopeYFactorBox.m_94155_()); } catch(Exception e){}
                ConfigManager.configData.terrainBuilder.slopeBlock = slopeBlockBox.m_94155_(); ConfigManager.configData.terrainBuilder.slopeUnderBlock = slopeUnderBlockBox.m_94155_();
                isSlopePopupActive = false; this.m_7856_();
            }).m_252987_(this.f_96543_ / 2, pY, 100, 20).m_253136_());
            slopeBackBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("← Cancel / Back"), b -> { isSlopePopupActive = false; this.m_7856_(); }).m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 30, 200, 20).m_253136_());
        }

        // Done is registered in every pass. When a popup is open it is hidden below, and the popup
        // draws its own back button at the same spot.
        doneButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> { syncCurrentUiToConfig(); ConfigManager.save(); this.m_7379_(); }).m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 30, 200, 20).m_253136_());

        // Same layout as the biome popup, but each row has only a hex box and a structure id box.
        // structureBuilder is dereferenced here without a null check.
        if (isStructurePopupActive && activeTab == 1) {
            savePresetBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("💾 Create / Save Preset"), b -> { syncCurrentUiToConfig(); exportPresetDialog(true); }).m_252987_(15, 48, 140, 20).m_253136_());
            loadPresetBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("📂 Load Preset File"), b -> { importPresetDialog(true); }).m_252987_(160, 48, 120, 20).m_253136_());

            int pY = 88;
            for (int i = 0; i < ConfigManager.configData.structureBuilder.rules.size(); i++) {
                int idx = i;
                ConfigManager.StructureRule rule = ConfigManager.configData.structureBuilder.rules.get(idx);
                StructPopupRow row = new StructPopupRow();
                row.hexBox = this.m_142416_(new EditBox(this.f_96547_, 15, pY, 60, 20, Component.m_237113_("#HEX"))); row.hexBox.m_94144_(rule.hexColor); row.hexBox.m_94199_(7);
                row.structBox = this.m_142416_(new EditBox(this.f_96547_, 85, pY, this.f_96543_ - 125, 20, Component.m_237113_("Structure ID"))); if (row.structBox != null) row.structBox.m_94144_(rule.targetStructure);
                row.deleteButton = this.m_142416_(Button.m_253074_(Component.m_237113_("§cX"), b -> { syncCurrentUiToConfig(); ConfigManager.configData.structureBuilder.rules.remove(idx); this.m_7856_(); }).m_252987_(this.f_96543_ - 35, pY, 20, 20).m_253136_());
                uiStructPopupRows.add(row);
                pY += 25;
            }
            structPopupAddBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("+ Add Structure"), b -> { syncCurrentUiToConfig(); ConfigManager.configData.structureBuilder.rules.add(new ConfigManager.StructureRule()); this.m_7856_(); }).m_252987_(this.f_96543_ / 2 - 110, pY, 100, 20).m_253136_());
            structPopupCloseBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("§aApply & Close"), b -> { syncCurrentUiToConfig(); isStructurePopupActive = false; this.m_7856_(); }).m_252987_(this.f_96543_ / 2, pY, 100, 20).m_253136_());
            structBackButton = this.m_142416_(Button.m_253074_(Component.m_237113_("← Cancel / Back"), b -> { isStructurePopupActive = false; this.m_7856_(); }).m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 30, 200, 20).m_253136_());
        }

        // Hides the tab and Done buttons while a popup is open, so the popup's own controls are
        // the only way out.
        if (isBiomePopupActive || isStructurePopupActive || isSlopePopupActive) {
            this.tab1Btn.f_93624_ = false; this.tab2Btn.f_93624_ = false; this.tab3Btn.f_93624_ = false; this.doneButton.f_93624_ = false;
        }
    }

    /**
     * The sync must run before activeTab changes, because syncCurrentUiToConfig chooses what to
     * read by activeTab. Without it, edits typed on the tab being left would be lost in the
     * rebuild. All popups close and the main scroll resets to the top.
     */
    private void switchTab(int tabIndex) {
        syncCurrentUiToConfig();
        activeTab = tabIndex;
        scrollAmount = 0;
        isBiomePopupActive = false;
        isStructurePopupActive = false;
        isSlopePopupActive = false;
        this.m_7856_();
    }

    /**
     * Copies widget text into configData for whichever view is showing. Each number is parsed on
     * its own, so one bad field leaves only that stored value unchanged and the rest still update.
     */
    private void syncCurrentUiToConfig() {
        if (activeTab == 0) {
            if (ConfigManager.configData.showHeightmap && heightNameBox != null) {
                ConfigManager.configData.heightmapName = heightNameBox.m_94155_();
                ConfigManager.configData.heightmapPath = heightMapBox.m_94155_();
            }
            if (ConfigManager.configData.showForestmap && forestNameBox != null) {
                ConfigManager.configData.forestmapName = forestNameBox.m_94155_();
                ConfigManager.configData.forestmapPath = forestMapBox.m_94155_();
            }
            if (ConfigManager.configData.showWatermap && waterNameBox != null) {
                ConfigManager.configData.watermapName = waterNameBox.m_94155_();
                ConfigManager.configData.watermapPath = waterMapBox.m_94155_();
            }

            // The custom map list is replaced as a whole by one built from the rows, so its order
            // and length always match uiCustomRows after a tab-0 sync.
            List<ConfigManager.CustomMap> updatedList = new ArrayList<>();
            for (CustomRowComponents row : uiCustomRows) {
                updatedList.add(new ConfigManager.CustomMap(row.nameBox.m_94155_(), row.pathBox.m_94155_()));
            }
            ConfigManager.configData.customMaps = updatedList;
        }

        // terrainMinYBox is null until the main tab-1 view has been built once, so this branch
        // does nothing before then.
        if (activeTab == 1 && !isBiomePopupActive && !isStructurePopupActive && terrainMinYBox != null) {
            try { ConfigManager.configData.terrainBuilder.minY = Integer.parseInt(terrainMinYBox.m_94155_()); } catch (NumberFormatException e) {}
            try {
                int parsedMaxY = Integer.parseInt(terrainMaxYBox.m_94155_());
                // MaxY is capped at 4000 and the box is rewritten to match. For example, 5000 is
                // stored and shown as 4000. Smaller values, including negative ones, are kept as
                // typed.
                ConfigManager.configData.terrainBuilder.maxY = Math.min(4000, parsedMaxY);
                terrainMaxYBox.m_94144_(String.valueOf(ConfigManager.configData.terrainBuilder.maxY));
            } catch (NumberFormatException e) {}

            try { ConfigManager.configData.waterBuilder.seaLevel = Integer.parseInt(waterSeaLevelBox.m_94155_()); } catch (NumberFormatException e) {}
            if (ConfigManager.configData.undergroundBuilder != null && undergroundAvgSurfaceYBox != null) {
                try { ConfigManager.configData.undergroundBuilder.averageSurfaceY = Integer.parseInt(undergroundAvgSurfaceYBox.m_94155_()); } catch (NumberFormatException e) {}
            }
            if (ConfigManager.configData.seasonBuilder != null && summerFreezeYBox != null && winterFreezeYBox != null) {
                try { ConfigManager.configData.seasonBuilder.summerFreezeY = Integer.parseInt(summerFreezeYBox.m_94155_()); } catch (NumberFormatException e) {}
                try { ConfigManager.configData.seasonBuilder.winterFreezeY = Integer.parseInt(winterFreezeYBox.m_94155_()); } catch (NumberFormatException e) {}
                try { ConfigManager.configData.seasonBuilder.springAutumnFreezeY = Integer.parseInt(springAutumnFreezeYBox.m_94155_()); } catch (NumberFormatException e) {}
            }
        }

        if (isBiomePopupActive && !uiPopupRows.isEmpty()) {
            // Only the overlapping part of the two lists is written. For example, with 3 rows
            // shown and 5 rules, rules 0 to 2 are updated and rules 3 and 4 keep their values.
            int maxSafeLimit = Math.min(uiPopupRows.size(), ConfigManager.configData.biomeBuilder.rules.size());
            for (int i = 0; i < maxSafeLimit; i++) {
                PopupInnerRow uiRow = uiPopupRows.get(i);
                ConfigManager.BiomeRule rule = ConfigManager.configData.biomeBuilder.rules.get(i);
                try { if (uiRow.minYBox != null) rule.minY = Integer.parseInt(uiRow.minYBox.m_94155_()); } catch (NumberFormatException e) {}
                try { if (uiRow.maxYBox != null) rule.maxY = Integer.parseInt(uiRow.maxYBox.m_94155_()); } catch (NumberFormatException e) {}
                // The stored ruleType decides which box is read. The box that does not match the
                // type is null in that row, so reading the other box would find nothing.
                if (rule.ruleType.equals("MATRIX")) {
                    try { if (uiRow.forestValueBox != null) rule.forestValue = Integer.parseInt(uiRow.forestValueBox.m_94155_()); } catch (NumberFormatException e) {}
                } else { if (uiRow.hexBox != null) rule.hexColor = uiRow.hexBox.m_94155_(); }
                if (uiRow.biomeBox != null) rule.targetBiome = uiRow.biomeBox.m_94155_();
            }
        }

        if (isStructurePopupActive && !uiStructPopupRows.isEmpty()) {
            int maxSafeLimit = Math.min(uiStructPopupRows.size(), ConfigManager.configData.structureBuilder.rules.size());
            for (int i = 0; i < maxSafeLimit; i++) {
                StructPopupRow uiRow = uiStructPopupRows.get(i);
                ConfigManager.StructureRule rule = ConfigManager.configData.structureBuilder.rules.get(i);
                if (uiRow.hexBox != null) rule.hexColor = uiRow.hexBox.m_94155_();
                if (uiRow.structBox != null) rule.targetStructure = uiRow.structBox.m_94155_();
            }
        }

        // The same parsing as the slope popup's Apply button, so a tab switch while the popup is
        // open still keeps its values.
        if (isSlopePopupActive) {
            try { ConfigManager.configData.terrainBuilder.baseSlopeThreshold = Integer.parseInt(slopeBaseThresholdBox.m_94155_()); } catch(Exception e){}
            try { ConfigManager.configData.terrainBuilder.slopeThresholdYFactor = Double.parseDouble(slopeYFactorBox.m_94155_()); } catch(Exception e){}
            if (slopeBlockBox != null) ConfigManager.configData.terrainBuilder.slopeBlock = slopeBlockBox.m_94155_();
            if (slopeUnderBlockBox != null) ConfigManager.configData.terrainBuilder.slopeUnderBlock = slopeUnderBlockBox.m_94155_();
        }
    }

    /**
     * The window handle and OS check are taken on the calling thread before the dialog starts on a
     * CompletableFuture worker. The dialog suggests a file in the user's home folder. A null
     * result means the dialog was cancelled and nothing is written.
     */
    private void exportPresetDialog(boolean isStructure) {
        long windowHandle = Minecraft.m_91087_().m_91268_().m_85439_();
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        CompletableFuture.runAsync(() -> {
            try {
                String result = TinyFileDialogs.tinyfd_saveFileDialog("Create / Export Custom Preset", System.getProperty("user.home") + File.separator + (isStructure ? "my_structure_preset.json" : "my_biome_preset.json"), null, "JSON Presets (*.json)");
                if (result != null) {
                    File file = new File(result);
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    // The rules list is read from configData on the worker thread and written as
                    // pretty-printed JSON. Files.writeString uses UTF-8 and replaces an existing
                    // file.
                    String json = isStructure ? gson.toJson(ConfigManager.configData.structureBuilder.rules) : gson.toJson(ConfigManager.configData.biomeBuilder.rules);
                    Files.writeString(file.toPath(), json);
                }
                // Focus is restored on the client thread after the dialog closes, whether it was
                // confirmed or cancelled. If writing the file throws, this step is skipped and
                // only the stack trace is printed.
                Minecraft.m_91087_().execute(() -> {
                    // The window is focused through GLFW before and after the Windows-only native
                    // calls. Any failure while loading user32 or calling into it is ignored, so
                    // the GLFW restore and focus still run.
                    GLFW.glfwFocusWindow(windowHandle);
                    if (isWindows) {
                        // Bring the game window back to the foreground via user32 (9 = SW_RESTORE)
                        try {
                            long hwnd = GLFWNativeWin32.glfwGetWin32Window(windowHandle);
                            SharedLibrary user32 = Library.loadNative("org.lwjgl", "user32");
                            long showWindowAddr = user32.getFunctionAddress("ShowWindow");
                            long setForegroundWindowAddr = user32.getFunctionAddress("SetForegroundWindow");
                            JNI.callPI(hwnd, 9, showWindowAddr); JNI.callPI(hwnd, setForegroundWindowAddr); user32.free();
                        } catch (Exception e) {}
                    }
                    GLFW.glfwRestoreWindow(windowHandle); GLFW.glfwFocusWindow(windowHandle);
                });
            } catch (Exception e) { e.printStackTrace(); }
        });
    }

    /**
     * Works like exportPresetDialog, but the "*.json" filter string is allocated on a MemoryStack.
     * That memory is valid only inside the try-with-resources block, which is why the dialog call
     * stays inside it.
     */
    private void importPresetDialog(boolean isStructure) {
        long windowHandle = Minecraft.m_91087_().m_91268_().m_85439_();
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        CompletableFuture.runAsync(() -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1); filters.put(stack.UTF8("*.json")); filters.flip();
                String result = TinyFileDialogs.tinyfd_openFileDialog("Select Custom Preset File", System.getProperty("user.home") + File.separator, filters, "JSON Presets (*.json)", false);
                boolean rulesLoaded = false;
                if (result != null) {
                    File file = new File(result);
                    // Gson deserializes the file into an ArrayList of the chosen rule type through
                    // a TypeToken. Malformed JSON throws, which skips both the rule swap and the
                    // focus restore and prints the stack trace.
                    String json = Files.readString(file.toPath());
                    Gson gson = new Gson();
                    if (isStructure) {
                        Type listType = new TypeToken<ArrayList<ConfigManager.StructureRule>>(){}.getType();
                        ArrayList<ConfigManager.StructureRule> loadedRules = gson.fromJson(json, listType);
                        // The swap is queued onto the client thread rather than done on the
                        // worker, and it is queued ahead of the refresh task below. The imported
                        // list replaces the current rules without a sync, so unsynced popup edits
                        // are discarded.
                        if (loadedRules != null) { Minecraft.m_91087_().execute(() -> ConfigManager.configData.structureBuilder.rules = loadedRules); rulesLoaded = true; }
                    } else {
                        Type listType = new TypeToken<ArrayList<ConfigManager.BiomeRule>>(){}.getType();
                        ArrayList<ConfigManager.BiomeRule> loadedRules = gson.fromJson(json, listType);
                        // When fromJson returns null, which Gson does for an empty file,
                        // rulesLoaded stays false and the current rules are kept.
                        if (loadedRules != null) { Minecraft.m_91087_().execute(() -> ConfigManager.configData.biomeBuilder.rules = loadedRules); rulesLoaded = true; }
                    }
                }
                // Copied into a final local because the lambda below can only capture effectively
                // final variables, and rulesLoaded is reassigned above.
                boolean shouldRefreshUi = rulesLoaded;
                Minecraft.m_91087_().execute(() -> {
                    // The rebuild recreates the popup rows from the newly imported rules, so
                    // uiPopupRows and uiStructPopupRows line up with them again.
                    if (shouldRefreshUi) this.m_7856_();
                    GLFW.glfwFocusWindow(windowHandle);
                    if (isWindows) {
                        // Bring the game window back to the foreground via user32 (9 = SW_RESTORE)
                        try {
                            long hwnd = GLFWNativeWin32.glfwGetWin32Window(windowHandle);
                            SharedLibrary user32 = Library.loadNative("org.lwjgl", "user32");
                            long showWindowAddr = user32.getFunctionAddress("ShowWindow");
                            long setForegroundWindowAddr = user32.getFunctionAddress("SetForegroundWindow");
                            JNI.callPI(hwnd, 9, showWindowAddr); JNI.callPI(hwnd, setForegroundWindowAddr); user32.free();
                        } catch (Exception e) {}
                    }
                    GLFW.glfwRestoreWindow(windowHandle); GLFW.glfwFocusWindow(windowHandle);
                });
            } catch (Exception e) { e.printStackTrace(); }
        });
    }

    /**
     * Each wheel step moves 18 pixels. A positive amount lowers the offset, which scrolls the
     * content back toward the top. Only the offset of the view that is showing changes. Clamping
     * happens in m_88315_, and the method always returns true.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (isBiomePopupActive || isStructurePopupActive || isSlopePopupActive) {
            popupScrollAmount -= amount * 18;
        } else {
            scrollAmount -= amount * 18;
        }
        return true;
    }

    /**
     * The open popup is drawn first and returns early, checked in the order slope, structure,
     * biome. The main panel, the tab content and the tab buttons are drawn only when no popup is
     * open.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280039_(guiGraphics);
        int panelTop = 48;
        int panelBottom = this.f_96544_ - 35;

        if (isSlopePopupActive) {
            // A translucent black overlay over the whole screen, then an opaque dark panel inset
            // 10 pixels, with its bottom 35 pixels above the screen edge.
            guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);
            guiGraphics.m_280509_(10, 30, this.f_96543_ - 10, this.f_96544_ - 35, 0xFF222222);

            guiGraphics.m_280137_(this.f_96547_, "§eSlope Configuration", this.f_96543_ / 2, 35, 0xFFFFFF);

            // These label y positions sit 5 pixels below the slope boxes built in m_7856_ at 88,
            // 113, 138 and 163.
            guiGraphics.m_280488_(this.f_96547_, "§7Base Threshold (1-10):", 15, 93, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "§7Height Factor (0.0 - 1.0):", 15, 118, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "§7Slope Block ID:", 15, 143, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "§7Under Block ID:", 15, 168, 0xAAAAAA);

            if (slopeBaseThresholdBox != null) slopeBaseThresholdBox.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            if (slopeYFactorBox != null) slopeYFactorBox.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            if (slopeBlockBox != null) slopeBlockBox.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            if (slopeUnderBlockBox != null) slopeUnderBlockBox.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            if (slopeCloseBtn != null) slopeCloseBtn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            if (slopeBackBtn != null) {
                // The back button is pinned to 30 pixels above the bottom on every frame.
                slopeBackBtn.m_253211_(this.f_96544_ - 30);
                slopeBackBtn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            }
            return;
        }

        if (isStructurePopupActive) {
            guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);
            guiGraphics.m_280509_(10, 30, this.f_96543_ - 10, this.f_96544_ - 35, 0xFF222222);
            guiGraphics.m_280488_(this.f_96547_, "§7#HEX", 15, 75, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "§7Target Structure ID", 85, 75, 0xAAAAAA);
            if (savePresetBtn != null) savePresetBtn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            if (loadPresetBtn != null) loadPresetBtn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            // The scroll limit is the content bottom (row start, rows and a 55-pixel allowance for
            // the add and close buttons) minus the visible height, plus 15. Example with height
            // 240, so panelBottom is 205, and 5 rows: 88 + 125 + 55 = 268, 268 - 170 + 15 = 113,
            // so the offset is kept between 0 and 113.
            int maxPScroll = Math.max(0, (88 + uiStructPopupRows.size() * 25 + 55) - (panelBottom - 35) + 15);
            popupScrollAmount = Math.max(0, Math.min(popupScrollAmount, maxPScroll));

            int currentY = 88 - (int)popupScrollAmount;
            for (StructPopupRow row : uiStructPopupRows) {
                row.hexBox.m_253211_(currentY); row.structBox.m_253211_(currentY); row.deleteButton.m_253211_(currentY);
                // A row counts as visible only while its top lies between 86 and panelBottom - 25.
                // With height 240 that band is 86 to 180, so rows scrolled above the header or
                // below the panel get their f_93624_ flags cleared.
                boolean v = currentY >= 86 && currentY <= panelBottom - 25;
                row.hexBox.f_93624_ = v; row.structBox.f_93624_ = v; row.deleteButton.f_93624_ = v;
                currentY += 25;
            }
            if (structPopupAddBtn != null) { structPopupAddBtn.m_253211_(currentY); structPopupAddBtn.f_93624_ = (currentY >= 86 && currentY <= panelBottom - 25); }
            if (structPopupCloseBtn != null) { structPopupCloseBtn.m_253211_(currentY); structPopupCloseBtn.f_93624_ = (currentY >= 86 && currentY <= panelBottom - 25); }

            // Children are drawn between m_280588_ with the panel rectangle and m_280618_. The
            // loop skips the tab, Done, back and preset buttons, which are drawn separately or
            // stay hidden.
            guiGraphics.m_280588_(12, 86, this.f_96543_ - 12, panelBottom - 25);
            for (GuiEventListener child : this.m_6702_()) {
                if (child instanceof Renderable r && r != tab1Btn && r != tab2Btn && r != tab3Btn && r != doneButton && r != structBackButton && r != savePresetBtn && r != loadPresetBtn) r.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            }
            guiGraphics.m_280618_();
            // The header is drawn after the rows, so it sits over anything placed near the top. It
            // reads buildFromMap from structureBuilder without a null check.
            guiGraphics.m_280137_(this.f_96547_, "§eStructure Configuration: §b" + ConfigManager.configData.structureBuilder.buildFromMap, this.f_96543_ / 2, 35, 0xFFFFFF);
            if (structBackButton != null) { structBackButton.m_253211_(this.f_96544_ - 30); structBackButton.m_88315_(guiGraphics, mouseX, mouseY, partialTick); }
            return;
        }

        if (isBiomePopupActive) {
            guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);
            guiGraphics.m_280509_(10, 30, this.f_96543_ - 10, this.f_96544_ - 35, 0xFF222222);
            guiGraphics.m_280488_(this.f_96547_, "§7Mode", 15, 75, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "§7Y Range", 85, 75, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "§7Bit / #HEX", 165, 75, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "§7Target Biome ID", 235, 75, 0xAAAAAA);
            if (savePresetBtn != null) savePresetBtn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            if (loadPresetBtn != null) loadPresetBtn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            // The same scroll limit as the structure popup, counted over the biome rows.
            int maxPScroll = Math.max(0, (88 + uiPopupRows.size() * 25 + 55) - (panelBottom - 35) + 15);
            popupScrollAmount = Math.max(0, Math.min(popupScrollAmount, maxPScroll));

            int currentY = 88 - (int)popupScrollAmount;
            for (PopupInnerRow row : uiPopupRows) {
                row.typeBtn.m_253211_(currentY); row.biomeBox.m_253211_(currentY); row.deleteButton.m_253211_(currentY);
                boolean v = currentY >= 86 && currentY <= panelBottom - 25;
                row.typeBtn.f_93624_ = v; row.biomeBox.f_93624_ = v; row.deleteButton.f_93624_ = v;
                // The Y range and value boxes can be null depending on the rule type, so they are
                // moved and flagged one by one, while the always-present type, biome and delete
                // widgets are handled together above.
                if (row.minYBox != null) { row.minYBox.m_253211_(currentY); row.minYBox.f_93624_ = v; }
                if (row.maxYBox != null) { row.maxYBox.m_253211_(currentY); row.maxYBox.f_93624_ = v; }
                if (row.forestValueBox != null) { row.forestValueBox.m_253211_(currentY); row.forestValueBox.f_93624_ = v; }
                if (row.hexBox != null) { row.hexBox.m_253211_(currentY); row.hexBox.f_93624_ = v; }
                currentY += 25;
            }
            if (popupAddBtn != null) { popupAddBtn.m_253211_(currentY); popupAddBtn.f_93624_ = (currentY >= 86 && currentY <= panelBottom - 25); }
            if (popupCloseBtn != null) { popupCloseBtn.m_253211_(currentY); popupCloseBtn.f_93624_ = (currentY >= 86 && currentY <= panelBottom - 25); }

            guiGraphics.m_280588_(12, 86, this.f_96543_ - 12, panelBottom - 25);
            for (GuiEventListener child : this.m_6702_()) {
                // The loop skips backButton rather than structBackButton, since only the biome
                // popup's back button is drawn separately in this branch.
                if (child instanceof Renderable r && r != tab1Btn && r != tab2Btn && r != tab3Btn && r != doneButton && r != backButton && r != savePresetBtn && r != loadPresetBtn) r.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            }
            guiGraphics.m_280618_();
            guiGraphics.m_280137_(this.f_96547_, "§eNode Configuration: §b" + ConfigManager.configData.biomeBuilder.buildFromMap, this.f_96543_ / 2, 35, 0xFFFFFF);
            if (backButton != null) { backButton.m_253211_(this.f_96544_ - 30); backButton.m_88315_(guiGraphics, mouseX, mouseY, partialTick); }
            return;
        }

        // Main panel background from y 48 down to 35 pixels above the bottom edge.
        guiGraphics.m_280509_(0, panelTop, this.f_96543_, panelBottom, 0x99000000);
        // Tab 0 counts the three built-in rows even when some are hidden, so its scroll limit can
        // allow slightly more than the content needs. Tab 1 uses a fixed count of 3. Example with
        // height 240 and 2 custom rows: (70 + 125 + 55) - 157 + 15 = 108.
        int rowCount = (activeTab == 0 ? uiCustomRows.size() + 3 : 3);
        int maxScroll = Math.max(0, (70 + rowCount * 25 + 55) - (panelBottom - panelTop) + 15);
        scrollAmount = Math.max(0, Math.min(scrollAmount, maxScroll));

        // Only the tab-0 rows and add button follow this offset. The tab-1 widgets keep the fixed
        // positions they were given in m_7856_.
        int currentY = 70 - (int)scrollAmount;
        if (activeTab == 0) {
            if (heightNameBox != null) { updateMapRow(heightNameBox, heightMapBox, heightBrowseBtn, heightDeleteBtn, currentY, panelTop, panelBottom); currentY += 25; }
            if (forestNameBox != null) { updateMapRow(forestNameBox, forestMapBox, forestBrowseBtn, forestDeleteBtn, currentY, panelTop, panelBottom); currentY += 25; }
            if (waterNameBox != null) { updateMapRow(waterNameBox, waterMapBox, waterBrowseBtn, waterDeleteBtn, currentY, panelTop, panelBottom); currentY += 25; }
            for (CustomRowComponents row : uiCustomRows) { updateMapRow(row.nameBox, row.pathBox, row.browseButton, row.deleteButton, currentY, panelTop, panelBottom); currentY += 25; }
            // The add button uses the same visibility band as the map rows.
            if (addButton != null) { addButton.m_253211_(currentY); addButton.f_93624_ = (currentY >= panelTop - 5 && currentY <= panelBottom - 20); }
        }

        // The tab-1 labels are placed to match the fixed widget coordinates from m_7856_. For
        // example, the terrain row sits at y 70 and its label at y 76, and the freeze boxes sit at
        // y 220 with labels at y 225.
        if (activeTab == 1) {
            guiGraphics.m_280488_(this.f_96547_, "🛠 TIF BUILDERS", 15, 56, 0x66AAFF);
            guiGraphics.m_280488_(this.f_96547_, "🏔 Terrain Builder:", 15, 76, 0xFFFFFF);
            guiGraphics.m_280488_(this.f_96547_, "§7Min Y", 325, 58, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "§7Max Y", 365, 58, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "§7Slope", 405, 58, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "🌊 Water Builder:", 15, 101, 0xFFFFFF);
            guiGraphics.m_280488_(this.f_96547_, "Sea Level:", 325, 101, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "🌳 Biome Builder:", 15, 126, 0xFFFFFF);
            guiGraphics.m_280488_(this.f_96547_, "🏘 Structure Builder:", 15, 151, 0xFFFFFF);
            guiGraphics.m_280488_(this.f_96547_, "🕳 Underground Builder:", 15, 175, 0xFFFFFF);
            guiGraphics.m_280488_(this.f_96547_, "Avg Surface Y:", 140, 175, 0xAAAAAA);

            int dividerY = 200;
            guiGraphics.m_280509_(15, dividerY, this.f_96543_ - 15, dividerY + 1, 0x55FFFFFF);

            guiGraphics.m_280488_(this.f_96547_, "⚙ SYSTEM MANAGERS", 15, dividerY + 6, 0x66AAFF);
            guiGraphics.m_280488_(this.f_96547_, "❄ Season Manager:", 15, 225, 0xFFFFFF);
            guiGraphics.m_280488_(this.f_96547_, "🕳 Cave Generator:", 15, 250, 0xFFFFFF);
            guiGraphics.m_280488_(this.f_96547_, "Summer Freeze Y:", 115, 225, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "Winter Freeze Y:", 270, 225, 0xAAAAAA);
            guiGraphics.m_280488_(this.f_96547_, "Spring/Autumn Freeze Y:", 420, 225, 0xAAAAAA);
        }

        // Children are drawn between m_280588_ and m_280618_, using a band 2 pixels inside the
        // panel. The tab and Done buttons are left out here and drawn after m_280618_.
        guiGraphics.m_280588_(0, panelTop + 2, this.f_96543_, panelBottom - 2);
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof Renderable r && r != tab1Btn && r != tab2Btn && r != tab3Btn && r != doneButton) r.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }
        guiGraphics.m_280618_();

        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 5, 0xFFFFFF);
        tab1Btn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        tab2Btn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        tab3Btn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        doneButton.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // Tab text is drawn last so it lies over the panel. Tab 1 draws nothing here because its
        // labels were drawn above.
        renderTabContent(guiGraphics);
    }

    /**
     * Moves one map row to y and sets its f_93624_ flags by the band from top - 5 to bottom - 20.
     * Example with top 48: a row at y 43 is still visible, while one scrolled to y 40 is hidden.
     */
    private void updateMapRow(EditBox name, EditBox path, Button browse, Button delete, int y, int top, int bottom) {
        name.m_253211_(y); path.m_253211_(y); browse.m_253211_(y); if (delete != null) delete.m_253211_(y);
        boolean v = y >= top - 5 && y <= bottom - 20;
        name.f_93624_ = v; path.f_93624_ = v; browse.f_93624_ = v; if (delete != null) delete.f_93624_ = v;
    }

    private void renderTabContent(GuiGraphics guiGraphics) {
        int centerX = this.f_96543_ / 2; int centerY = this.f_96544_ / 2;
        if (activeTab == 0) guiGraphics.m_280137_(this.f_96547_, "§7TIFF Source Configuration (Scroll with Mouse Wheel)", centerX, 52, 0xAAAAAA);
        else if (activeTab == 2) {
            guiGraphics.m_280137_(this.f_96547_, "§7Custom Object & Tree Factory", centerX, 52, 0xAAAAAA);
            guiGraphics.m_280137_(this.f_96547_, "§e⏳ Coming Soon...", centerX, centerY - 15, 0xFFFF55);
            guiGraphics.m_280137_(this.f_96547_, "§7This feature is currently under development.", centerX, centerY + 5, 0xAAAAAA);
        }
    }

    /**
     * Opens a .tif picker on a CompletableFuture worker starting in the user's home folder. The
     * chosen path is written into targetBox on the client thread. A cancelled dialog leaves the
     * box unchanged, and window focus is restored either way.
     */
    private void openFilePicker(EditBox targetBox) {
        long windowHandle = Minecraft.m_91087_().m_91268_().m_85439_();
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        CompletableFuture.runAsync(() -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1); filters.put(stack.UTF8("*.tif")); filters.flip();
                String result = TinyFileDialogs.tinyfd_openFileDialog("Select TIF Map File", System.getProperty("user.home") + File.separator, filters, "TIF Images (*.tif)", false);
                Minecraft.m_91087_().execute(() -> {
                    if (result != null) targetBox.m_94144_(relativizeIfInGameDir(new File(result).getAbsolutePath()));
                    GLFW.glfwFocusWindow(windowHandle);
                    if (isWindows) {
                        // Bring the game window back to the foreground via user32 (9 = SW_RESTORE)
                        try {
                            long hwnd = GLFWNativeWin32.glfwGetWin32Window(windowHandle);
                            SharedLibrary user32 = Library.loadNative("org.lwjgl", "user32");
                            long showWindowAddr = user32.getFunctionAddress("ShowWindow");
                            long setForegroundWindowAddr = user32.getFunctionAddress("SetForegroundWindow");
                            JNI.callPI(hwnd, 9, showWindowAddr); JNI.callPI(hwnd, setForegroundWindowAddr); user32.free();
                        } catch (Exception e) {}
                    }
                    GLFW.glfwRestoreWindow(windowHandle); GLFW.glfwFocusWindow(windowHandle);
                });
            } catch (Exception e) { e.printStackTrace(); }
        });
    }

    /**
     * Turns a path inside the game directory into a relative one with forward slashes. For
     * example, a game directory "C:\mc" and the file "C:\mc\maps\h.tif" give "maps/h.tif". Paths
     * outside it, or any exception, give back the input unchanged. Path.startsWith compares whole
     * name elements, so "/mc2/x.tif" does not count as inside "/mc".
     */
    private static String relativizeIfInGameDir(String absolutePath) {
        try {
            Path gameDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
            Path file = Path.of(absolutePath).toAbsolutePath().normalize();
            if (!file.startsWith(gameDir)) return absolutePath;
            return gameDir.relativize(file).toString().replace(File.separatorChar, '/');
        } catch (Exception e) { return absolutePath; }
    }

    /**
     * Passes lastScreen to f_96541_.m_91152_ when f_96541_ is non-null. The Done button calls this
     * after saving.
     */
    @Override public void m_7379_() { if (this.f_96541_ != null) this.f_96541_.m_91152_(lastScreen); }
    @Override public boolean m_7043_() { return true; }
}
