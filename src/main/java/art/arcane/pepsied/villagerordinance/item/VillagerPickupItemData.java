/*
 * Carries a captured villager as a copy of its entity NBT plus optional persistent state, and
 * moves it in and out of an item stack's custom tag under one root key. capture snapshots a live
 * villager, write stores the data on a stack and read rebuilds it. reboundTo makes a copy whose
 * state is keyed to a new villager UUID. displayName derives an item name from the saved NBT.
 */
package art.arcane.pepsied.villagerordinance.item;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCache;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistentState;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistentStateCodec;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;

public record VillagerPickupItemData(CompoundTag villagerTag, Optional<VillagerPersistentState> persistentState) {
    /**
     * The stack layout is a root compound holding the villager compound and, only when state
     * exists, the state encoded as a string.
     */
    private static final String ROOT_TAG = "VillagerOrdinancePickup";
    private static final String VILLAGER_TAG_KEY = "Villager";
    private static final String PERSISTENT_STATE_KEY = "PersistentState";

    public VillagerPickupItemData {
        // The tag is copied, so changes the caller later makes to its own tag do not reach this
        // record.
        villagerTag = Objects.requireNonNull(villagerTag, "villagerTag").copy();
        persistentState = Objects.requireNonNull(persistentState, "persistentState");
    }

    public static VillagerPickupItemData capture(Villager villager, Optional<VillagerPersistentState> persistentState) {
        Objects.requireNonNull(villager, "villager");
        return new VillagerPickupItemData(Minecraft12111Compat.saveEntityWithoutId(villager), persistentState);
    }

    public static Optional<VillagerPickupItemData> read(ItemStack stack) {
        Objects.requireNonNull(stack, "stack");
        CompoundTag root = Minecraft12111Compat.readCustomTag(stack, ROOT_TAG);
        // A stack that has never been written has no root, so it reads as empty.
        if (root == null) {
            return Optional.empty();
        }
        Optional<CompoundTag> villagerTag = root.getCompound(VILLAGER_TAG_KEY)
                .map(CompoundTag::copy);
        // A root without a villager compound counts as no data, even if a state string is present.
        if (villagerTag.isEmpty()) {
            return Optional.empty();
        }
        // A missing state string gives an empty state rather than a failed read.
        Optional<VillagerPersistentState> persistentState = root.getString(PERSISTENT_STATE_KEY)
                .map(VillagerPersistentStateCodec::decode);
        return Optional.of(new VillagerPickupItemData(villagerTag.get(), persistentState));
    }

    public void write(ItemStack stack) {
        Objects.requireNonNull(stack, "stack");
        CompoundTag root = new CompoundTag();
        root.put(VILLAGER_TAG_KEY, villagerTag.copy());
        // The state key is written only when state is present, which is what read treats as empty
        // state.
        persistentState.ifPresent(state -> root.putString(
                PERSISTENT_STATE_KEY,
                VillagerPersistentStateCodec.encode(state)
        ));
        Minecraft12111Compat.writeCustomTag(stack, ROOT_TAG, root);
    }

    /**
     * Only the persistent state changes; the villager NBT is copied unchanged.
     */
    public VillagerPickupItemData reboundTo(UUID newVillagerUuid) {
        Objects.requireNonNull(newVillagerUuid, "newVillagerUuid");
        return new VillagerPickupItemData(
                villagerTag.copy(),
                persistentState.map(state -> rebindPersistentState(state, newVillagerUuid))
        );
    }

    public Component displayName() {
        // The name is chosen in order. A CustomName parsed as a JSON component comes first, shown
        // in white. Next is the profession's translated name, and last the generic villager name.
        Component customName = villagerTag.getString("CustomName")
                .map(Minecraft12111Compat::parseComponentJson)
                .orElse(null);
        if (customName != null) {
            return customName.copy().withStyle(ChatFormatting.WHITE);
        }

        Identifier professionId = villagerTag.getCompound("VillagerData")
                .flatMap(villagerData -> villagerData.getString("profession"))
                .map(Identifier::tryParse)
                .orElse(null);
        // The namespace is dropped, so profession "minecraft:farmer" gives key
        // "entity.minecraft.villager.farmer". A missing, unparsable or "minecraft:none" profession
        // falls through to the generic name.
        if (professionId != null && !"minecraft:none".equals(professionId.toString())) {
            return Component.translatable("entity.minecraft.villager." + professionId.getPath());
        }

        return Component.translatable("entity.minecraft.villager");
    }

    private static VillagerPersistentState rebindPersistentState(
            VillagerPersistentState persistentState,
            UUID newVillagerUuid
    ) {
        // The locked trade cache is rebuilt under the new UUID, keeping its profession, tier and
        // previewed offers. The other state fields are passed through as they are.
        Optional<LockedTradeCache> reboundCache = persistentState.lockedTradeCache()
                .map(cache -> LockedTradeCache.create(
                        newVillagerUuid,
                        cache.professionId(),
                        cache.highestUnlockedTier(),
                        cache.previewedOffers()
                ));
        return new VillagerPersistentState(
                newVillagerUuid,
                reboundCache,
                persistentState.persistentPreviewDeck(),
                persistentState.storedConditionTree(),
                persistentState.nearestMatchCandidates()
        );
    }
}
