package art.arcane.pepsied.villagerordinance.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * One option of a config model, reached through a path of record components such as
 * "villageTradeMenu.sortMode". Its key path is that path in snake case ("village_trade_menu.sort_mode"),
 * which is also where the option sits in the TOML file. Values travel as raw strings: booleans as
 * true/false, enums by constant name and numbers in plain decimal.
 */
public final class ConfigEntrySpec<C> {
    private final String keyPath;
    private final String displayName;
    private final List<String> tooltipLines;
    private final ValueType valueType;
    private final BooleanDisplayStyle booleanDisplayStyle;
    private final Class<?> valueClass;
    /**
     * The accessors run from the model root down to the value, in path order.
     */
    private final List<RecordComponent> componentPath;

    private ConfigEntrySpec(String keyPath, String displayName, List<String> tooltipLines, ValueType valueType,
                            BooleanDisplayStyle booleanDisplayStyle, Class<?> valueClass, List<RecordComponent> componentPath) {
        this.keyPath = keyPath;
        this.displayName = displayName;
        this.tooltipLines = tooltipLines;
        this.valueType = valueType;
        this.booleanDisplayStyle = booleanDisplayStyle;
        this.valueClass = valueClass;
        this.componentPath = componentPath;
    }

    /**
     * Resolves the component path on the model's record type at once, so a misspelled path fails
     * when the schema is built.
     */
    static <C extends Record> ConfigEntrySpec<C> of(Class<C> modelType, String componentPath, String displayName,
                                                   BooleanDisplayStyle booleanDisplayStyle, List<String> tooltipLines) {
        Objects.requireNonNull(modelType, "modelType");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(booleanDisplayStyle, "booleanDisplayStyle");
        List<RecordComponent> components = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        Class<?> type = modelType;
        // An empty segment, as in "a..b", matches no component and fails below.
        for (String name : componentPath.split("\\.")) {
            // A non-record type has no components, so a path that goes past a leaf value fails
            // here.
            RecordComponent[] candidates = type.getRecordComponents();
            RecordComponent component = candidates == null ? null : Arrays.stream(candidates)
                    .filter(candidate -> candidate.getName().equals(name))
                    .findFirst()
                    .orElse(null);
            if (component == null) {
                throw new IllegalArgumentException("No component " + name + " on " + type.getName());
            }
            components.add(component);
            // For example, "sortMode" becomes "sort_mode" and "handheldRotationYOffsetDegrees"
            // becomes "handheld_rotation_y_offset_degrees". Each capital gets its own underscore.
            keys.add(name.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT));
            type = component.getType();
        }
        // A leaf that is not boolean, int, long, double or an enum fails here, when the schema is
        // built.
        return new ConfigEntrySpec<>(String.join(".", keys), displayName, List.copyOf(tooltipLines),
                valueTypeOf(type, componentPath), booleanDisplayStyle, type, List.copyOf(components));
    }

    public String keyPath() {
        return keyPath;
    }

    public String displayName() {
        return displayName;
    }

    public List<String> tooltipLines() {
        return tooltipLines;
    }

    public ValueType valueType() {
        return valueType;
    }

    public BooleanDisplayStyle booleanDisplayStyle() {
        return booleanDisplayStyle;
    }

    /**
     * Returns a Boolean, the enum constant, an Integer, a Long or a Double. Blanks around the text
     * and the case of a boolean or enum name are ignored.
     */
    public Object parseRawValue(String raw) {
        // A null is read as empty text, which no type accepts, so it gets the usual error message.
        String text = raw == null ? "" : raw.trim();
        try {
            // A case that does not return drops out of the switch to the throw below.
            switch (valueType) {
                case BOOLEAN -> {
                    if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                        return Boolean.parseBoolean(text);
                    }
                }
                case ENUM -> {
                    for (Object constant : valueClass.getEnumConstants()) {
                        if (((Enum<?>) constant).name().equalsIgnoreCase(text)) {
                            return constant;
                        }
                    }
                }
                case INTEGER -> {
                    // A number outside the int range throws and is reported as not a whole number.
                    // It is not clamped.
                    return Integer.parseInt(text);
                }
                case LONG -> {
                    return Long.parseLong(text);
                }
                case DOUBLE -> {
                    double value = Double.parseDouble(text);
                    // "NaN" and "Infinity" parse, but they are rejected here.
                    if (Double.isFinite(value)) {
                        return value;
                    }
                }
            }
        } catch (NumberFormatException ignored) {
            // Reported below with the expected form.
        }
        // For example: Show XP (local_ui_behavior.show_xp_needed_for_next_level): "yes" is not
        // true or false.
        throw new IllegalArgumentException(displayName + " (" + keyPath + "): \"" + text + "\" is not " + expectedForm());
    }

    // Cycles to the next constant; an unreadable current value starts over at the first one.
    public String nextEnumRawValue(String currentRaw) {
        Object[] constants = valueClass.getEnumConstants();
        int next = 0;
        try {
            // This works only for ENUM entries. Past the last constant it wraps to the first; with
            // three constants, ordinal 2 goes to 0.
            next = (((Enum<?>) parseRawValue(currentRaw)).ordinal() + 1) % constants.length;
        } catch (IllegalArgumentException ignored) {
            // Falls back to the first constant.
        }
        return ((Enum<?>) constants[next]).name();
    }

    public String draftValue(C config) {
        Object value = value(config);
        if (value instanceof Enum<?> constant) {
            return constant.name();
        }
        if (value instanceof Double number) {
            // toPlainString avoids exponent notation, so 1.0E7 is shown as "10000000".
            return BigDecimal.valueOf(number).toPlainString();
        }
        return String.valueOf(value);
    }

    // Throws IllegalArgumentException naming this entry when the raw text does not parse.
    @SuppressWarnings("unchecked")
    C withRawValue(C config, String raw) {
        // The text is parsed before anything is rebuilt, so bad input throws before any
        // constructor runs.
        return (C) replace(Objects.requireNonNull(config, "config"), 0, parseRawValue(raw));
    }

    // The value as the TOML file holds it: enums by name, everything else as it is.
    Object fileValue(C config) {
        Object value = value(config);
        // Numbers and booleans stay boxed.
        return value instanceof Enum<?> constant ? constant.name() : value;
    }

    private Object value(C config) {
        Object current = Objects.requireNonNull(config, "config");
        for (RecordComponent component : componentPath) {
            current = read(current, component);
        }
        return current;
    }

    // Rebuilds each record along the path through its canonical constructor, with one component swapped.
    private Object replace(Object record, int depth, Object value) {
        // Components come in declaration order, which is the canonical constructor's parameter
        // order. That is what makes the lookup below find it.
        RecordComponent[] components = record.getClass().getRecordComponents();
        Object[] arguments = new Object[components.length];
        Class<?>[] parameterTypes = new Class<?>[components.length];
        String target = componentPath.get(depth).getName();
        for (int index = 0; index < components.length; index++) {
            Object current = read(record, components[index]);
            if (components[index].getName().equals(target)) {
                // At the last step of the path the new value is swapped in. Above it, the nested
                // record is rebuilt in turn.
                current = depth == componentPath.size() - 1 ? value : replace(current, depth + 1, value);
            }
            arguments[index] = current;
            parameterTypes[index] = components[index].getType();
        }
        try {
            Constructor<?> constructor = record.getClass().getDeclaredConstructor(parameterTypes);
            // The constructor runs its checks again. A rejection surfaces wrapped in
            // IllegalStateException, not IllegalArgumentException.
            return constructor.newInstance(arguments);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot rebuild " + record.getClass().getName(), exception);
        }
    }

    private static Object read(Object record, RecordComponent component) {
        try {
            return component.getAccessor().invoke(record);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot read " + component.getName(), exception);
        }
    }

    private String expectedForm() {
        return switch (valueType) {
            case BOOLEAN -> "true or false";
            case ENUM -> "one of " + Arrays.stream(valueClass.getEnumConstants()).map(constant -> ((Enum<?>) constant).name()).toList();
            case INTEGER, LONG -> "a whole number";
            case DOUBLE -> "a number";
        };
    }

    private static ValueType valueTypeOf(Class<?> type, String componentPath) {
        // Only primitives are matched. A boxed Integer or a String leaf is rejected.
        if (type == boolean.class) {
            return ValueType.BOOLEAN;
        }
        if (type.isEnum()) {
            return ValueType.ENUM;
        }
        if (type == int.class) {
            return ValueType.INTEGER;
        }
        if (type == long.class) {
            return ValueType.LONG;
        }
        if (type == double.class) {
            return ValueType.DOUBLE;
        }
        throw new IllegalArgumentException(componentPath + " has no config value type: " + type.getName());
    }

    public enum ValueType {
        BOOLEAN,
        ENUM,
        INTEGER,
        LONG,
        DOUBLE
    }

    public enum BooleanDisplayStyle {
        TRUE_FALSE,
        ENABLED_DISABLED
    }
}
