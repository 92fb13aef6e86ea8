// Stand-in for Forge 47 (net.minecraftforge.fml.loading.FMLEnvironment): the physical side the game runs as, set by
// the host.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Null until the host sets it, unlike Forge, whose field is final.
     */
    public static Dist dist;
}
