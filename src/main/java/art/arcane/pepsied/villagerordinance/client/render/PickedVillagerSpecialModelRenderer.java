/*
 * Draws a picked-up villager as an item model. extractArgument reads the stored villager tag from
 * the stack and the display context from the render context stack. submit then rebuilds a detached
 * villager from that tag, pins it to the origin, and strips the name tag, shadow and leash from
 * its render state. It places the villager with a transform chosen by display context and hands it
 * to the entity render dispatcher. Unbaked is the codec-backed factory for the renderer, and
 * getExtents reports a fixed bounding box.
 */
package art.arcane.pepsied.villagerordinance.client.render;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.item.VillagerPickupItemData;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.MapCodec;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class PickedVillagerSpecialModelRenderer implements SpecialModelRenderer<PickedVillagerSpecialModelRenderer.RenderData> {
    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath(
        "villager_ordinance",
        "picked_villager"
    );

    /**
     * Uniform scale per display context, applied in applyTransform after the base translation and
     * rotation.
     */
    private static final float GUI_SCALE = 0.40F;
    private static final float GROUND_SCALE = 0.30F;
    private static final float FIXED_SCALE = 0.42F;
    private static final float FIRST_PERSON_SCALE = 0.28F;
    private static final float THIRD_PERSON_SCALE = 0.26F;
    private static final float DEFAULT_SCALE = 0.36F;
    /**
     * Final offsets, applied after scaling, so they are in scaled units.
     */
    private static final double GUI_OFFSET_Y = 1.0D;
    private static final double HAND_OFFSET_Y = 1.25D;
    private static final float GUI_ROTATION_Y = 0.0F;
    private static final float HAND_ROTATION_Y = 180.0F;
    private static final float HAND_ROTATION_Y_12111_BASELINE_OFFSET = 90.0F;
    /**
     * Minimum and maximum corners of the bounding box: 1.5 wide in x and z, from -0.35 to 2.10
     * high.
     */
    private static final Vector3fc[] EXTENTS = new Vector3fc[]{
        new Vector3f(-0.75F, -0.35F, -0.75F),
        new Vector3f(0.75F, 2.10F, 0.75F)
    };

    @Override
    public void submit(
        @Nullable RenderData renderData,
        PoseStack poseStack,
        SubmitNodeCollector submitNodeCollector,
        int lightCoords,
        int overlayCoords,
        boolean hasFoil,
        int outlineColor
    ) {
        // Null when the stack had no villager data, as extractArgument returns.
        if (renderData == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        // A client level is needed to construct the entity, so nothing is drawn without one.
        if (level == null) {
            return;
        }

        // Build a detached villager from the stored tag and render it at the origin
        var villager = EntityType.VILLAGER.create(
            level,
            EntitySpawnReason.COMMAND
        );
        if (villager == null) {
            return;
        }

        // After loading the tag, the fixed UUID, position and rotations overwrite what the tag
        // held, so the stored facing and place do not change how the model looks.
        Minecraft12111Compat.loadEntity(villager, renderData.villagerTag());
        villager.setUUID(new UUID(0L, 0L));
        villager.setPos(0.0D, 0.0D, 0.0D);
        villager.setYRot(0.0F);
        villager.setXRot(0.0F);
        villager.yHeadRot = 0.0F;
        villager.yBodyRot = 0.0F;

        var dispatcher = minecraft.getEntityRenderDispatcher();
        var cameraEntity = minecraft.getCameraEntity();
        // The dispatcher needs a camera entity; the villager itself stands in when there is none.
        dispatcher.prepare(minecraft.gameRenderer.getMainCamera(), cameraEntity != null ? cameraEntity : villager);
        var renderState = dispatcher.extractEntity(villager, 1.0F);
        // A zero position leaves placement entirely to the pose stack. Clearing name tag, score,
        // leash, passenger offset, fire and shadow keeps only the body, and light and outline come
        // from the item render call.
        renderState.x = 0.0D;
        renderState.y = 0.0D;
        renderState.z = 0.0D;
        renderState.distanceToCameraSq = 0.0D;
        renderState.displayFireAnimation = false;
        renderState.lightCoords = lightCoords;
        renderState.outlineColor = outlineColor;
        renderState.nameTag = null;
        renderState.scoreText = null;
        renderState.nameTagAttachment = null;
        renderState.passengerOffset = null;
        renderState.leashStates = null;
        renderState.shadowRadius = 0.0F;
        renderState.shadowPieces.clear();

        // Push and pop keep the context transform from leaking into whatever the collector draws
        // next.
        poseStack.pushPose();
        applyContextTransform(renderData.displayContext(), poseStack);
        var cameraRenderState = minecraft.gameRenderer.getGameRenderState().levelRenderState.cameraRenderState;
        dispatcher.submit(renderState, cameraRenderState, 0.0D, 0.0D, 0.0D, poseStack, submitNodeCollector);
        poseStack.popPose();
    }

    @Override
    public void getExtents(Consumer<Vector3fc> consumer) {
        // Both corners are passed, minimum first.
        for (Vector3fc extent : EXTENTS) {
            consumer.accept(extent);
        }
    }

    @Override
    @Nullable
    public RenderData extractArgument(ItemStack stack) {
        // Stacks without villager data give null, which makes submit return early; with no pushed
        // context the renderer falls back to NONE, which takes the default transform.
        return VillagerPickupItemData.read(stack)
            .map(data -> new RenderData(
                data.villagerTag(),
                PickedVillagerSpecialModelRenderContext.current().orElse(ItemDisplayContext.NONE)
            ))
            .orElse(null);
    }

    private static void applyContextTransform(ItemDisplayContext displayContext, PoseStack poseStack) {
        // Every hand case uses this as its second Y rotation: 270 plus the configured offset, so
        // an offset of -90 gives 180.
        float handheldRotationY = 270.0F + handheldRotationYOffsetDegrees();
        // Left and right hand differ only in the base Y rotation, mirrored about 180: 205/155 in
        // first person and 200/160 in third person.
        switch (displayContext) {
            case GUI -> applyTransform(
                poseStack,
                0.5D,
                0.20D,
                0.5D,
                -6.0F,
                0.0F,
                0.0F,
                GUI_SCALE,
                -1.32D,
                0.0D,
                GUI_OFFSET_Y,
                0.0D,
                0.0F,
                GUI_ROTATION_Y,
                0.0F
            );
            case GROUND -> applyTransform(
                poseStack,
                0.5D,
                0.08D,
                0.5D,
                0.0F,
                0.0F,
                0.0F,
                GROUND_SCALE,
                -1.28D,
                0.0D,
                1.0D,
                0.0D,
                0.0F,
                0.0F,
                0.0F
            );
            case FIXED -> applyTransform(
                poseStack,
                0.5D,
                0.12D,
                0.5D,
                0.0F,
                0.0F,
                0.0F,
                FIXED_SCALE,
                -1.30D,
                0.0D,
                1.0D,
                0.0D,
                0.0F,
                0.0F,
                0.0F
            );
            case FIRST_PERSON_LEFT_HAND -> applyTransform(
                poseStack,
                0.5D,
                0.24D,
                0.5D,
                -8.0F,
                205.0F,
                0.0F,
                FIRST_PERSON_SCALE,
                -1.22D,
                0.0D,
                HAND_OFFSET_Y,
                0.0D,
                0.0F,
                handheldRotationY,
                0.0F
            );
            case FIRST_PERSON_RIGHT_HAND -> applyTransform(
                poseStack,
                0.5D,
                0.24D,
                0.5D,
                -8.0F,
                155.0F,
                0.0F,
                FIRST_PERSON_SCALE,
                -1.22D,
                0.0D,
                HAND_OFFSET_Y,
                0.0D,
                0.0F,
                handheldRotationY,
                0.0F
            );
            case THIRD_PERSON_LEFT_HAND -> applyTransform(
                poseStack,
                0.5D,
                0.18D,
                0.5D,
                -4.0F,
                200.0F,
                0.0F,
                THIRD_PERSON_SCALE,
                -1.18D,
                0.0D,
                HAND_OFFSET_Y,
                0.0D,
                0.0F,
                handheldRotationY,
                0.0F
            );
            case THIRD_PERSON_RIGHT_HAND -> applyTransform(
                poseStack,
                0.5D,
                0.18D,
                0.5D,
                -4.0F,
                160.0F,
                0.0F,
                THIRD_PERSON_SCALE,
                -1.18D,
                0.0D,
                HAND_OFFSET_Y,
                0.0D,
                0.0F,
                handheldRotationY,
                0.0F
            );
            // Covers NONE and every context not listed above, HEAD among them.
            default -> applyTransform(
                poseStack,
                0.5D,
                0.14D,
                0.5D,
                0.0F,
                0.0F,
                0.0F,
                DEFAULT_SCALE,
                -1.24D,
                0.0D,
                1.0D,
                0.0D,
                0.0F,
                0.0F,
                0.0F
            );
        }
    }

    private static float handheldRotationYOffsetDegrees() {
        return VillagerOrdinanceConfigState.client().pickedVillagerRender().handheldRotationYOffsetDegrees();
    }

    /**
     * Steps run in this order: base translate, base rotation, scale, downward shift, second
     * rotation about the shifted point, final offset. GUI trace: move to (0.5, 0.20, 0.5), tilt -6
     * degrees about X, scale 0.4, then y -1.32 and +1.0 with no rotation between, a net -0.32
     * scaled units, that is -0.128 of a block.
     */
    private static void applyTransform(
        PoseStack poseStack,
        double baseTranslateX,
        double baseTranslateY,
        double baseTranslateZ,
        float baseRotationX,
        float baseRotationY,
        float baseRotationZ,
        float baseScale,
        double basePostScaleOffsetY,
        double offsetX,
        double offsetY,
        double offsetZ,
        float rotationX,
        float rotationY,
        float rotationZ
    ) {
        poseStack.translate(baseTranslateX, baseTranslateY, baseTranslateZ);
        applyRotation(poseStack, baseRotationX, baseRotationY, baseRotationZ);
        poseStack.scale(baseScale, baseScale, baseScale);
        poseStack.translate(0.0D, basePostScaleOffsetY, 0.0D);
        applyRotation(poseStack, rotationX, rotationY, rotationZ);
        poseStack.translate(offsetX, offsetY, offsetZ);
    }

    /**
     * Zero angles are skipped; rotations apply X, then Y, then Z.
     */
    private static void applyRotation(PoseStack poseStack, float rotationX, float rotationY, float rotationZ) {
        if (rotationX != 0.0F) {
            poseStack.mulPose(Axis.XP.rotationDegrees(rotationX));
        }
        if (rotationY != 0.0F) {
            poseStack.mulPose(Axis.YP.rotationDegrees(rotationY));
        }
        if (rotationZ != 0.0F) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(rotationZ));
        }
    }

    /**
     * Holds no state, so the codec is a unit codec; bake ignores the context and returns a new
     * renderer each time.
     */
    public record Unbaked() implements SpecialModelRenderer.Unbaked<RenderData> {
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

        @Override
        @Nullable
        public SpecialModelRenderer<RenderData> bake(SpecialModelRenderer.BakingContext context) {
            return new PickedVillagerSpecialModelRenderer();
        }

        @Override
        public MapCodec<? extends SpecialModelRenderer.Unbaked<RenderData>> type() {
            return MAP_CODEC;
        }
    }

    /**
     * The tag is copied so changes to the source tag after extraction are not seen by the render;
     * a null tag throws here.
     */
    public record RenderData(CompoundTag villagerTag, ItemDisplayContext displayContext) {
        public RenderData {
            villagerTag = villagerTag.copy();
        }
    }
}
