package com.zalrilia.example;

import com.example.zalrilia.ZalriLiaMod;
import com.zalrilia.lib.ZalriLiaLib;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

/** What FML does to load the two mods: game folder, mod list, construction, event subscribers, registration. */
public final class Mods {
    private Mods() {}

    public static void load(Path gameDir, Dist dist) {
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = dist;
        // The stand-ins of Serene Seasons and Distant Horizons are on the class path, so those mods count as loaded.
        for (String id : List.of("minecraft", "forge", "tifworldgenlib", "zalrilia", "sereneseasons", "distanthorizons")) {
            ModList.get().setLoaded(id);
        }
        new ZalriLiaLib();
        new ZalriLiaMod();
        for (Class<?> subscriber : eventSubscribers(ZalriLiaMod.class, dist)) {
            MinecraftForge.EVENT_BUS.register(subscriber);
        }
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterEvent(Registries.f_256783_));
    }

    /** The classes of the mod's jar (or class folder) that carry @Mod.EventBusSubscriber for this side. */
    static List<Class<?>> eventSubscribers(Class<?> modClass, Dist dist) {
        List<Class<?>> found = new ArrayList<>();
        for (String name : classNames(modClass)) {
            try {
                Class<?> c = Class.forName(name, false, modClass.getClassLoader());
                Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (s != null && Arrays.asList(s.value()).contains(dist)) found.add(c);
            } catch (ClassNotFoundException | LinkageError e) {
                // a class that does not load on this side carries no subscriber for it
            }
        }
        return found;
    }

    private static List<String> classNames(Class<?> modClass) {
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    return files.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class"))
                            .map(n -> n.substring(0, n.length() - 6).replace('/', '.').replace('\\', '.')).toList();
                }
            }
            try (JarFile jar = new JarFile(root.toFile())) {
                return jar.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class"))
                        .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).toList();
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the mod's classes", e);
        }
    }
}
