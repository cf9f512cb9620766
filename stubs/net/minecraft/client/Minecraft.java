// Plain stand-in for Minecraft's Minecraft (the client), which is not served here.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The client: the player and level it plays in (null outside a world), the open screen, what the
 * player looks at, and the window. One instance for the whole process. Work handed to execute runs
 * at once, as on the client thread; the host calls tick once per client tick.
 */
public class Minecraft {
    private static final int GUI_WIDTH = 854;
    private static final int GUI_HEIGHT = 480;
    private static Minecraft instance;

    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    private final Window window = new Window(GUI_WIDTH, GUI_HEIGHT);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

    private Minecraft() {
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /**
     * Runs at once on any thread; Minecraft queues tasks from other threads for the client thread.
     */
    public void execute(Runnable task) {
        task.run();
    }

    /**
     * The screen being replaced is told it was removed; the new one is laid out for the window.
     * Null closes the open screen.
     */
    public void setScreen(Screen screen) {
        Screen previous = this.screen;
        if (previous != null && previous != screen) {
            previous.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    /**
     * One client tick: the open screen, then the level.
     */
    public void tick() {
        if (this.screen != null) {
            this.screen.tick();
        }
        if (this.level != null) {
            this.level.tick();
        }
    }

    public Window getWindow() {
        return this.window;
    }

    public Entity getCameraEntity() {
        // Always the player here; Minecraft's camera entity can differ, as when spectating.
        return this.player;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return this.entityRenderDispatcher;
    }
}
