/*
 * Runs the client side of a villager locate search: a query is checked against the client
 * registries, then sent to the server with a fresh request id and the configured search distance.
 * When a reply arrives, it is accepted only if its id matches the outstanding request; its
 * villagers become highlight targets until a game-time deadline. Each tick the targets are dropped
 * when the deadline passes, a merchant screen opens, or the world goes away. Rendering code asks
 * shouldForceGlow per entity against the same static target map.
 */
package art.arcane.pepsied.villagerordinance.client.locate;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.config.ClientConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.client.ClientPacketSender;
import art.arcane.pepsied.villagerordinance.network.model.VillagerLocateQueryType;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SLocateVillagersByEnchantmentPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CLocateVillagersByEnchantmentPayload;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class VillagerLocateClientController {
    /**
     * Keyed by villager UUID in insertion order; only applyLocateResult adds to it and only clear
     * empties it.
     */
    private static final Map<UUID, VillagerTarget> ACTIVE_TARGETS = new LinkedHashMap<>();
    /**
     * Long.MIN_VALUE means no request is outstanding; ids come from nextRequestId, which starts at
     * 1 and counts up, so each new request gets a different id.
     */
    private static long pendingRequestId = Long.MIN_VALUE;
    private static long nextRequestId = 1L;
    /**
     * Game tick at which highlighting ends; Long.MIN_VALUE while nothing is highlighted.
     */
    private static long expireGameTime = Long.MIN_VALUE;

    private VillagerLocateClientController() {
    }

    /**
     * Returns 1 once the request is sent and 0 on any error, the success/failure count a command
     * callback expects.
     */
    public static int requestLocate(
        VillagerLocateQueryType queryType,
        String rawQueryId,
        ClientPacketSender packetSender,
        FeedbackSink feedbackSink
    ) {
        Objects.requireNonNull(queryType, "queryType");
        Objects.requireNonNull(packetSender, "packetSender");
        Objects.requireNonNull(feedbackSink, "feedbackSink");
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            feedbackSink.error(Component.translatable("command.villager_ordinance.locate.no_world"));
            return 0;
        }

        Optional<String> queryId = normalizedQueryId(queryType, rawQueryId);
        if (queryId.isEmpty()) {
            feedbackSink.error(Component.translatable(invalidQueryTranslationKey(queryType), rawQueryId));
            return 0;
        }

        // Old highlights are removed before sending, and overwriting pendingRequestId makes any
        // late reply to an earlier request fail the id check in applyLocateResult.
        clear(minecraft);
        // The sanitized distance both goes into the payload and appears in the searching message,
        // so the two always agree.
        ClientConfigModel.LocateCommandConfig locateConfig = VillagerOrdinanceConfigState.client().locateCommand().sanitized();
        long requestId = nextRequestId++;
        pendingRequestId = requestId;
        packetSender.send(new C2SLocateVillagersByEnchantmentPayload(
            queryType,
            queryId.get(),
            locateConfig.locateDistanceBlocks(),
            requestId
        ));
        feedbackSink.feedback(Component.translatable(
            "command.villager_ordinance.locate.searching",
            queryId.get(),
            locateConfig.locateDistanceBlocks()
        ));
        return 1;
    }

    public static void applyLocateResult(S2CLocateVillagersByEnchantmentPayload payload) {
        Objects.requireNonNull(payload, "payload");
        Minecraft minecraft = Minecraft.getInstance();
        // Ignore stale responses to superseded requests
        if (payload.requestId() != pendingRequestId || minecraft.player == null || minecraft.level == null) {
            return;
        }

        // Resetting the id first means a second copy of the same reply is ignored.
        pendingRequestId = Long.MIN_VALUE;
        // Clearing happens before the allowed/empty checks, so a disabled or empty reply still
        // removes earlier highlights.
        clear(minecraft);
        if (!payload.allowed()) {
            minecraft.player.sendSystemMessage(Component.translatable("command.villager_ordinance.locate.disabled"));
            return;
        }
        if (payload.matchingVillagers().isEmpty()) {
            minecraft.player.sendSystemMessage(Component.translatable(
                "command.villager_ordinance.locate.none",
                payload.queryId()
            ));
            return;
        }

        // Targets with the same UUID collapse to one entry, the later one winning.
        for (VillagerTarget target : payload.matchingVillagers()) {
            ACTIVE_TARGETS.put(target.villagerUuid(), target);
        }
        // Seconds become game ticks at 20 per second: a 10-second glow set at tick 5000 expires at
        // tick 5200.
        expireGameTime = minecraft.level.getGameTime()
            + VillagerOrdinanceConfigState.client().locateCommand().sanitized().glowDurationSeconds() * 20L;
        minecraft.player.sendSystemMessage(Component.translatable(
            "command.villager_ordinance.locate.found",
            payload.matchingVillagers().size(),
            payload.queryId(),
            VillagerOrdinanceConfigState.client().locateCommand().sanitized().glowDurationSeconds()
        ));
    }

    public static void tick(Minecraft minecraft) {
        Objects.requireNonNull(minecraft, "minecraft");
        // Leaving the world also forgets the pending request, so its reply is dropped if it comes
        // in later.
        if (minecraft.player == null || minecraft.level == null) {
            clear(minecraft);
            pendingRequestId = Long.MIN_VALUE;
            return;
        }
        if (ACTIVE_TARGETS.isEmpty()) {
            return;
        }
        // The >= check clears the targets on the expiry tick itself; a merchant screen ends the
        // highlight early.
        if (minecraft.screen instanceof MerchantScreen || minecraft.level.getGameTime() >= expireGameTime) {
            clear(minecraft);
        }
    }

    /**
     * Leaves pendingRequestId alone, so an outstanding request can still accept its reply after a
     * clear.
     */
    public static void clear(Minecraft minecraft) {
        ACTIVE_TARGETS.clear();
        expireGameTime = Long.MIN_VALUE;
    }

    /**
     * Both the UUID and the network entity id must match, so an entity with the stored UUID but a
     * different id is not highlighted.
     */
    public static boolean shouldForceGlow(Entity entity) {
        Objects.requireNonNull(entity, "entity");
        VillagerTarget target = ACTIVE_TARGETS.get(entity.getUUID());
        return target != null && target.entityId() == entity.getId();
    }

    private static Optional<String> normalizedQueryId(VillagerLocateQueryType queryType, String rawQueryId) {
        // Null counts as empty; input is trimmed and lowercased with Locale.ROOT, so " Sharpness "
        // becomes "sharpness" and then "minecraft:sharpness" below.
        String trimmed = Objects.requireNonNullElse(rawQueryId, "").trim().toLowerCase(Locale.ROOT);
        if (trimmed.isBlank()) {
            return Optional.empty();
        }

        // Ids without a namespace get "minecraft:"; tryParse returns null for text that is not a
        // legal identifier.
        Identifier identifier = Identifier.tryParse(trimmed.contains(":") ? trimmed : "minecraft:" + trimmed);
        if (identifier == null) {
            return Optional.empty();
        }
        // Validity is checked against client-side registries; enchantments go through the compat
        // helper instead of a built-in registry.
        boolean valid = switch (queryType) {
            case ENCHANTMENT -> Minecraft12111Compat.isRegisteredEnchantmentId(identifier);
            case PROFESSION -> BuiltInRegistries.VILLAGER_PROFESSION.containsKey(identifier);
            case ITEM, SELL_ITEM, FIRST_BUY_ITEM, SECOND_BUY_ITEM -> BuiltInRegistries.ITEM.containsKey(identifier);
        };
        if (!valid) {
            return Optional.empty();
        }
        // The result is the full namespace:path form that is sent to the server and echoed in
        // messages.
        return Optional.of(identifier.toString());
    }

    private static String invalidQueryTranslationKey(VillagerLocateQueryType queryType) {
        return switch (queryType) {
            case ENCHANTMENT -> "command.villager_ordinance.locate.invalid_enchantment";
            case PROFESSION -> "command.villager_ordinance.locate.invalid_profession";
            case ITEM, SELL_ITEM, FIRST_BUY_ITEM, SECOND_BUY_ITEM -> "command.villager_ordinance.locate.invalid_item";
        };
    }

    /**
     * Callers may supply a single lambda; error then falls back to the normal feedback channel
     * unless overridden.
     */
    @FunctionalInterface
    public interface FeedbackSink {
        void feedback(Component message);

        default void error(Component message) {
            this.feedback(message);
        }
    }
}
