/*
 * Replaces the temperature that Serene Seasons reports for a biome with a value driven only by
 * height and the freeze line in TifSeasonManager. Both injections run after a getBiomeTemperature
 * overload has computed its result and apply the same rule, so reader-based and level-based
 * callers agree.
 */
package com.example.zalrilia.mixin.compat;

import com.example.zalrilia.seasons.TifSeasonManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "sereneseasons.season.SeasonHooks")
public class SereneSeasonsInjectionMixin {

    /**
     * Below the freeze line the result is forced to 0.8F whatever the biome. Above it, the result
     * is 0.0F only while the line is under 2500; otherwise the original value stands. With a line
     * of 200, y 150 gives 0.8F and y 300 gives 0.0F.
     */
    @Inject(
            method = "getBiomeTemperature(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/Holder;Lnet/minecraft/core/BlockPos;)F",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void zalrilia$overrideGetBiomeTemperatureReader(
            LevelReader level,
            Holder<Biome> biome,
            BlockPos pos,
            CallbackInfoReturnable<Float> cir
    ) {
        int y = pos.m_123342_();

        // Pod aktuální freeze linií přepíšeme výslednou teplotu na 0.8F.
        if (y < TifSeasonManager.CURRENT_FREEZE_LINE) {
            cir.setReturnValue(0.8F);
        } else if (TifSeasonManager.CURRENT_FREEZE_LINE < 2500) {
            // Pokud je freeze linie nízko (zima), nad ní vracíme 0.0F.
            cir.setReturnValue(0.0F);
        }
    }

    /**
     * Same rule as the LevelReader overload, so both methods must change together.
     */
    @Inject(
            method = "getBiomeTemperature(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/Holder;Lnet/minecraft/core/BlockPos;)F",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void zalrilia$overrideGetBiomeTemperatureLevel(
            Level level,
            Holder<Biome> biome,
            BlockPos pos,
            CallbackInfoReturnable<Float> cir
    ) {
        int y = pos.m_123342_();
        if (y < TifSeasonManager.CURRENT_FREEZE_LINE) {
            cir.setReturnValue(0.8F);
        } else if (TifSeasonManager.CURRENT_FREEZE_LINE < 2500) {
            cir.setReturnValue(0.0F);
        }
    }
}
