// Plain stand-in for Minecraft's Blocks, which is not served here.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();
    public static final Block STONE = new Block();
    public static final Block SPAWNER = new Block();

    private Blocks() {
    }
}
