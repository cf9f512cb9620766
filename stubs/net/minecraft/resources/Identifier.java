// Plain stand-in for Minecraft's Identifier, which is not served here.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Objects;

/**
 * A namespaced id "namespace:path". Namespaces allow [a-z0-9_.-], paths also '/'; text without a
 * colon is in the "minecraft" namespace.
 */
public final class Identifier implements Comparable<Identifier> {
    private static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * Throws IllegalArgumentException when either part has a character it may not hold.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(path, "path");
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            // The game throws its own runtime exception type for a bad identifier, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("Non [a-z0-9_.-/] character in identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0
                ? withDefaultNamespace(text)
                : fromNamespaceAndPath(colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon), text.substring(colon + 1));
    }

    /**
     * Null for null or malformed text.
     */
    public static Identifier tryParse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return parse(text);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static DataResult<Identifier> read(String text) {
        Identifier identifier = tryParse(text);
        return identifier == null ? DataResult.error(() -> "Not a valid identifier: " + text) : DataResult.success(identifier);
    }

    private static boolean isValidNamespace(String namespace) {
        return !namespace.isEmpty() && namespace.chars().allMatch(character -> isAllowed(character) && character != '/');
    }

    private static boolean isValidPath(String path) {
        return !path.isEmpty() && path.chars().allMatch(Identifier::isAllowed);
    }

    private static boolean isAllowed(int character) {
        return character >= 'a' && character <= 'z' || character >= '0' && character <= '9'
                || character == '_' || character == '-' || character == '.' || character == '/';
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Identifier identifier
                && this.namespace.equals(identifier.namespace) && this.path.equals(identifier.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public int compareTo(Identifier other) {
        // This orders by namespace, then path; the game's Identifier compares paths first and
        // namespaces only when the paths are equal.
        int byNamespace = this.namespace.compareTo(other.namespace);
        return byNamespace != 0 ? byNamespace : this.path.compareTo(other.path);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
