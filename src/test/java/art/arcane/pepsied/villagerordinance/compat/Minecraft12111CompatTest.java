/*
 * Exercises the `Minecraft12111Compat` helpers against vanilla registries built once for the
 * class. The tests cover item stacks and merchant offers that must round-trip through their
 * serialized text, custom tags that must be copied when written, and registry-bound serialization
 * that only works inside `withSerializationContext`, whose contexts nest and are restored on exit.
 * They also cover enchantment lookups through the current context, and entity save and load along
 * with profession ids.
 */
package art.arcane.pepsied.villagerordinance.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;

class Minecraft12111CompatTest {
    /**
     * Built once and shared by every test; the serialization context hands it to the compat
     * helpers, and the decoding at the first test uses it directly.
     */
    private static final HolderLookup.Provider REGISTRIES = VanillaRegistries.createLookup();
    private static final Identifier SHARPNESS = Identifier.withDefaultNamespace("sharpness");
    private static final Identifier MENDING = Identifier.withDefaultNamespace("mending");

    /**
     * Builds an enchanted book whose stored enchantments are Sharpness 4 and Mending 1, the
     * registry-bound data that needs a serialization context.
     */
    private static ItemStack enchantedBook() {
        HolderLookup.RegistryLookup<Enchantment> enchantments = REGISTRIES.lookupOrThrow(Registries.ENCHANTMENT);
        ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        stored.set(enchantments.getOrThrow(Enchantments.SHARPNESS), 4);
        stored.set(enchantments.getOrThrow(Enchantments.MENDING), 1);
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        return book;
    }

    /**
     * Runs `action` with the shared registries as the current serialization context and returns
     * its result.
     */
    private static <T> T inContext(Supplier<T> action) {
        return Minecraft12111Compat.withSerializationContext(REGISTRIES, action);
    }

    @Test
    void itemStackRoundTripsThroughItsSerializedText() throws CommandSyntaxException {
        ItemStack book = enchantedBook();
        CompoundTag custom = new CompoundTag();
        custom.putString("Owner", "Ann");
        Minecraft12111Compat.writeCustomTag(book, "Guild", custom);
        // Changing the tag after writing must not reach the stack; the owner read back below is
        // the value set before this line.
        custom.putString("Owner", "changed after writing");

        String text = inContext(() -> Minecraft12111Compat.serializeItemStack(book));
        // The text is decoded with the vanilla item codec rather than a compat reader, so the
        // serialized form must be valid vanilla SNBT for these registries.
        ItemStack decoded = ItemStack.CODEC.parse(REGISTRIES.createSerializationContext(NbtOps.INSTANCE), TagParser.parseCompoundFully(text)).getOrThrow();

        assertTrue(ItemStack.isSameItemSameComponents(book, decoded));
        assertEquals(Map.of(SHARPNESS, 4, MENDING, 1), Minecraft12111Compat.enchantmentIdsAndLevels(decoded));
        assertTrue(Minecraft12111Compat.itemHasEnchantment(decoded, MENDING));
        assertEquals(Optional.of("Ann"), Minecraft12111Compat.readCustomTag(decoded, "Guild").getString("Owner"));
        // Reading a missing custom key and reading a stack with no custom data both give null.
        assertNull(Minecraft12111Compat.readCustomTag(decoded, "Missing"));
        assertNull(Minecraft12111Compat.readCustomTag(new ItemStack(Items.PAPER), "Guild"));
        // A sword's own enchantments are read, not stored ones.
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        sword.set(DataComponents.STORED_ENCHANTMENTS, book.get(DataComponents.STORED_ENCHANTMENTS));
        assertEquals(Map.of(), Minecraft12111Compat.enchantmentIdsAndLevels(sword));
    }

    @Test
    void merchantOfferRoundTripsWithItsPriceState() {
        // The first cost is 12 emeralds and the second 1 book, for the enchanted book; the offer
        // has 2 uses, a maximum of 12, 5 XP and a price multiplier of 0.2.
        MerchantOffer offer = new MerchantOffer(
                new ItemCost(Items.EMERALD.builtInRegistryHolder(), 12, DataComponentExactPredicate.EMPTY),
                Optional.of(new ItemCost(Items.BOOK, 1)),
                enchantedBook(),
                2,
                12,
                5,
                0.2F);
        // The special price difference is applied on top of the base cost, which is why the
        // decoded first cost reads 9.
        offer.setSpecialPriceDiff(-3);

        MerchantOffer decoded = inContext(() -> Minecraft12111Compat.deserializeMerchantOffer(Minecraft12111Compat.serializeMerchantOffer(offer)));

        // The first cost comes out as 12 + (-3) = 9 with no demand, so this checks that the
        // special price difference survived, not a changed base count.
        assertEquals(List.of(9, 1, 2, 12, 5, -3), List.of(decoded.getCostA().getCount(), decoded.getCostB().getCount(), decoded.getUses(),
                decoded.getMaxUses(), decoded.getXp(), decoded.getSpecialPriceDiff()));
        assertEquals(0.2F, decoded.getPriceMultiplier());
        assertTrue(decoded.getCostB().is(Items.BOOK));
        assertTrue(ItemStack.isSameItemSameComponents(offer.getResult(), decoded.getResult()));
        // Serializing the decoded offer gives the same text as the original, so the round trip
        // loses nothing that is serialized.
        assertEquals(inContext(() -> Minecraft12111Compat.serializeMerchantOffer(offer)), inContext(() -> Minecraft12111Compat.serializeMerchantOffer(decoded)));
        // The copy is separate: raising its uses leaves the original at 2.
        MerchantOffer copy = Minecraft12111Compat.copyMerchantOffer(offer);
        copy.increaseUses();
        assertEquals(2, offer.getUses());
    }

