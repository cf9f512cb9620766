package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.render.PickedVillagerSpecialModelRenderContext;
import art.arcane.pepsied.villagerordinance.client.render.PickedVillagerSpecialModelRenderer;
import art.arcane.pepsied.villagerordinance.config.ClientConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.JsonOps;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.joml.Quaternionfc;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The picked villager item as the game draws it: its model definition, the renderer type the
 * mixin registers, and the render path for every display context.
 */
class PickedVillagerRenderTest {
    @TempDir
    Path directory;

    @AfterEach
    void stopServer() {
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void theModelsRendererRegisteredByTheMixinPlacesThePickedVillagerPerContextTurnedInHandByTheConfiguredYaw() throws Exception {
        StandInClient client = new StandInClient(this.directory);
        ClientConfigModel defaults = ClientConfigModel.defaults();
        // Keeps every default except the picked villager render setting, set to 45, which the
        // handheld rotation expected below adds to 270.
        VillagerOrdinanceConfigState.installClientConfig(new ClientConfigModel(defaults.panelPlacement(), defaults.localUiBehavior(),
            defaults.locateCommand(), defaults.villageTradeMenu(), new ClientConfigModel.PickedVillagerRenderConfig(45)));
        // Using the librarian, ticking so its state syncs, then opening the panel and pressing
        // pickup leaves the picked villager in the server player's main hand.
        client.use(client.librarian());
        client.tick();
        client.click("VO");
        client.click("screen.villager_ordinance.pickup_short");
        ItemStack picked = client.serverPlayer.getMainHandItem();

        // The game's bootstrap, then the mixin's injection at its tail, its shadow bound to the
        // game's id mapper as the mixin would be applied.
        SpecialModelRenderers.bootstrap();
        // The mixin class is loaded by name and its shadow field is set by reflection, so its hook
        // writes into the same mapper the codec below reads.
        Class<?> mixin = Class.forName("art.arcane.pepsied.villagerordinance.fabric.mixin.client.PickedVillagerSpecialModelRenderersMixin");
        Field shadow = mixin.getDeclaredField("ID_MAPPER");
        Field idMapper = SpecialModelRenderers.class.getDeclaredField("ID_MAPPER");
        shadow.setAccessible(true);
        idMapper.setAccessible(true);
        shadow.set(null, idMapper.get(null));
        Method inject = mixin.getDeclaredMethod("villagerOrdinance$registerPickedVillagerRenderer", CallbackInfo.class);
        inject.setAccessible(true);
        // Runs only after bootstrap, matching the hook's place at the tail; the callback info is a
        // plain one that cannot be cancelled.
        inject.invoke(null, new CallbackInfo("bootstrap", false));

        JsonObject definition;
        // The definition is read from the classpath resource; its model object must be the game's
        // special type wrapping the mod's renderer definition.
        try (Reader reader = new InputStreamReader(PickedVillagerRenderTest.class.getResourceAsStream("/assets/villager_ordinance/items/picked_villager.json"), StandardCharsets.UTF_8)) {
            definition = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("model");
        }
        assertEquals("minecraft:special", definition.get("type").getAsString());
        // If the hook had not registered the renderer's type, parsing would return an error and
        // getOrThrow would fail the test here.
        SpecialModelRenderer.Unbaked unbaked = SpecialModelRenderers.CODEC.parse(JsonOps.INSTANCE, definition.get("model")).getOrThrow();
        // The cast checks that the codec produced the mod's renderer; an empty baking context is
        // enough to bake it.
        PickedVillagerSpecialModelRenderer renderer = (PickedVillagerSpecialModelRenderer) unbaked.bake(new SpecialModelRenderer.BakingContext() {
        });

        // 270 plus the configured 45 gives 315 degrees about Y; contains compares the recorded
        // quaternions with this one by value.
        Quaternionfc handheldYaw = Axis.YP.rotationDegrees(270.0F + 45.0F);
        for (ItemDisplayContext context : ItemDisplayContext.values()) {
            // What SpecialModelWrapperMixin does around the wrapper's update.
            PickedVillagerSpecialModelRenderContext.push(context);
            // Extracting between push and pop is what copies the current display context into the
            // render data.
            PickedVillagerSpecialModelRenderer.RenderData data = renderer.extractArgument(picked);
            PickedVillagerSpecialModelRenderContext.pop();
            assertEquals(context, data.displayContext());
            List<Quaternionfc> rotations = new ArrayList<>();
            // Records each rotation before applying it, so the test can see every turn that submit
            // made.
            PoseStack poseStack = new PoseStack() {
                @Override
                public void mulPose(Quaternionfc rotation) {
                    rotations.add(rotation);
                    super.mulPose(rotation);
                }
            };
            renderer.submit(data, poseStack, new SubmitNodeCollector() {
            }, 0xF000F0, 0, false, 0);
            // Contexts whose names end in _HAND, such as FIRST_PERSON_RIGHT_HAND, must carry the
            // yaw, and all others must not; the name labels a failure.
            assertEquals(context.name().endsWith("_HAND"), rotations.contains(handheldYaw), context.name());
        }
        // A stack of another item gives no render data.
        assertNull(renderer.extractArgument(new ItemStack(Items.EMERALD)));
    }
}
