/*
 * Reads item data from an ItemStackSnapshot's serialized stack NBT and answers three queries about
 * it: the value at a dotted path with list indices, the effect ids it carries, and a flat,
 * filtered list of leaf path/value pairs. The stack string is parsed with TagParser. If a "tag"
 * compound is present, that compound is used. Otherwise a compound in the older layout is built
 * from "components": custom data is merged in, the custom name becomes JSON under display.Name,
 * enchantment levels become id/lvl lists, and stew and potion effects get the older key names.
 * Paths are then resolved against that one layout. Numeric effect ids become namespaced ids
 * through a fixed table and then the effect registry, and canonicalizeExpectedValue applies the
 * same rules to expected values so the two compare equal.
 */
package art.arcane.pepsied.villagerordinance.offer;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

public final class ItemStackSnapshotNbt {
    /**
     * Immutable map from numeric effect id to namespaced id, built once at class load;
     * effectIdFromNumericId consults it before the registry.
     */
    private static final Map<Integer, String> FALLBACK_EFFECT_IDS = createFallbackEffectIds();

    private ItemStackSnapshotNbt() {
    }

    /**
     * The path is parsed before any item data is read, so a malformed path throws
     * IllegalArgumentException even for an empty snapshot. The result is empty when the snapshot
     * has no usable data or the path does not resolve. The trimmed raw path is passed to
     * stringifyValue so effect paths come back as namespaced ids. Example: levels
     * {"minecraft:sharpness": 3} with path "Enchantments[0].lvl" resolves to an int tag 3 and
     * returns "3".
     */
    public static Optional<String> itemTagValueAtPath(ItemStackSnapshot snapshot, String path) {
        Objects.requireNonNull(snapshot, "snapshot");
        NbtPath parsedPath = parsePath(path);
        return itemDataTag(snapshot)
                .flatMap(tag -> resolvePath(tag, parsedPath))
                .map(tag -> stringifyValue(parsedPath.raw(), tag));
    }

    /**
     * Applies the same parse rules as the queries. It throws IllegalArgumentException for a blank
     * path, an empty segment, a stray character after a bracket, a missing ']' or a blank or
     * non-numeric index.
     */
    public static void validatePath(String path) {
        parsePath(path);
    }

    /**
     * Ids are distinct and in encounter order, "Effects" entries before "CustomPotionEffects"
     * entries. The list is empty when there is no item data.
     */
    public static List<String> effectIds(ItemStackSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        return itemDataTag(snapshot)
                .map(ItemStackSnapshotNbt::collectEffectIds)
                .orElseGet(List::of);
    }

    /**
     * A null predicate accepts every leaf path.
     */
    public static List<NbtPathValue> flattenItemTagLeafValues(ItemStackSnapshot snapshot, Predicate<String> includePath) {
        Objects.requireNonNull(snapshot, "snapshot");
        Predicate<String> pathFilter = includePath == null ? path -> true : includePath;
        return itemDataTag(snapshot)
                .map(tag -> flattenLeafValues(tag, pathFilter))
                .orElseGet(List::of);
    }

