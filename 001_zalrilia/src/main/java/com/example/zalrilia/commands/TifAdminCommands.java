/*
 * Registers a "zalrilia" command tree behind a requires check on the source and implements its
 * subcommands, all of which read or change the shared static ConfigManager.configData. The editing
 * subcommands (set, map add, map remove) change that object in memory, then call
 * ConfigManager.save and applyToGenerators so that each server level whose generator is a
 * TifChunkGenerator refreshes its readers. reload calls ConfigManager.load before the same
 * refresh. set walks a dotted key through public fields by reflection, turns the text into the
 * field's type and assigns it. The read-only subcommands (config, maps, info) print colored chat
 * lines, and info asks each generator's HeightMapReader for its size and path.
 */
package com.example.zalrilia.commands;

import com.example.zalrilia.TifChunkGenerator;
import com.example.zalrilia.config.ConfigManager;
import com.example.zalrilia.layers.utils.HeightMapReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Operator commands for ZalriLia. Config edits and map rebinds can be done
 * in-game and applied without a restart.
 *
 * Commands (must be op level 2):
 *
 *   /zalrilia info            heightmap status for every ZalriLia world
 *   /zalrilia config          print the effective config (terrain/water/biome)
 *   /zalrilia maps            show all configured map files + existence
 *   /zalrilia reload          re-read the config + refresh map readers
 *   /zalrilia set <key> <value>
 *                                change ONE config key (e.g. terrainBuilder.minY 210,
 *                                biomeBuilder.buildFromMap "Old_Forrest"). Saves
 *                                the config AND applies instantly (readers refreshed).
 *   /zalrilia map add <name> <path>
 *                                register a custom map into customMaps so it can be
 *                                bound by terrain/water/biome.
 *   /zalrilia map remove <name>
 */
