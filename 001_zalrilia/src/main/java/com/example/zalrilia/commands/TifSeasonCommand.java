/*
 * Adds a "sereneseason status" branch under the same "zalrilia" command root, behind the same
 * requires check. The branch prints the Serene Seasons season and sub-season of the source's
 * level, the world day count, and TifSeasonManager.CURRENT_FREEZE_LINE.
 */
package com.example.zalrilia.commands;

import com.example.zalrilia.seasons.TifSeasonManager;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sereneseasons.api.season.ISeasonState;
import sereneseasons.api.season.SeasonHelper;

@Mod.EventBusSubscriber(modid = "zalrilia")
public class TifSeasonCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The handler hands off to the public register method, so the same tree can also be added
        // to any other dispatcher.
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("zalrilia")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("sereneseason")
                    .then(Commands.m_82127_("status")
                        .executes(context -> showStatus(context.getSource()))
                    )
                )
        );
    }

    private static int showStatus(CommandSourceStack source) {
        // Throwable is caught, not Exception, so linkage errors from the Serene Seasons API also
        // end in the error line instead of escaping the command.
        try {
            Level level = source.m_81372_();
            ISeasonState ssState = SeasonHelper.getSeasonState(level);
            long totalTicks = level.m_46467_();
            // Integer division by the 24000 ticks of a Minecraft day gives a count starting at 0,
            // so 50000 ticks is day 2.
            long currentDay = totalTicks / 24000L;
            
            source.m_288197_(() -> Component.m_237113_("§2=== TIF X SERENE SEASONS COMPATIBILITY ==="), false);
            source.m_288197_(() -> Component.m_237113_("§7Total World Day: §f" + currentDay), false);
            source.m_288197_(() -> Component.m_237113_("§7Serene Seasons State: §e" + ssState.getSeason().name() + " (§6" + ssState.getSubSeason().name() + "§e)"), false);
            source.m_288197_(() -> Component.m_237113_("§7TIF Dynamic Freeze Line: §bY = " + TifSeasonManager.CURRENT_FREEZE_LINE), false);
            source.m_288197_(() -> Component.m_237113_("§2=========================================="), false);
        } catch (Throwable t) {
            source.m_81352_(Component.m_237113_("§c[ZalriLia] Failed to read Serene Seasons bridge data."));
        }
        // The result is 1 even after the catch has reported a failure.
        return 1;
    }
}
