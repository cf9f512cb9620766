/*
 * Turns stored offer data back into OfferSnapshot lists, either from a persisted preview deck or
 * from serialized visible-offer tags paired with template metadata. Both paths deserialize each
 * tag into a MerchantOffer and pass it, with an OfferMeta, to offerSnapshot, which converts the
 * result, costs, enchantments, counts and XP into snapshot records.
 */
package art.arcane.pepsied.villagerordinance.network.server;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;
import art.arcane.pepsied.villagerordinance.persistence.PersistentPreviewDeck;
import art.arcane.pepsied.villagerordinance.persistence.PersistentPreviewEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

final class NearestMatchTradeProjection {
    private NearestMatchTradeProjection() {
    }

    /**
     * Produces one snapshot per deck entry, in deck order, and returns an unmodifiable list.
     */
    static List<OfferSnapshot> previewedOffersFromPersistentPreviewDeck(
            PersistentPreviewDeck previewDeck,
            int highestUnlockedTier
    ) {
        Objects.requireNonNull(previewDeck, "previewDeck");
        List<OfferSnapshot> previewedOffers = new ArrayList<>(previewDeck.entries().size());
        // Row index counts every entry from 0 in deck order, across tiers, and includes locked
        // entries.
        int absoluteRowIndex = 0;
        for (PersistentPreviewEntry entry : previewDeck.entries()) {
            MerchantOffer offer = Minecraft12111Compat.deserializeMerchantOffer(entry.offerTag());
            // An entry is visible when its tier is at or below the highest unlocked tier. For
            // example, with highest tier 2, a tier-2 entry is VISIBLE and a tier-3 entry is
            // LOCKED.
            OfferVisibility visibility = entry.tier() <= highestUnlockedTier
                    ? OfferVisibility.VISIBLE
                    : OfferVisibility.LOCKED;
            previewedOffers.add(offerSnapshot(
                    offer,
                    new OfferMeta(
                            visibility,
                            absoluteRowIndex,
                            entry.tier(),
                            entry.slotInTier()
                    )
            ));
            absoluteRowIndex++;
        }
        return List.copyOf(previewedOffers);
    }

    /**
     * Reuses the metadata of the template offer at the same index, but takes item data from the
     * stored tags.
     */
    static List<OfferSnapshot> visibleOfferSnapshotsFromTags(
            List<CompoundTag> visibleOfferTags,
            List<OfferSnapshot> templateVisibleOffers
    ) {
        Objects.requireNonNull(visibleOfferTags, "visibleOfferTags");
        Objects.requireNonNull(templateVisibleOffers, "templateVisibleOffers");
        // Tags and templates must line up one to one. For example, 3 tags against 4 templates
        // returns an empty list rather than mismatched pairs, and no tags at all also returns an
        // empty list.
        if (visibleOfferTags.isEmpty() || visibleOfferTags.size() != templateVisibleOffers.size()) {
            return List.of();
        }
        List<OfferSnapshot> visibleOffers = new ArrayList<>(visibleOfferTags.size());
        for (int offerIndex = 0; offerIndex < visibleOfferTags.size(); offerIndex++) {
            // Forces VISIBLE whatever the template's visibility is.
            OfferMeta meta = templateVisibleOffers.get(offerIndex).meta().withVisibility(OfferVisibility.VISIBLE);
            visibleOffers.add(offerSnapshot(
                    Minecraft12111Compat.deserializeMerchantOffer(visibleOfferTags.get(offerIndex)),
                    meta
            ));
        }
        return List.copyOf(visibleOffers);
    }

    /**
     * Enchantment levels are raised to at least 1, and the list is sorted by id so equal
     * enchantment sets always produce the same order.
     */
    private static List<EnchantmentSnapshot> enchantmentSnapshots(ItemStack stack) {
        List<EnchantmentSnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<Identifier, Integer> enchantmentEntry : Minecraft12111Compat.enchantmentIdsAndLevels(stack).entrySet()) {
            snapshots.add(new EnchantmentSnapshot(
                    resourceLocationString(enchantmentEntry.getKey()),
                    Math.max(1, enchantmentEntry.getValue())
            ));
        }
        snapshots.sort(Comparator.comparing(EnchantmentSnapshot::enchantmentId));
        return List.copyOf(snapshots);
    }

    private static ItemStackSnapshot itemStackSnapshot(ItemStack stack) {
        // An empty stack becomes an air placeholder with count 0, its empty flag set, and an empty
        // serialized string, without consulting the registry.
        if (stack.isEmpty()) {
            return new ItemStackSnapshot("minecraft:air", 0, true, "");
        }
        return new ItemStackSnapshot(
                resourceLocationString(BuiltInRegistries.ITEM.getKey(stack.getItem())),
                Math.max(0, stack.getCount()),
                false,
                Minecraft12111Compat.serializeItemStack(stack)
        );
    }

    /**
     * The base cost count and the XP are clamped at 0; enchantments are read from the result item
     * only.
     */
    private static OfferSnapshot offerSnapshot(MerchantOffer offer, OfferMeta meta) {
        return new OfferSnapshot(
                meta,
                itemStackSnapshot(offer.getResult()),
                itemStackSnapshot(offer.getCostA()),
                itemStackSnapshot(offer.getCostB()),
                enchantmentSnapshots(offer.getResult()),
                Math.max(0, offer.getBaseCostA().getCount()),
                offer.isOutOfStock(),
                Math.max(0, offer.getXp())
        );
    }

    /**
     * A null identifier is reported as "minecraft:unknown" instead of throwing.
     */
    private static String resourceLocationString(Identifier location) {
        return location == null ? "minecraft:unknown" : location.toString();
    }
}
