/*
 * Forge mod entry point. Its constructor loads config and attaches the chunk generator codec
 * register to the mod event bus. It subscribes BackgroundDHPreGenerator to the Forge bus only when
 * "distanthorizons" is loaded, adds a server-stopping listener and, on the client dist, installs a
 * config screen factory. At shutdown each level whose generator is a TifChunkGenerator has it
 * closed.
 */
package com.example.zalrilia;

import com.example.zalrilia.client.gui.TifWorldConfigScreen;
import com.example.zalrilia.config.ConfigManager;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

@Mod(ZalriLiaMod.MODID)
public class ZalriLiaMod {

    public static final String MODID = "zalrilia";
    private static final Logger LOGGER = LogUtils.getLogger();

    // --- REGISTRÁCIA GENERÁTORA ---
    public static final DeferredRegister<Codec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.f_256783_, MODID);

    /**
     * The entry named tiff_generator holds TifChunkGenerator.CODEC and resolves only once
     * CHUNK_GENERATORS has been attached to the mod bus below.
     */
    public static final RegistryObject<Codec<TifChunkGenerator>> TIFF_GENERATOR =
            CHUNK_GENERATORS.register("tiff_generator", () -> TifChunkGenerator.CODEC);

    public ZalriLiaMod() {
        ConfigManager.init();
        LOGGER.info("WMAPGEN: Hlavný mod sa inicializuje...");

        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        CHUNK_GENERATORS.register(modEventBus);
        // Registering the class rather than an instance subscribes only its static event handlers,
        // and this happens only when that mod is present.
        if(ModList.get().isLoaded("distanthorizons")) {
            MinecraftForge.EVENT_BUS.register(BackgroundDHPreGenerator.class);
            LOGGER.info("WMAPGEN: Distant Horizons detected, LOD pregeneration enabled.");
        } else {
            LOGGER.info("WMAPGEN: Distant Horizons not detected, LOD pregeneration disabled.");
        }
        // Registrácia zatvorenia čítačov máp pri vypnutí servera
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopping);
        // Config tlačidlo v zozname módov otvorí TifWorldConfigScreen (len na klientovi)
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientOnly.registerConfigScreen();
        }
    }

    // Samostatná trieda: triedy obrazoviek sa načítajú až pri volaní, nie pri overovaní ZalriLiaMod na serveri
    private static class ClientOnly {
        static void registerConfigScreen() {
            // The factory builds a new TifWorldConfigScreen on each request, passing the screen to
            // return to.
            ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new TifWorldConfigScreen(parent)));
        }
    }

    private void onServerStopping(ServerStoppingEvent event) {
        // An exception from one level's close() is logged and the loop goes on to the remaining
        // levels.
        for (ServerLevel level : event.getServer().m_129785_()) {
            if (level.m_7726_().m_8481_() instanceof TifChunkGenerator generator) {
                try {
                    // Zatvorí čítače máp generátora
                    generator.close();
                } catch (Exception e) {
                    LOGGER.warn("WMAPGEN: Failed to close map readers for a level", e);
                }
            }
        }
    }
}
