/*
 * Wraps version-specific Minecraft calls for entity and item NBT, merchant offer and item stack
 * codecs, enchantment lookups, villager registry holders and a few server helpers. Codec work
 * reads an optional per-thread registry context set by `withSerializationContext`, which is put
 * back when the action ends, so nested calls see the innermost provider. Enchantment lookups pick
 * a registry source in order: that thread context, then a client provider found by reflection,
 * then a vanilla lookup built once and cached. When no registry is found, enchantment lookups
 * return false, null, an empty set or the literal id rather than throwing.
 */
package art.arcane.pepsied.villagerordinance.compat;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

@SuppressWarnings("NullAway")
public final class Minecraft12111Compat {
    /**
     * Per-thread registry provider read by `serializationOps` and `currentRegistryLookup`; an
     * absent value means no context is active on this thread.
     */
    private static final ThreadLocal<HolderLookup.Provider> SERIALIZATION_CONTEXT = new ThreadLocal<>();
    /**
     * Built lazily by `vanillaRegistryLookup`, and may stay null after that if bootstrap had not
     * run or the build failed.
     */
    private static volatile HolderLookup.Provider cachedVanillaRegistryLookup;
    /**
     * Set true after the first attempt whether or not it succeeded, so the vanilla lookup is built
     * at most once.
     */
    private static volatile boolean vanillaRegistryLookupInitialized;

    private Minecraft12111Compat() {
    }

