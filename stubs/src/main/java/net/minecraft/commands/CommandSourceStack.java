// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.CommandSourceStack): who runs a command; replies are printed,
// one line each, without the colour codes a chat window would render.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerLevel level;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(ServerLevel level, ServerPlayer player, int permissionLevel) {
        this.level = level;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /**
     * Not in Minecraft's class: every reply goes to standard output with § formatting codes
     * stripped, where vanilla hands it to the command source.
     */
    public static synchronized void print(Component message) {
        System.out.println(message.getString().replaceAll("\u00a7.", ""));
    }

    /** hasPermission(level) */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** sendSuccess(message, broadcast) */
    public void m_288197_(Supplier<Component> message, boolean broadcast) { print(message.get()); }

    /** sendFailure(message) */
    public void m_81352_(Component message) { print(message); }

    /** getLevel() */
    public ServerLevel m_81372_() { return level; }

    /** getPlayerOrException() */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }
}
