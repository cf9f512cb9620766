/*
 * Turns a condition tree into a versioned payload and back. toPayload and serialize walk the tree
 * through writeNode, which writes each node as a type tag, its enum constants by name, its flags
 * and a count, then its children or arguments; Base64 makes the bytes a string. fromPayload checks
 * the format version before deserialize decodes the Base64 and readNode rebuilds the tree in the
 * same order, with readCount and readEnum turning bad counts and unknown names into
 * IllegalArgumentException. The rebuilt nodes go through the record constructors, so their own
 * checks also apply to decoded data.
 */
package art.arcane.pepsied.villagerordinance.condition;

import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

/**
 * Converts a condition tree to and from its serialized form: Base64 of DataOutputStream bytes,
 * written depth first in child order. The same tree always gives the same string, which the server
 * uses as a stored map key, so the layout must not change within FORMAT_VERSION.
 */
public final class ConditionTreeCodec {
    public static final String FORMAT_VERSION = "villager_ordinance:condition_tree_v1";
    /**
     * These tags open each node's bytes and readNode branches on them, so their values are part of
     * the stored format.
     */
    private static final byte NODE_GROUP = 1;
    private static final byte NODE_MATCHER = 2;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ConditionTreeCodec() {
    }

    public static ConditionTreePayload toPayload(ConditionNode node) {
        // The version string travels beside the data so fromPayload can refuse bytes written in
        // another layout.
        return new ConditionTreePayload(FORMAT_VERSION, serialize(node));
    }

    /**
     * Throws IllegalArgumentException for another format version or undecodable data.
     */
    public static ConditionNode fromPayload(ConditionTreePayload payload) {
        Objects.requireNonNull(payload, "payload");
        // Checked before any decoding, so a payload of another version is refused even if its
        // bytes would happen to parse.
        if (!FORMAT_VERSION.equals(payload.formatVersion())) {
            throw new IllegalArgumentException("Unsupported condition tree format: " + payload.formatVersion());
        }
        return deserialize(payload.serializedTree());
    }

    public static String serialize(ConditionNode node) {
        Objects.requireNonNull(node, "node");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Closing the stream flushes it before the buffer is read below. writeUTF throws
        // UTFDataFormatException, an IOException, for a string that encodes to more than 65535
        // bytes, so an overlong argument ends up as IllegalStateException here.
        try (DataOutputStream output = new DataOutputStream(byteStream)) {
            writeNode(output, node);
        } catch (IOException exception) {
            throw new IllegalStateException("Unexpected error serializing condition tree", exception);
        }
        return Base64.getEncoder().encodeToString(byteStream.toByteArray());
    }

    /**
     * Bad Base64, truncated data, unknown names, empty groups and trailing bytes all become
     * IllegalArgumentException.
     */
    public static ConditionNode deserialize(String serializedTree) {
        Objects.requireNonNull(serializedTree, "serializedTree");
        byte[] bytes;
        try {
            // The JDK decoder already throws IllegalArgumentException on bad input; rewrapping
            // only gives it a clearer message.
            bytes = Base64.getDecoder().decode(serializedTree);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Condition tree was not valid Base64", exception);
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ConditionNode node = readNode(input);
            // For a ByteArrayInputStream, available() is exactly the number of unread bytes, so
            // this catches a complete tree followed by more data, such as two trees joined
            // together.
            if (input.available() > 0) {
                throw new IllegalArgumentException("Condition tree had trailing unread bytes");
            }
            return node;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Condition tree could not be decoded", exception);
        }
    }

    private static void writeNode(DataOutputStream output, ConditionNode node) throws IOException {
        if (node instanceof ConditionGroup group) {
            // Group layout is tag, operator name, negated, singleOfferScope, child count, then
            // each child; readNode reads the same fields in the same order, so both must change
            // together.
            output.writeByte(NODE_GROUP);
            output.writeUTF(group.operator().name());
            output.writeBoolean(group.negated());
            output.writeBoolean(group.singleOfferScope());
            output.writeInt(group.children().size());
            for (ConditionNode child : group.children()) {
                writeNode(output, child);
            }
            return;
        }
        ConditionMatcher matcher = (ConditionMatcher) node;
        output.writeByte(NODE_MATCHER);
        // Fields and comparisons are written by constant name rather than ordinal, so reordering
        // constants keeps stored trees readable but renaming one breaks them.
        output.writeUTF(matcher.field().name());
        output.writeUTF(matcher.comparison().name());
        output.writeBoolean(matcher.negated());
        output.writeBoolean(matcher.mustBeMet());
        output.writeInt(matcher.arguments().size());
        for (String argument : matcher.arguments()) {
            output.writeUTF(argument);
        }
    }

    private static ConditionNode readNode(DataInputStream input) throws IOException {
        // An empty byte array fails here with EOFException.
        byte nodeType = input.readByte();
        if (nodeType == NODE_GROUP) {
            ConditionOperator operator = readEnum(input.readUTF(), ConditionOperator.class);
            boolean negated = input.readBoolean();
            boolean singleOfferScope = input.readBoolean();
            int childCount = readCount(input);
            List<ConditionNode> children = new ArrayList<>();
            for (int childIndex = 0; childIndex < childCount; childIndex++) {
                children.add(readNode(input));
            }
            // The group constructor rejects a zero child count with IllegalArgumentException,
            // which passes out unchanged.
            return new ConditionGroup(operator, negated, singleOfferScope, children);
        }
        if (nodeType == NODE_MATCHER) {
            ConditionField field = readEnum(input.readUTF(), ConditionField.class);
            ConditionComparison comparison = readEnum(input.readUTF(), ConditionComparison.class);
            boolean negated = input.readBoolean();
            boolean mustBeMet = input.readBoolean();
            int argumentCount = readCount(input);
            List<String> arguments = new ArrayList<>();
            for (int argumentIndex = 0; argumentIndex < argumentCount; argumentIndex++) {
                arguments.add(input.readUTF());
            }
            // Arguments are not checked against the comparison here; any count that fits the bytes
            // is accepted.
            return new ConditionMatcher(field, comparison, negated, mustBeMet, arguments);
        }
        throw new IllegalArgumentException("Unknown condition tree node type: " + nodeType);
    }

    /**
     * A count can never exceed the bytes left, since every entry takes at least one byte; checking
     * that keeps a forged count from allocating before the stream runs out.
     */
    private static int readCount(DataInputStream input) throws IOException {
        int count = input.readInt();
        // For example, with 10 bytes left a count of 1000 is refused at once, while a count of 3
        // is accepted and any shortfall shows up later as EOFException.
        if (count < 0 || count > input.available()) {
            throw new IllegalArgumentException("Condition tree count out of range: " + count);
        }
        return count;
    }

    private static <E extends Enum<E>> E readEnum(String name, Class<E> enumType) {
        try {
            // valueOf needs the exact constant name, case included.
            return Enum.valueOf(enumType, name);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown " + enumType.getSimpleName() + " value: " + name, exception);
        }
    }
}
