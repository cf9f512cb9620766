// Plain stand-in for FML's Dist, which is not served here.
package net.minecraftforge.api.distmarker;

public enum Dist {
    /**
     * Forge also has DEDICATED_SERVER.
     */
    CLIENT
}
