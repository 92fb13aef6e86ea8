/*
 * Runs one in-process server. start loads the mods for the dedicated-server side and decodes the
 * overworld chunk generator from the world preset JSON on the class path. It then builds the
 * server, the level and an operator command source, and posts RegisterCommandsEvent so the mods
 * fill the dispatcher. generate drives one chunk through the generator's stages, and surfaceY and
 * describe summarize the result. execute runs a command on a single executor thread after posting
 * a level tick, and run ties it together: it describes the spawn chunks, reads commands until
 * input ends or "stop", then stops the server.
 */
package com.zalrilia.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/** What the dedicated server does with the mods: world from the preset, chunk generation, commands, stopping. */
public class ServerExample {
    /**
     * Class-path location of the world preset whose overworld generator the level uses.
     */
    public static final String PRESET = "data/zalrilia/worldgen/world_preset/tiff_world.json";
    /**
     * Chunks -2 to 2 on both axes, 25 in all, are generated and described at startup.
     */
    public static final int SPAWN_RADIUS = 2;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final CommandSourceStack operator;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * A single thread, so each command and the tick before it run one at a time, in submission
     * order, off the caller's thread.
     */
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));

    private ServerExample(Path gameDir, long seed, long day) {
        // The generator is decoded before the server and level exist, using the codec that
        // Mods.load registered.
        ChunkGenerator generator = decodeOverworldGenerator();
        server = new MinecraftServer(gameDir.resolve("world"));
        // The current server is set before the level is built, so code that reads it through
        // ServerLifecycleHooks finds this server from then on.
        ServerLifecycleHooks.setCurrentServer(server);
        level = new ServerLevel(server, Level.OVERWORLD, generator, seed);
        // A day is 24000 ticks, so day 3 starts at game time 72000.
        level.setGameTime(day * 24000L);
        // The operator is a player at chunk 0, 0 with permission level 4, and every command runs
        // as this source.
        operator = new CommandSourceStack(level, new ServerPlayer(level, new ChunkPos(0, 0)), 4);
    }

    /** Loads the mods for the server side and creates the server with its overworld from the shipped preset. */
    public static ServerExample start(Path gameDir, long seed, long day) {
        // Loading comes first because it posts the registration event that puts the generator
        // codec into the registry the decode looks up.
        Mods.load(gameDir, Dist.DEDICATED_SERVER);
        ServerExample host = new ServerExample(gameDir, seed, day);
        // Posted after the constructor, since the event carries this host's dispatcher for the
        // mods' commands to register into.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(host.dispatcher));
        return host;
    }

    /** The preset's overworld generator, decoded through the codec registered under its type. */
    public static ChunkGenerator decodeOverworldGenerator() {
        try (InputStream in = ServerExample.class.getClassLoader().getResourceAsStream(PRESET)) {
            // getResourceAsStream gives null for a missing resource, which is turned into a
            // message naming the preset path.
            if (in == null) throw new IllegalStateException("World preset not found: " + PRESET);
            JsonElement preset = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            JsonElement generator = preset.getAsJsonObject().getAsJsonObject("dimensions")
                    .getAsJsonObject("minecraft:overworld").get("generator");
            String type = generator.getAsJsonObject().get("type").getAsString();
            // The generator's type string selects the codec; an unknown type is reported rather
            // than decoded.
            Codec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.getValue(new ResourceLocation(type));
            if (codec == null) throw new IllegalStateException("Unknown chunk generator type: " + type);
            return codec.parse(generator);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Generates one chunk through the generator's stages in the game's order. */
    public LevelChunk generate(int chunkX, int chunkZ) {
        ChunkGenerator generator = level.m_7726_().m_8481_();
        RandomState randomState = level.m_7726_().m_214994_();
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
        WorldGenRegion region = new WorldGenRegion(level, chunk);
        // The stages run in the order written, each on the same chunk. The two stages that return
        // futures get Runnable::run as executor and are joined, so they finish on this thread
        // before the next stage starts.
        generator.m_255037_(null, new ChunkGeneratorStructureState(level.m_7328_()), level.m_215010_(), chunk, null);
        generator.m_213908_(Runnable::run, randomState, null, level.m_215010_(), chunk).join();
        generator.m_213974_(Runnable::run, null, randomState, level.m_215010_(), chunk).join();
        generator.m_214194_(region, level.m_215010_(), randomState, chunk);
        // Carving runs twice, first for air and then for liquid.
        generator.m_213679_(region, level.m_7328_(), randomState, null, level.m_215010_(), chunk, GenerationStep.Carving.AIR);
        generator.m_213679_(region, level.m_7328_(), randomState, null, level.m_215010_(), chunk, GenerationStep.Carving.LIQUID);
        generator.m_213609_(region, chunk, level.m_215010_());
        generator.m_6929_(region);
        return chunk;
    }

    /** Y of the highest non-air block of the column, or below the world when there is none. */
    public static int surfaceY(LevelChunk chunk, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The scan starts one below the upper bound and walks down to the lower bound inclusive.
        // With the tests' world of -64 to 320 it starts at 319, and an all-air column returns -65.
        for (int y = chunk.m_151558_() - 1; y >= chunk.m_141937_(); y--) {
            if (!chunk.m_8055_(pos.m_122178_(x, y, z)).isAir()) return y;
        }
        return chunk.m_141937_() - 1;
    }

    /** One line: surface height and top block at the chunk's middle, its biome, cave blocks, underground biomes, structures kept. */
    public static String describe(LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        int mx = pos.m_151390_(), mz = pos.m_151393_();
        int surface = surfaceY(chunk, mx, mz);
        StringBuilder line = new StringBuilder("chunk " + pos.f_45578_ + "," + pos.f_45579_ + ": ");
        // surfaceY gives a value below the world only for an all-air column, which is reported as
        // empty.
        if (surface < chunk.m_141937_()) {
            line.append("empty");
        } else {
            BlockState top = chunk.m_8055_(new BlockPos(mx, surface, mz));
            line.append("surface y=").append(surface).append(" top=").append(top)
                    .append(" biome=").append(chunk.m_203495_(mx >> 2, surface >> 2, mz >> 2));
        }
        int caves = 0;
        TreeSet<String> underground = new TreeSet<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Every column of the chunk is scanned from the bottom up to just below its own surface.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int top = surfaceY(chunk, x, z);
                for (int y = chunk.m_141937_(); y < top; y++) {
                    BlockState s = chunk.m_8055_(p.m_122178_(x, y, z));
                    // The count covers blocks of the two kinds tested here, below each column's
                    // surface, across all 256 columns.
                    if (s.m_60713_(Blocks.f_50627_) || s.m_60713_(Blocks.f_49991_)) caves++;
                    // Biomes are sampled every 4 blocks on each axis and only 16 or more blocks
                    // below the column's surface, so biomes near the top are not listed. The
                    // TreeSet keeps each matching key once, in sorted order.
                    if ((x & 3) == 0 && (z & 3) == 0 && (y & 3) == 0 && y < top - 16) {
                        Holder<Biome> b = chunk.m_203495_((pos.m_45604_() + x) >> 2, y >> 2, (pos.m_45605_() + z) >> 2);
                        String key = String.valueOf(b);
                        if (key.endsWith("caves") || key.endsWith("deep_dark")) underground.add(key);
                    }
                }
            }
        }
        line.append(" caves=").append(caves).append(" underground=").append(underground).append(" structures=[");
        String sep = "";
        for (Map.Entry<Structure, StructureStart> e : chunk.m_6633_().entrySet()) {
            // Only valid structure starts are listed, separated by commas.
            if (!e.getValue().isValid()) continue;
            line.append(sep).append(e.getKey());
            sep = ",";
        }
        return line.append("]").toString();
    }

    /** Runs one command as the operator on the server thread, after a level tick. */
    public int execute(String command) {
        try {
            // get blocks the caller until the command has run on the server thread. A syntax error
            // is printed and gives result 0, while any other failure, or an interruption, becomes
            // an IllegalStateException.
            return serverThread.submit(() -> {
                // A START-phase level tick is posted before each command, so tick handlers have
                // run by the time the command does.
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
                try {
                    return dispatcher.execute(command, operator);
                } catch (CommandSyntaxException e) {
                    CommandSourceStack.print(net.minecraft.network.chat.Component.m_237113_(e.getMessage()));
                    return 0;
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        // The stopping event goes out while the server is still current. shutdown then lets an
        // already submitted command finish but accepts no new ones.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        serverThread.shutdown();
    }

    public static void run(Path gameDir, long seed, long day, BufferedReader input) throws IOException {
        ServerExample host = start(gameDir, seed, day);
        for (int cx = -SPAWN_RADIUS; cx <= SPAWN_RADIUS; cx++) {
            for (int cz = -SPAWN_RADIUS; cz <= SPAWN_RADIUS; cz++) {
                System.out.println(describe(host.generate(cx, cz)));
            }
        }
        System.out.println("Server ready: type commands (e.g. zalrilia info), 'stop' to end.");
        String line;
        try {
            while ((line = input.readLine()) != null) {
                // Trimming first lets " /stop " reach the stop check as stop, and a line that is
                // only "/" becomes empty and is skipped.
                line = line.trim();
                if (line.startsWith("/")) line = line.substring(1);
                if (line.isEmpty()) continue;
                if (line.equals("stop")) break;
                host.execute(line);
            }
        } finally {
            host.stop(); // also when a command or the input fails, so the server thread ends and the process exits
        }
        System.out.println("Server stopped.");
    }
}
