// Stand-in for Minecraft 1.20.1 (net.minecraft.core.RegistryAccess): handed through to structure placement; unused here.
package net.minecraft.core;

public class RegistryAccess {
}
