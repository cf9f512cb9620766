/*
 * Converts condition profiles to and from clipboard text. Export is the model serialized by
 * ConditionEditorStateCodec. Import accepts several pasted forms, takes an optional profile name
 * from a name line, reduces the rest to the serialized data string and deserializes it. Any
 * IllegalArgumentException from that step is rethrown with a clipboard-specific message and the
 * original as its cause.
 */
package art.arcane.pepsied.villagerordinance.client.condition;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConditionProfileClipboardCodec {
    /**
     * Both patterns match a whole line in multiline mode: condition_profile_<digits>_name or
     * _data, then '=', then a double-quoted value in which a backslash escapes any character.
     * Group 1 is the raw inner text, and only the first matching line is used.
     */
    private static final Pattern PROFILE_NAME_LINE = Pattern.compile("(?m)^\\s*condition_profile_\\d+_name\\s*=\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*$");
    private static final Pattern PROFILE_DATA_LINE = Pattern.compile("(?m)^\\s*condition_profile_\\d+_data\\s*=\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*$");

    private ConditionProfileClipboardCodec() {
    }

    public static String exportProfileData(ConditionProfileState profile) {
        Objects.requireNonNull(profile, "profile");
        return ConditionEditorStateCodec.serialize(profile.model());
    }

    public static ImportedProfile importProfileData(String clipboardText) {
        // Null is treated as empty text and rejected the same way.
        String trimmed = Objects.requireNonNullElse(clipboardText, "").trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Clipboard is empty");
        }

        // The name is null when the text has no name line.
        String embeddedName = extractTomlValue(trimmed, PROFILE_NAME_LINE);
        String serializedData = extractSerializedData(trimmed);
        try {
            return new ImportedProfile(embeddedName, ConditionEditorStateCodec.deserialize(serializedData));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Clipboard did not contain a valid profile export", exception);
        }
    }

    // Accepts a full TOML config line, a quoted string, a "key = value" pair, or the raw serialized data.
    private static String extractSerializedData(String clipboardText) {
        // The checks run in order: a data line, then a whole quoted string, then the quoted right
        // side of the first '=', then raw text. An earlier match wins.
        String tomlData = extractTomlValue(clipboardText, PROFILE_DATA_LINE);
        if (tomlData != null) {
            return tomlData;
        }

        // The length check stops a lone quote character, which both starts and ends with a quote,
        // from being sliced.
        if (clipboardText.startsWith("\"") && clipboardText.endsWith("\"") && clipboardText.length() >= 2) {
            return unescapeTomlQuoted(clipboardText.substring(1, clipboardText.length() - 1));
        }

        int equalsIndex = clipboardText.indexOf('=');
        if (equalsIndex >= 0) {
            String rightSide = clipboardText.substring(equalsIndex + 1).trim();
            if (rightSide.startsWith("\"") && rightSide.endsWith("\"") && rightSide.length() >= 2) {
                return unescapeTomlQuoted(rightSide.substring(1, rightSide.length() - 1));
            }
        }

        // As a last resort, all whitespace is stripped so data wrapped across lines rejoins, e.g.
        // "ab cd\nef" becomes "abcdef".
        return clipboardText.replaceAll("\\s+", "");
    }

    private static String extractTomlValue(String clipboardText, Pattern pattern) {
        Matcher matcher = pattern.matcher(clipboardText);
        if (!matcher.find()) {
            return null;
        }

        return unescapeTomlQuoted(matcher.group(1));
    }

    /**
     * Handles backslash, quote, n, r and t escapes. Any other escaped character is kept without
     * its backslash, e.g. "\q" gives "q".
     */
    private static String unescapeTomlQuoted(String quotedValue) {
        StringBuilder builder = new StringBuilder(quotedValue.length());
        boolean escaping = false;

        for (int index = 0; index < quotedValue.length(); index++) {
            char character = quotedValue.charAt(index);
            if (escaping) {
                builder.append(switch (character) {
                    case '\\' -> '\\';
                    case '"' -> '"';
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    case 't' -> '\t';
                    default -> character;
                });
                escaping = false;
                continue;
            }

            if (character == '\\') {
                escaping = true;
                continue;
            }

            builder.append(character);
        }

        // Keep a dangling trailing backslash as-is.
        if (escaping) {
            builder.append('\\');
        }

        return builder.toString();
    }

    public record ImportedProfile(String embeddedName, ConditionEditorModel model) {
    }
}
