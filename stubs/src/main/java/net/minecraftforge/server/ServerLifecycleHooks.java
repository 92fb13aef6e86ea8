// Stand-in for Forge 47 (net.minecraftforge.server.ServerLifecycleHooks): the running server, as the host set it.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Host: sets (or, with null, clears) the running server. */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