@Mod.EventBusSubscriber(modid = "zalrilia")
public class TifAdminCommands {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The key argument uses StringArgumentType.string(), which accepts unquoted dotted keys
        // such as terrainBuilder.minY. The value and path arguments are greedy, so they take the
        // rest of the input, spaces and quotes included, and the handlers pass them through
        // unquote.
        event.getDispatcher().register(
            Commands.m_82127_("zalrilia")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("reload").executes(TifAdminCommands::runReload))
                .then(Commands.m_82127_("maps").executes(TifAdminCommands::runMaps))
                .then(Commands.m_82127_("info").executes(TifAdminCommands::runInfo))
                .then(Commands.m_82127_("config").executes(TifAdminCommands::runConfigShow))
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("key", StringArgumentType.string())
                        .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                            .executes(TifAdminCommands::runSet))))
                .then(Commands.m_82127_("map")
                    .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .then(Commands.m_82129_("path", StringArgumentType.greedyString())
                                .executes(TifAdminCommands::runMapAdd))))
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .executes(TifAdminCommands::runMapRemove))))
        );
    }

    // ── reload ────────────────────────────────────────────────────────────

    private static int runReload(CommandContext<CommandSourceStack> ctx) {
        // The config is read before the generators refresh, so the generators see the new values.
        // The reload itself is not undone when no generator is found below.
        ConfigManager.load();
        int reloaded = applyToGenerators();
        // Zero means there is no running server or no level uses TifChunkGenerator. The command
        // then returns 0 as a failure result.
        if (reloaded == 0) {
            ctx.getSource().m_288197_(() ->
                Component.m_237113_("\u00a7c[zalrilia] No ZalriLia world found in this server."), false);
            return 0;
        }
        ctx.getSource().m_288197_(() ->
            Component.m_237113_("\u00a7a[zalrilia] Config reloaded and map readers refreshed ("
                + reloaded + " level(s))."), false);
        return 1;
    }

    /** Calls updateReadersIfNeeded() on every TifChunkGenerator and returns how many were updated. */
    private static int applyToGenerators() {
        int reloaded = 0;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a current server nothing is refreshed and the count stays 0.
        if (server == null) return 0;
        for (ServerLevel level : server.m_129785_()) {
            // The pattern match skips levels with any other generator and binds the matching one
            // to gen for the refresh call.
            if (level.m_7726_().m_8481_() instanceof TifChunkGenerator gen) {
                gen.updateReadersIfNeeded();
                // The counter goes up for every matching level, whether or not
                // updateReadersIfNeeded found anything to change.
                reloaded++;
            }
        }
        return reloaded;
    }

    // ── set ───────────────────────────────────────────────────────────────

    /**
     * Reflectively assigns a single config key (dot notation, e.g. "terrainBuilder.minY")
     * to ConfigManager.configData, then persists + re-applies. Supports plain Java
     * type coercion (int/long/double/float/boolean/String).
     */
    private static int runSet(CommandContext<CommandSourceStack> ctx) {
        String key   = StringArgumentType.getString(ctx, "key");
        // The value is trimmed before unquote, so an input of "Old_Forrest" with its quotes, or
        // with trailing spaces, is stored as Old_Forrest.
        String value = unquote(StringArgumentType.getString(ctx, "value").trim());
        // This guard comes before any reflection, so the lookups below always start from a
        // non-null root.
        if (ConfigManager.configData == null) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a7c[zalrilia] Config not loaded."), false);
            return 0;
        }
        try {
            // resolveField turns any failure along the path into null, so a wrong middle segment
            // such as terrainBuilderX.minY is reported as an unknown key rather than as an
            // exception.
            Field field = resolveField(ConfigManager.configData, key);
            if (field == null) {
                ctx.getSource().m_288197_(() ->
                    Component.m_237113_("\u00a7c[zalrilia] Unknown key: " + key), false);
                return 0;
            }
            // A null result covers two cases: a field type parseValue does not handle, and text
            // that does not parse. For example, minY is an int, so the value abc gives null and
            // the message below.
            Object parsed = parseValue(field.getType(), value);
            if (parsed == null) {
                ctx.getSource().m_288197_(() ->
                    Component.m_237113_("\u00a7c[zalrilia] Cannot put '" + value + "' into " + key
                        + " (" + field.getType().getSimpleName() + ")"), false);
                return 0;
            }
            // The path is walked a second time because resolveField returns only the Field, and
            // both get and set need the object that owns it.
            Object parent = resolveParent(ConfigManager.configData, key);
            // The old value is read before the assignment so the reply can show old -> new.
            Object old = field.get(parent);
            field.set(parent, parsed);

            // The field has already changed in memory at this point. If save throws, the catch
            // reports the failure and applyToGenerators does not run.
            ConfigManager.save();
            applyToGenerators();

            ctx.getSource().m_288197_(() ->
                Component.m_237113_("\u00a7a[zalrilia] " + key + ": \u00a7c" + old + " \u00a77-> \u00a7a" + parsed
                    + " \u00a77(saved + applied)"), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_288197_(() ->
                Component.m_237113_("\u00a7c[zalrilia] set failed: " + e.getMessage()), false);
            return 0;
        }
    }

    /** Walks a "terrainBuilder.minY" style path and returns the object that holds the field. */
    private static Object resolveParent(Object root, String path) throws Exception {
        // The dot is escaped because split takes a regex. A key with no dot makes the loop run
        // zero times and returns root itself.
        String[] parts = path.split("\\.");
        Object node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            // getField finds only public fields, including inherited ones. A null value part-way
            // along the path throws here.
            node = node.getClass().getField(parts[i]).get(node);
        }
        return node;
    }

    /** Resolves a dot path to the Field object (without walking deeper) or null if missing. */
    private static Field resolveField(Object root, String path) {
        try {
            String[] parts = path.split("\\.");
            Object node = root;
            for (int i = 0; i < parts.length - 1; i++) {
                node = node.getClass().getField(parts[i]).get(node);
            }
            // The last segment is looked up on the runtime class of the object reached, not on the
            // field's declared type.
            return node.getClass().getField(parts[parts.length - 1]);
        } catch (Exception e) {
            return null;
        }
    }

    /** Coerces a String to one of the common primitive/object types ConfigManager uses. */
    private static Object parseValue(Class<?> type, String value) {
        try {
            if (type == int.class || type == Integer.class) return Integer.parseInt(value);
            if (type == long.class || type == Long.class) return Long.parseLong(value);
            if (type == double.class || type == Double.class) return Double.parseDouble(value);
            if (type == float.class || type == Float.class) return Float.parseFloat(value);
            // Only true or false, in any case, are accepted. Text such as yes gives null instead
            // of the false that Boolean.parseBoolean alone would return.
            if (type == boolean.class || type == Boolean.class) return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.parseBoolean(value) : null;
            if (type == String.class) return value;
            return null; // other field types cannot be set from a command
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A greedy argument keeps its quotes: "Old_Forrest" (the form the help shows) becomes Old_Forrest. */
    private static String unquote(String value) {
        // The length check stops a lone quote character from being stripped: a value of just "
        // both starts and ends with a quote, and substring(1, 0) would throw.
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    // ── map add / remove ──────────────────────────────────────────────────

    private static int runMapAdd(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        String path = unquote(StringArgumentType.getString(ctx, "path").trim());
        // When no config is loaded this returns 0 without any chat message.
        if (ConfigManager.configData == null) return 0;
        // The file's existence only chooses the OK or FILE MISSING label. A missing file is still
        // registered.
        boolean exists = new File(path).exists();
        List<ConfigManager.CustomMap> maps = ConfigManager.configData.customMaps;
        // Removing every entry with the same name before adding makes this an upsert: adding an
        // existing name replaces its path instead of adding a second entry.
        maps.removeIf(m -> m.name.equals(name));
        maps.add(new ConfigManager.CustomMap(name, path));
        // Save and refresh run after the list changes, so generators bound to this name by
        // buildFromMap can pick up the new path.
        ConfigManager.save();
        applyToGenerators();
        ctx.getSource().m_288197_(() ->
            Component.m_237113_((exists ? "\u00a7a[OK] " : "\u00a7e[FILE MISSING] ")
                + "\u00a77map '" + name + "' -> " + path
                + " \u00a77(use: /zalrilia set waterBuilder.buildFromMap \"" + name
                + "\" or terrainBuilder/biomeBuilder)"), false);
        return 1;
    }

    private static int runMapRemove(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        if (ConfigManager.configData == null) return 0;
        // removeIf drops every entry with this name. Save and refresh run even when nothing
        // matched, and the command then returns 0.
        boolean removed = ConfigManager.configData.customMaps.removeIf(m -> m.name.equals(name));
        ConfigManager.save();
        applyToGenerators();
        ctx.getSource().m_288197_(() ->
            Component.m_237113_(removed ? "\u00a7a[zalrilia] map '" + name + "' removed."
                                      : "\u00a7c[zalrilia] map '" + name + "' not found."), false);
        return removed ? 1 : 0;
    }

    // ── config (read-only view of the effective config) ───────────────────

    private static int runConfigShow(CommandContext<CommandSourceStack> ctx) {
        if (ConfigManager.configData == null) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a7c[zalrilia] Config not loaded."), false);
            return 0;
        }
        // These are local aliases for the builder sections. Of these, only undergroundBuilder and
        // biomeBuilder.rules are null-checked below.
        ConfigManager.Data c = ConfigManager.configData;
        ConfigManager.TerrainBuilderConfig t = c.terrainBuilder;
        ConfigManager.WaterBuilderConfig   w = c.waterBuilder;
        ConfigManager.BiomeBuilderConfig   b = c.biomeBuilder;
        ConfigManager.UndergroundBuilderConfig u = c.undergroundBuilder;
        ConfigManager.SeasonConfig s = c.seasonBuilder;

        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a7b[zalrilia] Effective config:"), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "\u00a77terrain: \u00a7f" + t.buildFromMap
            + " \u00a78| minY=" + t.minY + " maxY=" + t.maxY
            + " mapMin=" + t.mapMinHeight + " mapMax=" + t.mapMaxHeight), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "\u00a77        slope: threshold=" + t.baseSlopeThreshold
            + " yFactor=" + t.slopeThresholdYFactor
            + " block=" + t.slopeBlock), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "\u00a77water:   \u00a7f" + w.buildFromMap + " \u00a78| seaLevel=" + w.seaLevel), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "\u00a77biome:   \u00a7f" + b.buildFromMap + " \u00a78| rules=" + (b.rules == null ? 0 : b.rules.size())), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "\u00a77caves:   \u00a7f" + (u != null && u.generateCaves ? "ON" : "OFF")), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "\u00a77seasons: freezeY summer=" + s.summerFreezeY + " winter=" + s.winterFreezeY
            + " spring/autumn=" + s.springAutumnFreezeY), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "\u00a78tip: /zalrilia set <key> <value>, e.g. "
            + "set terrainBuilder.minY 200"), false);
        return 1;
    }

    private static int runMaps(CommandContext<CommandSourceStack> ctx) {
        if (ConfigManager.configData == null) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a7c[zalrilia] Config not loaded."), false);
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a7b[zalrilia] Configured maps:"), false);
        // For each built-in map the bound name comes from the builder's buildFromMap, and the path
        // comes from resolvePath over the top-level name and path fields.
        reportMap(ctx, "Terrain", ConfigManager.configData.terrainBuilder.buildFromMap,
                   resolvePath(ConfigManager.configData.heightmapName, ConfigManager.configData.heightmapPath));
        reportMap(ctx, "Water",   ConfigManager.configData.waterBuilder.buildFromMap,
                   resolvePath(ConfigManager.configData.watermapName, ConfigManager.configData.watermapPath));
        reportMap(ctx, "Biome",   ConfigManager.configData.biomeBuilder.buildFromMap,
                   resolvePath(ConfigManager.configData.forestmapName, ConfigManager.configData.forestmapPath));
        if (ConfigManager.configData.customMaps != null) {
            for (ConfigManager.CustomMap cm : ConfigManager.configData.customMaps) {
                // A custom map is printed with its name as both label and bound name.
                reportMap(ctx, cm.name, cm.name, cm.path);
            }
        }
        return 1;
    }

    private static void reportMap(CommandContext<CommandSourceStack> ctx, String label, String name, String path) {
        String pathToShow = path == null || path.isEmpty() ? "(not set)" : path;
        // A null or empty path counts as missing without asking the file system. Only a non-empty
        // path is checked with File.exists.
        boolean exists = path != null && !path.isEmpty() && new File(path).exists();
        String state = exists ? "\u00a7a[OK]" : "\u00a7c[MISSING]";
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            " " + state + " \u00a77" + label + " \u00a7f" + name + " \u00a78-> " + pathToShow), false);
    }

    private static String resolvePath(String name, String configuredPath) {
        // An explicitly configured path always takes priority over a customMaps lookup.
        if (configuredPath != null && !configuredPath.isEmpty()) return configuredPath;
        // Fall back to customMaps lookup by name so the user sees a real path.
        if (name == null || name.isEmpty() || "Nothing".equals(name)) return "";
        if (ConfigManager.configData.customMaps != null) {
            for (ConfigManager.CustomMap cm : ConfigManager.configData.customMaps) {
                // The first customMaps entry whose name matches supplies the path. With no match
                // the result is empty.
                if (name.equals(cm.name)) return cm.path;
            }
        }
        return "";
    }

    // ── info ──────────────────────────────────────────────────────────────

    private static int runInfo(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server this returns 0 and sends no chat message.
        if (server == null) return 0;
        boolean found = false;
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_7726_().m_8481_() instanceof TifChunkGenerator gen) {
                found = true;
                HeightMapReader reader = gen.getHeightMapReader();
                int w = reader.getTiffWidth();
                int h = reader.getTiffHeight();
                // Width and height both above zero count as a loaded heightmap. A zero or negative
                // size falls to the warning branch.
                if (w > 0 && h > 0) {
                    String p = reader.getPath();
                    String dim = level.m_46472_().m_135782_().toString();
                    ctx.getSource().m_288197_(() ->
                        Component.m_237113_("\u00a7b[zalrilia] " + dim + ": heightmap "
                            + w + "x" + h + " \u00a78-> " + p), false);
                } else {
                    String dim = level.m_46472_().m_135782_().toString();
                    ctx.getSource().m_288197_(() ->
                        Component.m_237113_("\u00a7e[zalrilia] " + dim + ": no heightmap loaded (check /zalrilia maps)"), false);
                }
            }
        }
        // The command returns 0, with no chat message, when no level uses TifChunkGenerator.
        return found ? 1 : 0;
    }
}
