// Plain stand-in for FML's FMLEnvironment, which is not served here.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * The stand-in game is a singleplayer client with its integrated server.
     */
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
