// Plain stand-in for Minecraft's ComponentSerialization, which is not served here.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;

/**
 * Plain literal text is written as a bare string. Otherwise a map with "text" or "translate" (and
 * "with" for the arguments), "color", one true flag per format ("bold", ...) and "extra" for the
 * siblings. A list reads as its first component with the rest appended.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(encode(ops, input));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            return decode(ops, input).map(component -> component);
        }
    };

    private ComponentSerialization() {
    }

    private static <T> T encode(DynamicOps<T> ops, Component component) {
        MutableComponent mutable = component instanceof MutableComponent value ? value : component.copy();
        if (mutable.isPlainText()) {
            return ops.createString(mutable.text());
        }
        Map<String, T> entries = new LinkedHashMap<>();
        if (mutable.text() != null) {
            entries.put("text", ops.createString(mutable.text()));
        } else {
            entries.put("translate", ops.createString(mutable.translationKey()));
            if (!mutable.args().isEmpty()) {
                entries.put("with", ops.createList(mutable.args().stream().map(argument -> encodeArgument(ops, argument))));
            }
        }
        if (mutable.color() != null) {
            entries.put("color", ops.createString(mutable.color().getName()));
        }
        mutable.formats().forEach(format -> entries.put(formatKey(format), ops.createBoolean(true)));
        if (!mutable.getSiblings().isEmpty()) {
            entries.put("extra", ops.createList(mutable.getSiblings().stream().map(sibling -> encode(ops, sibling))));
        }
        return ops.createMap(entries);
    }

    private static <T> T encodeArgument(DynamicOps<T> ops, Object argument) {
        if (argument instanceof Component component) {
            return encode(ops, component);
        }
        if (argument instanceof Number number) {
            return ops.createNumeric(number);
        }
        if (argument instanceof Boolean bool) {
            return ops.createBoolean(bool);
        }
        return ops.createString(String.valueOf(argument));
    }

    private static <T> DataResult<MutableComponent> decode(DynamicOps<T> ops, T input) {
        DataResult<String> text = ops.getStringValue(input);
        if (text.isSuccess()) {
            return text.map(Component::literal);
        }
        DataResult<Stream<T>> list = ops.getStream(input);
        if (list.isSuccess()) {
            return list.flatMap(elements -> decodeList(ops, elements.toList()));
        }
        return ops.getMap(input).flatMap(entries -> decodeMap(ops, entries));
    }

    private static <T> DataResult<MutableComponent> decodeList(DynamicOps<T> ops, List<T> elements) {
        if (elements.isEmpty()) {
            return DataResult.error(() -> "Empty component list");
        }
        DataResult<MutableComponent> first = decode(ops, elements.get(0));
        for (T element : elements.subList(1, elements.size())) {
            DataResult<MutableComponent> sibling = decode(ops, element);
            first = first.flatMap(component -> sibling.map(component::append));
        }
        return first;
    }

    private static <T> DataResult<MutableComponent> decodeMap(DynamicOps<T> ops, Map<String, T> entries) {
        DataResult<MutableComponent> result;
        if (entries.containsKey("text")) {
            result = ops.getStringValue(entries.get("text")).map(Component::literal);
        } else if (entries.containsKey("translate")) {
            List<Object> args = new ArrayList<>();
            if (entries.containsKey("with")) {
                DataResult<Stream<T>> with = ops.getStream(entries.get("with"));
                if (with instanceof DataResult.Error<Stream<T>> error) {
                    return DataResult.error(error.messageSupplier());
                }
                for (T argument : with.getOrThrow().toList()) {
                    DataResult<Number> number = ops.getNumberValue(argument);
                    // A string argument comes back here as a literal component, whereas the game
                    // keeps string arguments as plain strings.
                    DataResult<? extends Object> decoded = number.isSuccess() ? number : decode(ops, argument);
                    if (decoded instanceof DataResult.Error<?> error) {
                        return DataResult.error(error.messageSupplier());
                    }
                    args.add(decoded.getOrThrow());
                }
            }
            result = ops.getStringValue(entries.get("translate")).map(key -> Component.translatable(key, args.toArray()));
        } else {
            // Only text and translate content is read here; the game also reads keybind, score,
            // selector and nbt components.
            return DataResult.error(() -> "Component has neither text nor translate: " + entries.keySet());
        }
        if (entries.containsKey("color")) {
            // Only named colours are accepted here; the game also reads "#RRGGBB" hex colours.
            DataResult<ChatFormatting> color = ops.getStringValue(entries.get("color")).flatMap(name -> {
                ChatFormatting formatting = ChatFormatting.getByName(name);
                return formatting != null && formatting.isColor()
                        ? DataResult.success(formatting)
                        : DataResult.error(() -> "Unknown color: " + name);
            });
            result = result.flatMap(component -> color.map(component::withStyle));
        }
        // Besides the content, only colour, format flags and extra are read here, so click and
        // hover events, insertion and font are dropped; a false flag also counts as absent, where
        // the game keeps it as an explicit false.
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.isFormat() && entries.containsKey(formatKey(format))
                    && ops.getBooleanValue(entries.get(formatKey(format))).result().orElse(false)) {
                result = result.map(component -> component.withStyle(format));
            }
        }
        if (entries.containsKey("extra")) {
            DataResult<Stream<T>> extra = ops.getStream(entries.get("extra"));
            if (extra instanceof DataResult.Error<Stream<T>> error) {
                return DataResult.error(error.messageSupplier());
            }
            for (T element : extra.getOrThrow().toList()) {
                DataResult<MutableComponent> sibling = decode(ops, element);
                result = result.flatMap(component -> sibling.map(component::append));
            }
        }
        return result;
    }

    private static String formatKey(ChatFormatting format) {
        return format == ChatFormatting.UNDERLINE ? "underlined" : format.getName();
    }
}