    /**
     * Returns empty for an empty snapshot, a blank string or text that TagParser rejects (the
     * CommandSyntaxException is swallowed). A present "tag" compound wins and is returned as a
     * copy even when it is empty. Only the compound built from components is dropped when empty.
     */
    private static Optional<CompoundTag> itemDataTag(ItemStackSnapshot snapshot) {
        if (snapshot.empty() || snapshot.serializedStackNbt().isBlank()) {
            return Optional.empty();
        }
        try {
            CompoundTag stackTag = TagParser.parseCompoundFully(snapshot.serializedStackNbt());
            Optional<CompoundTag> legacyTag = stackTag.getCompound("tag")
                    .map(CompoundTag::copy);
            if (legacyTag.isPresent()) {
                return legacyTag;
            }
            return componentItemDataTag(stackTag)
                    .filter(tag -> !tag.isEmpty());
        } catch (CommandSyntaxException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Order matters because put replaces existing keys. Custom data is merged first, so the keys
     * derived afterwards (Enchantments, Effects, Potion and others) overwrite same-named
     * custom-data keys. display is the exception: it keeps its other keys and only gains Name.
     */
    private static Optional<CompoundTag> componentItemDataTag(CompoundTag stackTag) {
        Optional<CompoundTag> maybeComponents = stackTag.getCompound("components");
        if (maybeComponents.isEmpty()) {
            return Optional.empty();
        }
        CompoundTag itemData = new CompoundTag();
        CompoundTag components = maybeComponents.get();
        components.getCompound("minecraft:custom_data")
                .ifPresent(customData -> mergeCompoundValues(itemData, customData));
        copyDisplayComponents(components, itemData);
        copyEnchantmentComponent(components, "minecraft:enchantments", "Enchantments", itemData);
        copyEnchantmentComponent(components, "minecraft:stored_enchantments", "StoredEnchantments", itemData);
        copySuspiciousStewEffects(components, itemData);
        copyPotionContents(components, itemData);
        return Optional.of(itemData);
    }

    /**
     * Shallow merge per top-level key: each value is copied, and a key already in the target is
     * replaced rather than merged deeply.
     */
    private static void mergeCompoundValues(CompoundTag target, CompoundTag source) {
        for (String key : source.keySet()) {
            Tag value = source.get(key);
            if (value != null) {
                target.put(key, value.copy());
            }
        }
    }

    /**
     * The custom name is turned into JSON text and stored as display.Name. Nothing is written when
     * the JSON comes out blank.
     */
    private static void copyDisplayComponents(CompoundTag components, CompoundTag itemData) {
        Tag customNameTag = components.get("minecraft:custom_name");
        if (customNameTag == null) {
            return;
        }
        String customNameJson = componentJson(customNameTag);
        if (customNameJson.isBlank()) {
            return;
        }
        ensureCompound(itemData, "display").putString("Name", customNameJson);
    }

    /**
     * Reads componentKey.levels, a compound of enchantment id to level. Ids are sorted so that
     * index paths like Enchantments[0] are stable across parses. Non-numeric levels are skipped
     * and levels below 1 are raised to 1, for example 0 becomes lvl 1. The legacy key is left
     * absent rather than set to an empty list.
     */
    private static void copyEnchantmentComponent(CompoundTag components, String componentKey, String legacyListKey, CompoundTag itemData) {
        Optional<CompoundTag> levels = components.getCompound(componentKey)
                .flatMap(componentTag -> componentTag.getCompound("levels"));
        if (levels.isEmpty()) {
            return;
        }
        ListTag enchantments = new ListTag();
        levels.get().keySet().stream().sorted().forEach(enchantmentId -> {
            Tag levelTag = levels.get().get(enchantmentId);
            if (levelTag instanceof NumericTag numericTag) {
                CompoundTag enchantmentTag = new CompoundTag();
                enchantmentTag.putString("id", enchantmentId);
                enchantmentTag.putInt("lvl", Math.max(1, numericTag.intValue()));
                enchantments.add(enchantmentTag);
            }
        });
        if (!enchantments.isEmpty()) {
            itemData.put(legacyListKey, enchantments);
        }
    }

    /**
     * Each compound entry becomes {EffectId, EffectDuration}. The id is copied as stored, string
     * or number. The duration is copied only if numeric, as an int. Non-compound entries and
     * entries yielding neither key are dropped.
     */
    private static void copySuspiciousStewEffects(CompoundTag components, CompoundTag itemData) {
        Optional<ListTag> stewEffects = components.getList("minecraft:suspicious_stew_effects");
        if (stewEffects.isEmpty()) {
            return;
        }
        ListTag legacyEffects = new ListTag();
        for (Tag entry : stewEffects.get()) {
            if (!(entry instanceof CompoundTag compoundTag)) {
                continue;
            }
            CompoundTag legacyEffect = new CompoundTag();
            copyTagIfPresent(compoundTag, "id", legacyEffect, "EffectId");
            copyNumericIfPresent(compoundTag, "duration", legacyEffect, "EffectDuration");
            if (!legacyEffect.isEmpty()) {
                legacyEffects.add(legacyEffect);
            }
        }
        if (!legacyEffects.isEmpty()) {
            itemData.put("Effects", legacyEffects);
        }
    }

    /**
     * Potion is copied even when there are no custom effects. The early return below only skips
     * building the CustomPotionEffects list.
     */
    private static void copyPotionContents(CompoundTag components, CompoundTag itemData) {
        Optional<CompoundTag> potionContents = components.getCompound("minecraft:potion_contents");
        if (potionContents.isEmpty()) {
            return;
        }

        copyTagIfPresent(potionContents.get(), "potion", itemData, "Potion");

        Optional<ListTag> customEffects = potionContents.get().getList("custom_effects");
        if (customEffects.isEmpty()) {
            return;
        }
        ListTag legacyEffects = new ListTag();
        for (Tag entry : customEffects.get()) {
            if (!(entry instanceof CompoundTag compoundTag)) {
                continue;
            }
            CompoundTag legacyEffect = copyPotionEffectTag(compoundTag);
            if (!legacyEffect.isEmpty()) {
                legacyEffects.add(legacyEffect);
            }
        }
        if (!legacyEffects.isEmpty()) {
            itemData.put("CustomPotionEffects", legacyEffects);
        }
    }

    /**
     * Maps one component effect to the older key names. It recurses into hidden_effect and nests
     * the result under HiddenEffect, so depth follows the input's nesting. Numeric fields are
     * narrowed to int and the flag fields are copied as stored tags.
     */
    private static CompoundTag copyPotionEffectTag(CompoundTag componentEffect) {
        CompoundTag legacyEffect = new CompoundTag();
        copyTagIfPresent(componentEffect, "id", legacyEffect, "Id");
        copyNumericIfPresent(componentEffect, "duration", legacyEffect, "Duration");
        copyNumericIfPresent(componentEffect, "amplifier", legacyEffect, "Amplifier");
        copyTagIfPresent(componentEffect, "ambient", legacyEffect, "Ambient");
        copyTagIfPresent(componentEffect, "show_particles", legacyEffect, "ShowParticles");
        copyTagIfPresent(componentEffect, "show_icon", legacyEffect, "ShowIcon");
        componentEffect.getCompound("hidden_effect")
                .ifPresent(hiddenEffect -> legacyEffect.put("HiddenEffect", copyPotionEffectTag(hiddenEffect)));
        return legacyEffect;
    }

    /**
     * Copying keeps the built compound from sharing mutable tags with the parsed source.
     */
    private static void copyTagIfPresent(CompoundTag source, String sourceKey, CompoundTag target, String targetKey) {
        Tag value = source.get(sourceKey);
        if (value != null) {
            target.put(targetKey, value.copy());
        }
    }

    /**
     * A non-numeric value is dropped silently. Any numeric tag type is narrowed through intValue.
     */
    private static void copyNumericIfPresent(CompoundTag source, String sourceKey, CompoundTag target, String targetKey) {
        Tag value = source.get(sourceKey);
        if (value instanceof NumericTag numericTag) {
            target.putInt(targetKey, numericTag.intValue());
        }
    }

    /**
     * Stores a copy of any existing compound (or a new empty one) under key and returns that same
     * instance. Writes to the returned tag are therefore visible in root.
     */
    private static CompoundTag ensureCompound(CompoundTag root, String key) {
        CompoundTag existing = root.getCompound(key)
                .map(CompoundTag::copy)
                .orElseGet(CompoundTag::new);
        root.put(key, existing);
        return existing;
    }

    /**
     * Decodes the NBT as a chat component with the codec, then re-encodes it as JSON text. An
     * empty decode or encode result, or a thrown runtime or linkage error, falls back to
     * fallbackComponentJson.
     */
    private static String componentJson(Tag componentTag) {
        try {
            return ComponentSerialization.CODEC.parse(NbtOps.INSTANCE, componentTag)
                    .result()
                    .flatMap(component -> ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, component).result())
                    .map(Object::toString)
                    .map(ItemStackSnapshotNbt::normalizeComponentJson)
                    .orElseGet(() -> fallbackComponentJson(componentTag));
        } catch (RuntimeException | LinkageError ignored) {
            return fallbackComponentJson(componentTag);
        }
    }

    /**
     * A bare JSON string is wrapped into a text object, so "\"Bob\"" becomes {"text":"Bob"}.
     * Objects and arrays are returned trimmed and otherwise unchanged.
     */
    private static String normalizeComponentJson(String encodedJson) {
        String trimmed = Objects.requireNonNullElse(encodedJson, "").trim();
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return "{\"text\":" + trimmed + "}";
        }
        return trimmed;
    }

