/*
 * Checks ItemStackSnapshotNbt, which reads old-style NBT paths such as StoredEnchantments[0].id or
 * display.Name from a snapshot's serialized stack text, whether that text holds a legacy tag or
 * component data. The tests cover a stack written through the compat layer, which value wins and
 * what comes back empty when a path cannot resolve, the exact errors for malformed paths, and how
 * effect ids are canonicalized, ordered and deduplicated. Each lookup runs on a paper snapshot
 * that holds the given text.
 */
package art.arcane.pepsied.villagerordinance.offer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import org.junit.jupiter.api.Test;

class ItemStackSnapshotNbtTest {
    private static ItemStackSnapshot snapshot(String stackNbt) {
        // Item id, count and empty flag are fixed, so only the stack text changes between lookups.
        return new ItemStackSnapshot("minecraft:paper", 1, false, stackNbt);
    }

    private static Optional<String> valueAt(String stackNbt, String path) {
        return ItemStackSnapshotNbt.itemTagValueAtPath(snapshot(stackNbt), path);
    }

    @Test
    void readsLegacyPathsFromAStackSerializedByTheCompatLayer() {
        // Vanilla registries are needed both to look up enchantment holders and to serialize the
        // stack with registry context.
        HolderLookup.Provider registries = VanillaRegistries.createLookup();
        HolderLookup.RegistryLookup<Enchantment> enchantments = registries.lookupOrThrow(Registries.ENCHANTMENT);
        ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        stored.set(enchantments.getOrThrow(Enchantments.SHARPNESS), 3);
        stored.set(enchantments.getOrThrow(Enchantments.MENDING), 1);
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        // The custom name is read back through the legacy display.Name path as JSON text.
        book.set(DataComponents.CUSTOM_NAME, Component.literal("Hi"));
        CompoundTag custom = new CompoundTag();
        custom.putInt("Rank", 7);
        // A custom tag named Guild, which becomes the Guild.Rank path.
        Minecraft12111Compat.writeCustomTag(book, "Guild", custom);
        // Serializing inside the registry context lets the enchantment holders be written by id.
        String stackNbt = Minecraft12111Compat.withSerializationContext(registries, () -> Minecraft12111Compat.serializeItemStack(book));

        // Ids are sorted, so mending comes first whatever order the levels were set in.
        assertEquals(Optional.of("minecraft:mending"), valueAt(stackNbt, "StoredEnchantments[0].id"));
        // Sharpness sorts after mending, so its level 3 sits at index 1.
        assertEquals(Optional.of("3"), valueAt(stackNbt, "StoredEnchantments[1].lvl"));
        assertEquals(Optional.of("{\"text\":\"Hi\"}"), valueAt(stackNbt, "display.Name"));
        assertEquals(Optional.of("7"), valueAt(stackNbt, "Guild.Rank"));
        // Flattening keeps only the leaves whose path passes the filter: here Guild.Rank and the
        // first enchantment id, with their values as text.
        assertEquals(
                List.of(new ItemStackSnapshotNbt.NbtPathValue("Guild.Rank", "7"), new ItemStackSnapshotNbt.NbtPathValue("StoredEnchantments[0].id", "minecraft:mending")),
                ItemStackSnapshotNbt.flattenItemTagLeafValues(snapshot(stackNbt), path -> path.startsWith("Guild") || path.endsWith("[0].id"))
        );
    }

    @Test
    void legacyTagWinsAndUnresolvablePathsAreEmpty() {
        // Both the legacy tag and custom_data carry Name, with the values x and y.
        String both = "{id:\"minecraft:paper\",count:1,tag:{a:{b:[1.5d,2.5d]},Name:\"x\"},components:{\"minecraft:custom_data\":{Name:\"y\"}}}";
        assertEquals(Optional.of("x"), valueAt(both, "Name"));
        assertEquals(Optional.of("1"), valueAt(both, "a.b[0]"));
        // List entries are read by zero-based index. Index 2 is past the two entries, and a
        // negative index never resolves.
        assertEquals(Optional.empty(), valueAt(both, "a.b[2]"));
        assertEquals(Optional.empty(), valueAt(both, "a.b[-1]"));
        // A path that goes on below a string leaf gives empty rather than an error.
        assertEquals(Optional.empty(), valueAt(both, "Name.deeper"));
        assertEquals(Optional.empty(), valueAt(both, "missing"));
        // With no tag and empty components, nothing resolves.
        assertEquals(Optional.empty(), valueAt("{id:\"minecraft:paper\",count:1,components:{}}", "Name"));
        // Text that does not parse as SNBT gives empty instead of throwing.
        assertEquals(Optional.empty(), valueAt("{not snbt", "Name"));
        // An empty snapshot resolves nothing, even when its text holds the data.
        assertEquals(Optional.empty(), ItemStackSnapshotNbt.itemTagValueAtPath(new ItemStackSnapshot("minecraft:air", 0, true, both), "Name"));
        // Levels that are not numeric are dropped and levels below 1 are raised to 1.
        String levels = "{id:\"minecraft:paper\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:a\":0,\"minecraft:b\":\"x\"}}}}";
        // minecraft:a at level 0 is raised to 1 and becomes entry 0. minecraft:b has a non-numeric
        // level and is dropped, so there is no entry 1.
        assertEquals(Optional.of("1"), valueAt(levels, "Enchantments[0].lvl"));
        assertEquals(Optional.empty(), valueAt(levels, "Enchantments[1].id"));
    }

