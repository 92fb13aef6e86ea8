// Stand-in for Minecraft 1.20.1 (...structure.templatesystem.StructureTemplateManager): handed to structure placement; unused.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