    @Test
    void registryBoundDataNeedsASerializationContextWhichNestsAndIsRestored() {
        ItemStack book = enchantedBook();
        // With no context set, a stack with registry-bound enchantments cannot be serialized,
        // while a plain emerald stack still can.
        assertThrows(IllegalStateException.class, () -> Minecraft12111Compat.serializeItemStack(book));
        assertFalse(Minecraft12111Compat.serializeItemStack(new ItemStack(Items.EMERALD, 2)).isBlank());

        HolderLookup.Provider other = VanillaRegistries.createLookup();
        String inner = Minecraft12111Compat.withSerializationContext(REGISTRIES, () -> {
            // The inner context replaces the outer one only while its action runs.
            String nested = Minecraft12111Compat.withSerializationContext(other, () -> Minecraft12111Compat.serializeItemStack(book));
            // Back in the outer context, serializing gives the same text, since both lookups are
            // built from the same vanilla data.
            assertEquals(nested, Minecraft12111Compat.serializeItemStack(book));
            return nested;
        });
        assertTrue(inner.contains("\"minecraft:sharpness\":4"));
        // After the outermost call returns, no context remains and serialization fails again.
        assertThrows(IllegalStateException.class, () -> Minecraft12111Compat.serializeItemStack(book));
    }

    @Test
    void enchantmentRegistryIsReadThroughTheCurrentContext() {
        // Every enchantment helper below resolves ids through the registries of the current
        // context.
        Minecraft12111Compat.withSerializationContext(REGISTRIES, () -> {
            assertTrue(Minecraft12111Compat.isRegisteredEnchantmentId(SHARPNESS));
            assertFalse(Minecraft12111Compat.isRegisteredEnchantmentId(Identifier.withDefaultNamespace("smite")));
            // A null id is reported as not registered instead of failing.
            assertFalse(Minecraft12111Compat.isRegisteredEnchantmentId(null));
            assertTrue(Minecraft12111Compat.registeredEnchantmentIds().containsAll(Set.of(SHARPNESS, MENDING)));
            assertEquals(5, Minecraft12111Compat.enchantmentById(SHARPNESS).getMaxLevel());
            assertEquals(Enchantment.getFullname(REGISTRIES.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SHARPNESS), 2).getString(),
                    Minecraft12111Compat.enchantmentFullName(SHARPNESS, 2).getString());
            // For an id that the check above reports as unregistered, the full name falls back to
            // the id's text.
            assertEquals("minecraft:smite", Minecraft12111Compat.enchantmentFullName(Identifier.withDefaultNamespace("smite"), 2).getString());
        });
    }

    @Test
    void entitySaveLoadsIntoAnotherEntityAndProfessionsMapToIds() {
        // Supplies the overworld that the golems are created in.
        MinecraftServer server = new MinecraftServer();
        IronGolem golem = EntityType.IRON_GOLEM.create(server.overworld(), EntitySpawnReason.COMMAND);
        // Sets a known position and rotation so the loaded copy's block position can be compared
        // with the original's.
        golem.snapTo(1.5, 64, -2.5, 90.0F, 0.0F);
        golem.addTag("guard");
        CompoundTag saved = Minecraft12111Compat.saveEntityWithoutId(golem);

        IronGolem loaded = EntityType.IRON_GOLEM.create(server.overworld(), EntitySpawnReason.COMMAND);
        // Loading copies the saved UUID, position and tags into a separately created golem.
        Minecraft12111Compat.loadEntity(loaded, saved);

        assertEquals(golem.getUUID(), loaded.getUUID());
        assertEquals(golem.blockPosition(), loaded.blockPosition());
        assertEquals(Set.of("guard"), loaded.entityTags());
        // Re-saving the loaded golem gives a tag equal to the first save, so load followed by save
        // is lossless.
        assertEquals(saved, Minecraft12111Compat.saveEntityWithoutId(loaded));
        assertEquals(Identifier.withDefaultNamespace("librarian"),
                Minecraft12111Compat.professionId(Minecraft12111Compat.villagerProfessionHolder(VillagerProfession.LIBRARIAN)));
        // A null profession holder maps to a null id.
        assertNull(Minecraft12111Compat.professionId(null));
    }
}
