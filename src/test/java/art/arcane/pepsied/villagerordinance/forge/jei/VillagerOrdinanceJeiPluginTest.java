/*
 * Checks that the JEI plugin's GUI handlers report exactly the exclusion areas that the mod's
 * screens declare. The test boots the game, installs a platform bridge pointing at a temporary
 * config directory, installs default configs and gives Minecraft a client level and player. It
 * then calls registerGuiHandlers with a registration that only records handlers. The inspector and
 * trade browser screens are answered by the global handler. For the merchant screen the global
 * handler must return nothing and the container handler must return the screen's areas.
 */
package art.arcane.pepsied.villagerordinance.forge.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import art.arcane.pepsied.villagerordinance.client.screen.VillageTradeBrowserScreen;
import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceInspectorScreen;
import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceJeiExclusionProvider;
import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceJeiExclusionProvider.JeiExclusionArea;
import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceMerchantScreen;
import art.arcane.pepsied.villagerordinance.config.ClientConfigModel;
import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.client.ClientPacketSender;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.platform.PlatformServices;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.entity.npc.ClientSideMerchant;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillagerOrdinanceJeiPluginTest {
    @TempDir
    Path directory;

    /**
     * Handlers are kept in registration order, and the checks read index 0, so the plugin must
     * register at least one of each kind.
     */
    private final List<IGlobalGuiHandler> globalHandlers = new ArrayList<>();
    private final List<IGuiContainerHandler<VillagerOrdinanceMerchantScreen>> merchantHandlers = new ArrayList<>();

    @Test
    void theRegisteredHandlersGiveTheOverlayAreasOfTheMerchantInspectorAndTradeBrowserScreens() {
        Bootstrap.bootStrap();
        // Only the platform name and config directory are supplied, so any config file written
        // during the test lands in the temporary directory.
        PlatformServices.installPlatformBridge(new PlatformServices.PlatformBridge() {
            @Override
            public String platformName() {
                return "test";
            }

            @Override
            public Path configDirectory() {
                return VillagerOrdinanceJeiPluginTest.this.directory;
            }
        });
        VillagerOrdinanceConfigState.installServerConfig(ServerConfigModel.defaults());
        VillagerOrdinanceConfigState.installClientConfig(ClientConfigModel.defaults());
        // The merchant menu and screen below are built from minecraft.player, so the level and
        // player must exist before any screen is created.
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(Level.OVERWORLD, new RegistryAccess.ImmutableRegistryAccess(List.of()));
        minecraft.player = new LocalPlayer(minecraft.level, new GameProfile(UUID.randomUUID(), "Alex"));
        new VillagerOrdinanceJeiPlugin().registerGuiHandlers(new IGuiHandlerRegistration() {
            @Override
            public void addGlobalGuiHandler(IGlobalGuiHandler handler) {
                VillagerOrdinanceJeiPluginTest.this.globalHandlers.add(handler);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> screenClass, IGuiContainerHandler<T> handler) {
                // The plugin may register a container handler only for the merchant screen class.
                // Any other class fails here, which is also what makes the unchecked cast on the
                // next line hold.
                assertEquals(VillagerOrdinanceMerchantScreen.class, screenClass);
                VillagerOrdinanceJeiPluginTest.this.merchantHandlers.add((IGuiContainerHandler<VillagerOrdinanceMerchantScreen>) handler);
            }
        });
        VillagerTarget villager = new VillagerTarget(UUID.randomUUID(), 7, new VillagerTarget.WorldPosition("minecraft:overworld", 1, 64, 0));
        // This sender discards every payload; nothing here checks what the screens send.
        ClientPacketSender sender = payload -> {
        };

        // Screens other than containers are answered by the global handler.
        minecraft.setScreen(new VillagerOrdinanceInspectorScreen(villager, sender));
        this.assertGlobalAreasAreTheScreens(minecraft);
        minecraft.setScreen(new VillageTradeBrowserScreen(sender));
        this.assertGlobalAreasAreTheScreens(minecraft);

        // The merchant screen is left to its container handler.
        MerchantMenu menu = new MerchantMenu(1, new ClientSideMerchant(minecraft.player));
        VillagerOrdinanceMerchantScreen merchant = new VillagerOrdinanceMerchantScreen(menu, minecraft.player.getInventory(), Component.literal("Librarian"), villager, sender);
        minecraft.setScreen(merchant);
        // For the merchant screen the global handler returns an empty list. Its areas come only
        // from the container handler on the next line.
        assertEquals(List.of(), this.globalHandlers.get(0).getGuiExtraAreas());
        assertEquals(merchant.villagerOrdinanceJeiExclusionAreas(), areas(this.merchantHandlers.get(0).getGuiExtraAreas(merchant)));
        // The non-empty check stops an empty list on both sides from passing the equality above.
        assertFalse(merchant.villagerOrdinanceJeiExclusionAreas().isEmpty());
        minecraft.setScreen(null);
    }

    private void assertGlobalAreasAreTheScreens(Minecraft minecraft) {
        // The cast requires every screen checked here to implement the exclusion provider. The
        // non-empty check keeps an empty-versus-empty match from passing.
        List<JeiExclusionArea> expected = ((VillagerOrdinanceJeiExclusionProvider) minecraft.screen).villagerOrdinanceJeiExclusionAreas();
        assertFalse(expected.isEmpty());
        assertEquals(expected, areas(this.globalHandlers.get(0).getGuiExtraAreas()));
    }

    /**
     * Each Rect2i becomes a JeiExclusionArea with x, y, width and height in that order, so record
     * equality can compare it with the screen's own list. For example, Rect2i(10, 20, 30, 40)
     * becomes JeiExclusionArea(10, 20, 30, 40).
     */
    private static List<JeiExclusionArea> areas(List<Rect2i> rectangles) {
        return rectangles.stream().map(area -> new JeiExclusionArea(area.getX(), area.getY(), area.getWidth(), area.getHeight())).toList();
    }
}
