/*
 * Rebuilds a client ItemStack from an ItemStackSnapshot. It tries the serialized NBT first, then a
 * plain stack of the registered item, and finally a barrier stack.
 */
package art.arcane.pepsied.villagerordinance.client;

import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ClientItemStackSnapshots {
    private ClientItemStackSnapshots() {
    }

    public static ItemStack toClientItemStack(ItemStackSnapshot snapshot) {
        if (snapshot.empty()) {
            return ItemStack.EMPTY;
        }

        // A blank NBT string, a parse error or an empty codec result all fall through to the
        // id-based path. That loses components, but the item still shows.
        if (!snapshot.serializedStackNbt().isBlank()) {
            try {
                CompoundTag stackTag = TagParser.parseCompoundFully(snapshot.serializedStackNbt());
                ItemStack parsedStack = ItemStack.CODEC.parse(Minecraft12111ClientCompat.itemStackSerializationOps(), stackTag).result().orElse(ItemStack.EMPTY);
                if (!parsedStack.isEmpty()) {
                    return parsedStack;
                }
            } catch (CommandSyntaxException ignored) {
            }
        }

        Identifier itemId = Identifier.tryParse(snapshot.itemId());
        if (itemId == null || BuiltInRegistries.ITEM.get(itemId).isEmpty()) {
            // An unknown or malformed id shows a barrier. The count is clamped to at least 1, so a
            // snapshot count of 0 still yields one item.
            return new ItemStack(Items.BARRIER, Math.max(1, snapshot.count()));
        }

        return new ItemStack(BuiltInRegistries.ITEM.get(itemId).orElseThrow().value(), Math.max(1, snapshot.count()));
    }
}
