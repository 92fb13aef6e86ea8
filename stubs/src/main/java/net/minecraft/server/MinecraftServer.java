// Stand-in for Minecraft 1.20.1 (net.minecraft.server.MinecraftServer): the server with its world folder and levels.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldPath;
    private final List<ServerLevel> levels = new CopyOnWriteArrayList<>();

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        worldPath.toFile().mkdirs(); // a running server's world folder exists (mods write files into it)
    }

    public void addLevel(ServerLevel level) { levels.add(level); }

    /** getAllLevels() */
    public Iterable<ServerLevel> m_129785_() { return levels; }

    /** getWorldPath(resource) */
    public Path m_129843_(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    /** Runs the task. */
    public void execute(Runnable task) { task.run(); }
}