    /**
     * A string tag is quoted, escaped and wrapped as a text object. Other tags go through the
     * generic NBT-to-JSON conversion. If that throws, the result is the tag's string value or its
     * toString.
     */
    private static String fallbackComponentJson(Tag componentTag) {
        if (componentTag instanceof StringTag stringTag) {
            return "{\"text\":" + StringTag.quoteAndEscape(stringTag.value()) + "}";
        }
        try {
            return NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, componentTag).toString();
        } catch (RuntimeException | LinkageError ignored) {
            return componentTag.asString().orElseGet(componentTag::toString);
        }
    }

    /**
     * For each segment, a non-blank key requires the current tag to be a compound containing it.
     * Each index then requires a list with the index in range, so negative indices resolve to
     * empty. Example: "Effects[1].EffectId" takes key Effects, then element 1, then key EffectId.
     * A blank-key segment such as "[0]" indexes the current tag directly.
     */
    private static Optional<Tag> resolvePath(CompoundTag root, NbtPath path) {
        Tag current = root;
        for (PathSegment segment : path.segments()) {
            if (!segment.key().isBlank()) {
                if (!(current instanceof CompoundTag compoundTag)) {
                    return Optional.empty();
                }
                current = compoundTag.get(segment.key());
                if (current == null) {
                    return Optional.empty();
                }
            }
            for (int index : segment.indices()) {
                if (!(current instanceof ListTag listTag) || index < 0 || index >= listTag.size()) {
                    return Optional.empty();
                }
                current = listTag.get(index);
            }
        }
        return Optional.ofNullable(current);
    }

    /**
     * LinkedHashSet removes duplicates while keeping the first occurrence's position. List.copyOf
     * makes the result immutable.
     */
    private static List<String> collectEffectIds(CompoundTag itemTag) {
        Set<String> effectIds = new LinkedHashSet<>();
        collectEffectIds(itemTag, "Effects", "EffectId", effectIds);
        collectEffectIds(itemTag, "CustomPotionEffects", "Id", effectIds);
        return List.copyOf(effectIds);
    }

    /**
     * Entries that are not compounds or lack effectIdKey are skipped. Ids that map to blank text
     * are dropped.
     */
    private static void collectEffectIds(CompoundTag itemTag, String listKey, String effectIdKey, Set<String> effectIds) {
        Optional<ListTag> maybeListTag = itemTag.getList(listKey);
        if (maybeListTag.isEmpty()) {
            return;
        }
        for (Tag entry : maybeListTag.get()) {
            if (!(entry instanceof CompoundTag compoundTag) || !compoundTag.contains(effectIdKey)) {
                continue;
            }
            String effectId = effectIdString(compoundTag.get(effectIdKey));
            if (!effectId.isBlank()) {
                effectIds.add(effectId);
            }
        }
    }

    /**
     * Top-level keys are sorted, so the output order is deterministic. Paths look like
     * "display.Name" or "Enchantments[0].id". The returned list is immutable.
     */
    private static List<NbtPathValue> flattenLeafValues(CompoundTag root, Predicate<String> includePath) {
        List<NbtPathValue> values = new ArrayList<>();
        root.keySet().stream().sorted().forEach(key -> flattenTag(root.get(key), key, includePath, values));
        return List.copyOf(values);
    }

    /**
     * Compounds and lists are always recursed into, and only leaves are tested against
     * includePath, so the filter selects leaves and cannot prune a subtree. Empty compounds and
     * lists contribute nothing. The blank-path guard skips a blank top-level key.
     */
    private static void flattenTag(Tag tag, String path, Predicate<String> includePath, List<NbtPathValue> output) {
        if (tag == null || path.isBlank()) {
            return;
        }
        if (tag instanceof CompoundTag compoundTag) {
            compoundTag.keySet().stream().sorted()
                    .forEach(key -> flattenTag(compoundTag.get(key), path + "." + key, includePath, output));
            return;
        }
        if (tag instanceof ListTag listTag) {
            for (int index = 0; index < listTag.size(); index++) {
                flattenTag(listTag.get(index), path + "[" + index + "]", includePath, output);
            }
            return;
        }
        if (includePath.test(path)) {
            output.add(new NbtPathValue(path, stringifyValue(path, tag)));
        }
    }

    /**
     * Effect paths go through effectIdString, so a numeric 1 becomes "minecraft:speed". Strings
     * are returned raw and numbers are narrowed by intValue. Any other tag type uses asString or
     * toString.
     */
    private static String stringifyValue(String path, Tag tag) {
        if (isEffectPath(path)) {
            return effectIdString(tag);
        }
        if (tag instanceof StringTag stringTag) {
            return stringTag.value();
        }
        if (tag instanceof NumericTag numericTag) {
            return Integer.toString(numericTag.intValue());
        }
        return tag.asString().orElseGet(tag::toString);
    }

    /**
     * matches requires the whole trimmed path to fit. The list key and index are case-sensitive
     * while the last key is not: "Effects[0].effectid" matches, but "effects[0].EffectId" does
     * not.
     */
    public static boolean isEffectPath(String path) {
        String normalized = Objects.requireNonNullElse(path, "").trim();
        return normalized.matches("Effects\\[[0-9]+]\\.(?i:EffectId)")
                || normalized.matches("CustomPotionEffects\\[[0-9]+]\\.(?i:Id)");
    }

    /**
     * Only the prefix is checked, so any path under either enchantment list counts.
     */
    public static boolean isEnchantmentPath(String path) {
        String normalized = Objects.requireNonNullElse(path, "").trim();
        return normalized.startsWith("Enchantments[") || normalized.startsWith("StoredEnchantments[");
    }

    /**
     * Blank values and values for non-effect paths are only trimmed. For effect paths, a number is
     * replaced by its namespaced id when the table or registry yields one: "1" becomes
     * "minecraft:speed". A number neither knows, such as "999", falls through unchanged. Other
     * text is lowercased, so "Minecraft:Speed" becomes "minecraft:speed" and matches what
     * effectIdString gives for string tags.
     */
    public static String canonicalizeExpectedValue(String path, String value) {
        String trimmed = Objects.requireNonNullElse(value, "").trim();
        if (trimmed.isBlank()) {
            return trimmed;
        }
        if (!isEffectPath(path)) {
            return trimmed;
        }
        try {
            int numericId = Integer.parseInt(trimmed);
            String effectId = effectIdFromNumericId(numericId);
            if (!effectId.equals(Integer.toString(numericId))) {
                return effectId;
            }
        } catch (NumberFormatException ignored) {
            // not a numeric effect id
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * Numbers are mapped to namespaced ids and strings are trimmed and lowercased. A null tag
     * gives "", and any other tag its string form.
     */
    private static String effectIdString(Tag tag) {
        if (tag instanceof NumericTag numericTag) {
            return effectIdFromNumericId(numericTag.intValue());
        }
        if (tag instanceof StringTag stringTag) {
            return stringTag.value().trim().toLowerCase(Locale.ROOT);
        }
        return tag == null ? "" : tag.asString().orElseGet(tag::toString);
    }

    /**
     * Splitting on '.' means a key containing a dot cannot be addressed. Java's split drops
     * trailing empty pieces, so "a." parses like "a", while ".a" or "a..b" throw. The NbtPath
     * keeps the trimmed text for effect-path checks.
     */
    private static NbtPath parsePath(String rawPath) {
        String trimmed = Objects.requireNonNullElse(rawPath, "").trim();
        if (trimmed.isBlank()) {
            throw new IllegalArgumentException("NBT path must not be blank");
        }
        String[] pieces = trimmed.split("\\.");
        List<PathSegment> segments = new ArrayList<>(pieces.length);
        for (String piece : pieces) {
            segments.add(parseSegment(piece, trimmed));
        }
        return new NbtPath(trimmed, List.copyOf(segments));
    }

    /**
     * The key is everything before the first '['. After it only bracket groups may follow:
     * "Effects[0][2]" gives key Effects and indices [0, 2], while "Effects[0]x" throws. Index text
     * is trimmed before parsing. A negative index like "[-1]" parses here, but resolvePath finds
     * nothing for it.
     */
    private static PathSegment parseSegment(String piece, String rawPath) {
        String trimmed = piece == null ? "" : piece.trim();
        if (trimmed.isBlank()) {
            throw new IllegalArgumentException("NBT path contains an empty segment: " + rawPath);
        }
        StringBuilder keyBuilder = new StringBuilder();
        List<Integer> indices = new ArrayList<>();
        int cursor = 0;
        while (cursor < trimmed.length() && trimmed.charAt(cursor) != '[') {
            keyBuilder.append(trimmed.charAt(cursor));
            cursor++;
        }
        while (cursor < trimmed.length()) {
            if (trimmed.charAt(cursor) != '[') {
                throw new IllegalArgumentException("NBT path segment is invalid: " + rawPath);
            }
            int closeBracket = trimmed.indexOf(']', cursor);
            if (closeBracket < 0) {
                throw new IllegalArgumentException("NBT path segment is missing ']': " + rawPath);
            }
            String indexText = trimmed.substring(cursor + 1, closeBracket).trim();
            if (indexText.isBlank()) {
                throw new IllegalArgumentException("NBT path list index must not be blank: " + rawPath);
            }
            try {
                indices.add(Integer.parseInt(indexText));
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("NBT path list index must be numeric: " + rawPath, exception);
            }
            cursor = closeBracket + 1;
        }
        String key = keyBuilder.toString().trim();
        if (key.isBlank() && indices.isEmpty()) {
            throw new IllegalArgumentException("NBT path segment must name a key or index: " + rawPath);
        }
        return new PathSegment(key, List.copyOf(indices));
    }

    /**
     * The fixed table is checked first, then the registry by numeric id, with any Throwable from
     * the lookup swallowed. The last resort is the number's decimal text, which
     * canonicalizeExpectedValue compares against to detect a failed mapping.
     */
    private static String effectIdFromNumericId(int numericId) {
        String legacyEffectId = FALLBACK_EFFECT_IDS.get(numericId);
        if (legacyEffectId != null) {
            return legacyEffectId;
        }
        try {
            MobEffect effect = BuiltInRegistries.MOB_EFFECT.byId(numericId);
            if (effect != null) {
                Identifier key = BuiltInRegistries.MOB_EFFECT.getKey(effect);
                if (key != null) {
                    return key.toString();
                }
            }
        } catch (Throwable ignored) {
        }
        return Integer.toString(numericId);
    }

    /**
     * Covers numeric ids 1 through 33. Map.copyOf makes the stored map immutable.
     */
    private static Map<Integer, String> createFallbackEffectIds() {
        Map<Integer, String> effectIds = new HashMap<>();
        effectIds.put(1, "minecraft:speed");
        effectIds.put(2, "minecraft:slowness");
        effectIds.put(3, "minecraft:haste");
        effectIds.put(4, "minecraft:mining_fatigue");
        effectIds.put(5, "minecraft:strength");
        effectIds.put(6, "minecraft:instant_health");
        effectIds.put(7, "minecraft:instant_damage");
        effectIds.put(8, "minecraft:jump_boost");
        effectIds.put(9, "minecraft:nausea");
        effectIds.put(10, "minecraft:regeneration");
        effectIds.put(11, "minecraft:resistance");
        effectIds.put(12, "minecraft:fire_resistance");
        effectIds.put(13, "minecraft:water_breathing");
        effectIds.put(14, "minecraft:invisibility");
        effectIds.put(15, "minecraft:blindness");
        effectIds.put(16, "minecraft:night_vision");
        effectIds.put(17, "minecraft:hunger");
        effectIds.put(18, "minecraft:weakness");
        effectIds.put(19, "minecraft:poison");
        effectIds.put(20, "minecraft:wither");
        effectIds.put(21, "minecraft:health_boost");
        effectIds.put(22, "minecraft:absorption");
        effectIds.put(23, "minecraft:saturation");
        effectIds.put(24, "minecraft:glowing");
        effectIds.put(25, "minecraft:levitation");
        effectIds.put(26, "minecraft:luck");
        effectIds.put(27, "minecraft:unluck");
        effectIds.put(28, "minecraft:slow_falling");
        effectIds.put(29, "minecraft:conduit_power");
        effectIds.put(30, "minecraft:dolphins_grace");
        effectIds.put(31, "minecraft:bad_omen");
        effectIds.put(32, "minecraft:hero_of_the_village");
        effectIds.put(33, "minecraft:darkness");
        return Map.copyOf(effectIds);
    }

    /**
     * raw is the trimmed path text and segments is its parsed form in order.
     */
    private record NbtPath(String raw, List<PathSegment> segments) {
    }

    /**
     * A blank key marks a segment that only indexes into the current list.
     */
    private record PathSegment(String key, List<Integer> indices) {
    }

    /**
     * Public leaf result of flattenItemTagLeafValues. The compact constructor rejects a null path
     * or value.
     */
    public record NbtPathValue(String path, String value) {
        public NbtPathValue {
            path = Objects.requireNonNull(path, "path");
            value = Objects.requireNonNull(value, "value");
        }
    }
}