    /**
     * Saves entity state without its type id, using the registries of the entity's level; problems
     * found while saving are discarded instead of reported.
     */
    public static CompoundTag saveEntityWithoutId(Entity entity) {
        TagValueOutput output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING,
                entity.level().registryAccess()
        );
        entity.saveWithoutId(output);
        return output.buildResult();
    }

    /**
     * The entity reads from a copy of the tag, so the caller's tag is left as it was.
     */
    public static void loadEntity(Entity entity, CompoundTag tag) {
        entity.load(TagValueInput.create(
                ProblemReporter.DISCARDING,
                entity.level().registryAccess(),
                tag.copy()
        ));
    }

    /**
     * Returns a copy of the compound under key in the stack's custom data, or null when the stack
     * has no custom data or the key does not hold a compound; edits to the result do not reach the
     * stack.
     */
    public static CompoundTag readCustomTag(ItemStack stack, String key) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return null;
        }
        return customData.copyTag().getCompound(key).map(CompoundTag::copy).orElse(null);
    }

    public static void writeCustomTag(ItemStack stack, String key, CompoundTag value) {
        // Stores a copy of value under key, replacing any earlier entry, so later edits to the
        // caller's tag do not alter the stack.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.put(key, value.copy()));
    }

    /**
     * Parses with plain `JsonOps` and no registry context; malformed JSON, a codec error or a
     * linkage failure all yield null.
     */
    public static Component parseComponentJson(String json) {
        try {
            return ComponentSerialization.CODEC.parse(JsonOpsHolder.INSTANCE, JsonParser.parseString(json)).result().orElse(null);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Encodes with the current thread's registry context when one is set; throws if encoding fails
     * or the result is not a compound tag.
     */
    public static CompoundTag serializeMerchantOffer(MerchantOffer offer) {
        return encodeCompoundTag(MerchantOffer.CODEC, offer, "merchant offer");
    }

    public static MerchantOffer deserializeMerchantOffer(CompoundTag tag) {
        // Decodes from a copy of the tag; `getOrThrow` turns a parse error into an exception
        // rather than a null result.
        return MerchantOffer.CODEC.parse(serializationOps(), tag.copy()).getOrThrow();
    }

    public static MerchantOffer copyMerchantOffer(MerchantOffer offer) {
        return offer.copy();
    }

    public static String serializeItemStack(ItemStack stack) {
        // Returns the encoded compound as text via `toString`; the same context and failure rules
        // as `serializeMerchantOffer` apply.
        return encodeCompoundTag(ItemStack.CODEC, stack, "item stack").toString();
    }

    /**
     * Runs action with `registryLookup` as this thread's serialization context and returns its
     * result. The earlier context is saved first and restored in `finally`, even when action
     * throws. So with outer provider A and inner provider B, code inside the inner call sees B,
     * and A is active again once it returns.
     */
    public static <T> T withSerializationContext(HolderLookup.Provider registryLookup, Supplier<T> action) {
        Objects.requireNonNull(registryLookup, "registryLookup");
        Objects.requireNonNull(action, "action");
        HolderLookup.Provider previous = SERIALIZATION_CONTEXT.get();
        SERIALIZATION_CONTEXT.set(registryLookup);
        try {
            return action.get();
        } finally {
            // Removing instead of setting null clears the thread-local entry entirely when there
            // was no outer context.
            if (previous == null) {
                SERIALIZATION_CONTEXT.remove();
            } else {
                SERIALIZATION_CONTEXT.set(previous);
            }
        }
    }

    /**
     * `Runnable` form of the method above; the wrapped supplier returns null.
     */
    public static void withSerializationContext(HolderLookup.Provider registryLookup, Runnable action) {
        withSerializationContext(registryLookup, () -> {
            action.run();
            return null;
        });
    }

    /**
     * Builds an id-to-level map from the stack's crafting enchantments and returns it
     * unmodifiable. Holders without a registry key are skipped, and levels below 1 are raised to
     * 1, so an entry stored with level 0 is reported as 1.
     */
    public static Map<Identifier, Integer> enchantmentIdsAndLevels(ItemStack stack) {
        ItemEnchantments enchantments = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        Map<Identifier, Integer> enchantmentIds = new LinkedHashMap<>();
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
            Identifier enchantmentId = entry.getKey().unwrapKey().map(ResourceKey::identifier).orElse(null);
            if (enchantmentId != null) {
                enchantmentIds.put(enchantmentId, Math.max(1, entry.getIntValue()));
            }
        }
        return Map.copyOf(enchantmentIds);
    }

    public static boolean itemHasEnchantment(ItemStack stack, Identifier enchantmentId) {
        // Rebuilds the whole map on each call and only checks for the key.
        return enchantmentIdsAndLevels(stack).containsKey(enchantmentId);
    }

    public static Identifier professionId(Holder<VillagerProfession> profession) {
        // Null for a null holder or for a holder that has no registry key.
        return profession == null ? null : profession.unwrapKey().map(ResourceKey::identifier).orElse(null);
    }

    public static Holder<VillagerProfession> villagerProfessionHolder(ResourceKey<VillagerProfession> professionKey) {
        // Throws if the key is not registered; the holder comes from the built-in registry, not a
        // world's registries.
        return BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(BuiltInRegistries.VILLAGER_PROFESSION.getValueOrThrow(professionKey));
    }

    public static Holder<VillagerType> villagerTypeHolder(ResourceKey<VillagerType> villagerTypeKey) {
        return BuiltInRegistries.VILLAGER_TYPE.wrapAsHolder(BuiltInRegistries.VILLAGER_TYPE.getValueOrThrow(villagerTypeKey));
    }

    public static boolean isRegisteredEnchantmentId(Identifier enchantmentId) {
        if (enchantmentId == null) {
            return false;
        }
        // False both when no registry source is available and when the id is unknown.
        HolderLookup.RegistryLookup<Enchantment> enchantmentLookup = enchantmentLookup();
        return enchantmentLookup != null
                && enchantmentLookup.get(ResourceKey.create(Registries.ENCHANTMENT, enchantmentId)).isPresent();
    }

    public static Set<Identifier> registeredEnchantmentIds() {
        HolderLookup.RegistryLookup<Enchantment> enchantmentLookup = enchantmentLookup();
        // Ids keep the lookup's listing order; empty when no registry source is available.
        return enchantmentLookup == null
                ? Set.of()
                : enchantmentLookup.listElementIds()
                .map(ResourceKey::identifier)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static Enchantment enchantmentById(Identifier enchantmentId) {
        if (enchantmentId == null) {
            return null;
        }
        HolderLookup.RegistryLookup<Enchantment> enchantmentLookup = enchantmentLookup();
        return enchantmentLookup == null
                ? null
                : enchantmentLookup.get(ResourceKey.create(Registries.ENCHANTMENT, enchantmentId))
                .map(Holder.Reference::value)
                .orElse(null);
    }

    public static Component enchantmentFullName(Identifier enchantmentId, int level) {
        if (enchantmentId == null) {
            // `String.valueOf` on the null id gives the literal text null.
            return Component.literal(String.valueOf(enchantmentId));
        }
        HolderLookup.RegistryLookup<Enchantment> enchantmentLookup = enchantmentLookup();
        if (enchantmentLookup != null) {
            Holder.Reference<Enchantment> enchantmentHolder = enchantmentLookup.get(
                    ResourceKey.create(Registries.ENCHANTMENT, enchantmentId)
            ).orElse(null);
            if (enchantmentHolder != null) {
                // Uses the game's translated name combined with the given level.
                return Enchantment.getFullname(enchantmentHolder, level);
            }
        }
        // Unknown ids, or no registry source at all, fall back to the raw id text with no level.
        return Component.literal(enchantmentId.toString());
    }

    public static double averageTickMillis(MinecraftServer server) {
        // Returns the server's smoothed tick time as the server reports it, widened to double.
        return server.getCurrentSmoothedTickTime();
    }

    public static void saveOverworldData(MinecraftServer server) {
        // Saves the overworld's saved data and waits for the write to complete before returning.
        server.overworld().getDataStorage().saveAndJoin();
    }

    public static InteractionResult sidedSuccess(boolean clientSide) {
        return clientSide ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Null when no provider is found or the provider has no enchantment registry; the exception
     * from `lookupOrThrow` is turned into null.
     */
    private static HolderLookup.RegistryLookup<Enchantment> enchantmentLookup() {
        HolderLookup.Provider registryLookup = currentRegistryLookup();
        if (registryLookup == null) {
            return null;
        }
        try {
            return registryLookup.lookupOrThrow(Registries.ENCHANTMENT);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * An explicit thread context wins over the client's registries. The vanilla lookup is the last
     * resort, since it reflects only vanilla entries.
     */
    private static HolderLookup.Provider currentRegistryLookup() {
        HolderLookup.Provider registryLookup = SERIALIZATION_CONTEXT.get();
        if (registryLookup != null) {
            return registryLookup;
        }
        registryLookup = clientRegistryLookup();
        if (registryLookup != null) {
            return registryLookup;
        }
        return vanillaRegistryLookup();
    }

    /**
     * Finds the client helper by name through reflection, so this class has no compile-time link
     * to client code. A missing class or method, any invocation failure, or a result that is not a
     * provider gives null.
     */
    private static HolderLookup.Provider clientRegistryLookup() {
        try {
            Class<?> clientCompatClass = Class.forName("art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat");
            Method registryLookupMethod = clientCompatClass.getDeclaredMethod("registryLookup");
            Object registryLookup = registryLookupMethod.invoke(null);
            return registryLookup instanceof HolderLookup.Provider provider ? provider : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Double-checked lazy initialization: the volatile flag lets later calls skip the lock, and
     * the second check inside the lock stops two threads from both building the lookup.
     */
    private static HolderLookup.Provider vanillaRegistryLookup() {
        if (!vanillaRegistryLookupInitialized) {
            synchronized (Minecraft12111Compat.class) {
                if (!vanillaRegistryLookupInitialized) {
                    try {
                        // Building is skipped before game bootstrap and null is cached; because
                        // the flag is still set, later calls keep returning that null.
                        cachedVanillaRegistryLookup = isMinecraftBootstrapped() ? VanillaRegistries.createLookup() : null;
                    } catch (RuntimeException | LinkageError ignored) {
                        cachedVanillaRegistryLookup = null;
                    }
                    vanillaRegistryLookupInitialized = true;
                }
            }
        }
        return cachedVanillaRegistryLookup;
    }

    private static boolean isMinecraftBootstrapped() {
        try {
            // Throws when bootstrap has not run; the supplier only names the caller in that error
            // message.
            Bootstrap.checkBootstrapCalled(() -> "Villager Ordinance compat");
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static DynamicOps<Tag> serializationOps() {
        // With no thread context, plain `NbtOps` is used, so values that need registry access are
        // handled without it.
        HolderLookup.Provider registryLookup = SERIALIZATION_CONTEXT.get();
        return registryLookup == null
                ? NbtOps.INSTANCE
                : registryLookup.createSerializationContext(NbtOps.INSTANCE);
    }

    private static <T> CompoundTag encodeCompoundTag(Codec<T> codec, T value, String subject) {
        // `getOrThrow` turns an encoding error into an exception.
        Tag encoded = codec.encodeStart(serializationOps(), value).getOrThrow();
        if (encoded instanceof CompoundTag compoundTag) {
            // A copy is returned so the caller gets its own tag.
            return compoundTag.copy();
        }
        throw new IllegalStateException("Expected " + subject + " to encode to a CompoundTag but got " + encoded.getClass().getSimpleName());
    }

    /**
     * The nested class is initialized only on first access, so the `JsonOps` instance is read when
     * `parseComponentJson` first runs.
     */
    private static final class JsonOpsHolder {
        private static final JsonOps INSTANCE = JsonOps.INSTANCE;
    }
}
