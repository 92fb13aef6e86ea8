// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerPlayer): a connected player; messages are printed.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

public class ServerPlayer {
    /** connection: only compared with null. */
    public Object f_8906_ = new Object();

    private final ServerLevel level;
    private final ChunkPos chunkPos;

    public ServerPlayer(ServerLevel level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    /** serverLevel() */
    public ServerLevel m_284548_() { return level; }

    /** chunkPosition() */
    public ChunkPos m_146902_() { return chunkPos; }

    /** sendSystemMessage(message, overlay) */
    public void m_240418_(Component message, boolean overlay) {
        CommandSourceStack.print(message);
    }
}