    @Test
    void malformedPathsThrowBeforeAnyDataIsRead() {
        // Each bad form has its own message, which quotes the path as it was given.
        assertEquals("NBT path must not be blank", assertThrows(IllegalArgumentException.class, () -> ItemStackSnapshotNbt.validatePath("  ")).getMessage());
        assertEquals("NBT path contains an empty segment: a..b", assertThrows(IllegalArgumentException.class, () -> ItemStackSnapshotNbt.validatePath("a..b")).getMessage());
        assertEquals("NBT path segment is missing ']': a[1", assertThrows(IllegalArgumentException.class, () -> ItemStackSnapshotNbt.validatePath("a[1")).getMessage());
        assertEquals("NBT path list index must not be blank: a[ ]", assertThrows(IllegalArgumentException.class, () -> ItemStackSnapshotNbt.validatePath("a[ ]")).getMessage());
        assertEquals("NBT path list index must be numeric: a[x]", assertThrows(IllegalArgumentException.class, () -> ItemStackSnapshotNbt.validatePath("a[x]")).getMessage());
        assertEquals("NBT path segment is invalid: a[1]b", assertThrows(IllegalArgumentException.class, () -> ItemStackSnapshotNbt.validatePath("a[1]b")).getMessage());
        // The path is validated before the snapshot is read, so even an empty snapshot throws on a
        // bad path.
        assertThrows(IllegalArgumentException.class, () -> ItemStackSnapshotNbt.itemTagValueAtPath(new ItemStackSnapshot("minecraft:air", 0, true), "a..b"));
        // A path may begin with an index and chain indexes; this one must pass without throwing.
        ItemStackSnapshotNbt.validatePath("[0][1].a");
    }

    @Test
    void effectIdsAreCanonicalOrderedAndDeduplicated() {
        String stew = "{id:\"minecraft:suspicious_stew\",count:1,components:{"
                + "\"minecraft:suspicious_stew_effects\":[{id:\"Minecraft:Nausea\",duration:\"long\"},{id:10}],"
                + "\"minecraft:potion_contents\":{potion:\"minecraft:swiftness\",custom_effects:[{id:1,duration:5,amplifier:2b,hidden_effect:{id:10}},{id:\"minecraft:nausea\"}]}}}";
        ItemStackSnapshot snapshot = snapshot(stew);

        // Ids from the stew effects and the potion's custom effects are merged, lower-cased and
        // mapped from numbers, then deduplicated and sorted. Nausea is written twice in different
        // case but listed once.
        assertEquals(List.of("minecraft:nausea", "minecraft:regeneration", "minecraft:speed"), ItemStackSnapshotNbt.effectIds(snapshot));
        assertEquals(Optional.of("minecraft:nausea"), valueAt(stew, "Effects[0].EffectId"));
        assertEquals(Optional.empty(), valueAt(stew, "Effects[0].EffectDuration"));
        // The potion id is returned as stored and is not turned into the effect it gives.
        assertEquals(Optional.of("minecraft:swiftness"), valueAt(stew, "Potion"));
        // The byte 2b comes back as plain 2.
        assertEquals(Optional.of("2"), valueAt(stew, "CustomPotionEffects[0].Amplifier"));
        // Nested ids are not effect paths, so the number is not mapped.
        assertEquals(Optional.of("10"), valueAt(stew, "CustomPotionEffects[0].HiddenEffect.Id"));

        // Surrounding spaces and an upper-case ID still count as an effect path.
        assertTrue(ItemStackSnapshotNbt.isEffectPath(" CustomPotionEffects[3].ID "));
        assertFalse(ItemStackSnapshotNbt.isEffectPath("CustomPotionEffects[0].HiddenEffect.Id"));
        // On an effect path the expected value is trimmed, and a numeric id is mapped to a name.
        // So " 1 " and Minecraft:Speed both become minecraft:speed.
        assertEquals("minecraft:speed", ItemStackSnapshotNbt.canonicalizeExpectedValue("Effects[0].EffectId", " 1 "));
        assertEquals("minecraft:speed", ItemStackSnapshotNbt.canonicalizeExpectedValue("Effects[0].EffectId", "Minecraft:Speed"));
        // Ids outside the legacy table come from the effect registry; unknown ones stay numbers.
        assertEquals("minecraft:speed", ItemStackSnapshotNbt.canonicalizeExpectedValue("Effects[0].EffectId", "0"));
        assertEquals("999", ItemStackSnapshotNbt.canonicalizeExpectedValue("Effects[0].EffectId", "999"));
        // On a path that is not an effect path, the value is returned untouched, spaces and case
        // included.
        assertEquals("Minecraft:Speed", ItemStackSnapshotNbt.canonicalizeExpectedValue("display.Name", " Minecraft:Speed "));
    }
}
