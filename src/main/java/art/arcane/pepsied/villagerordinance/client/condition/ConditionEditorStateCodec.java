/*
 * Converts a ConditionEditorModel to and from a Base64 string of DataOutputStream fields. Writing
 * always uses the newest tree layout: a version string, then the root group, with each nested node
 * prefixed by a one-byte type tag. Reading checks the leading string against the known tags and
 * reads either the tree layout or an older flat list of conditions under the root. It then rejects
 * leftover bytes. Decoding problems surface as IllegalArgumentException, while write failures
 * become IllegalStateException.
 */
package art.arcane.pepsied.villagerordinance.client.condition;

import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;
import art.arcane.pepsied.villagerordinance.condition.ConditionOperator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Objects;

public final class ConditionEditorStateCodec {
    public static final String FORMAT_VERSION = "villager_ordinance:condition_editor_state_v1";
    /**
     * serialize writes this tag first. readModel also accepts the v4, v3 and v2 tags below, and
     * treats any other leading string as an untagged root operator name.
     */
    private static final String SERIALIZED_STATE_VERSION = "villager_ordinance:condition_editor_state_v5";
    private static final String PREVIOUS_SERIALIZED_STATE_VERSION = "villager_ordinance:condition_editor_state_v4";
    private static final String LEGACY_SERIALIZED_STATE_VERSION = "villager_ordinance:condition_editor_state_v3";
    private static final String LEGACY_SERIALIZED_STATE_VERSION_V2 = "villager_ordinance:condition_editor_state_v2";
    /**
     * These tags are written before every non-root node in the tree layouts; the root group itself
     * has none.
     */
    private static final byte NODE_GROUP = 1;
    private static final byte NODE_CONDITION = 2;

    private ConditionEditorStateCodec() {
    }

    /**
     * Try-with-resources closes the stream before toByteArray runs, so all buffered output is
     * flushed first. A string over the writeUTF limit of 65535 encoded bytes raises an
     * IOException, which is reported here as IllegalStateException.
     */
    public static String serialize(ConditionEditorModel model) {
        Objects.requireNonNull(model, "model");

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(byteStream)) {
            output.writeUTF(SERIALIZED_STATE_VERSION);
            writeGroup(output, model.rootGroup());
        } catch (IOException exception) {
            throw new IllegalStateException("Unexpected error serializing condition editor state", exception);
        }

        return Base64.getEncoder().encodeToString(byteStream.toByteArray());
    }

    /**
     * Null input throws NullPointerException. Bad Base64, a truncated stream (EOFException from
     * the reads), unknown enum names, negative counts, unknown node tags and trailing bytes all
     * surface as IllegalArgumentException.
     */
    public static ConditionEditorModel deserialize(String serializedState) {
        Objects.requireNonNull(serializedState, "serializedState");

        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(serializedState);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Condition editor state was not valid Base64", exception);
        }

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ConditionEditorModel model = readModel(input);

            // For a ByteArrayInputStream, available() is the number of unread bytes, so any data
            // left after the root means the input was not one model.
            if (input.available() > 0) {
                throw new IllegalArgumentException("Condition editor state had trailing unread bytes");
            }

            return model;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Condition editor state could not be decoded", exception);
        }
    }

    /**
     * v5 reads the tree with group scope flags and v4 reads it without them. v3 reads a flat list
     * with mustBeMet and v2 a flat list without it. Any other string marks the untagged oldest
     * format, where that string is already the root operator name (e.g. "AND") and zero-based tier
     * slots must be shifted.
     */
    private static ConditionEditorModel readModel(DataInputStream input) throws IOException {
        String versionOrRootOperator = input.readUTF();
        if (SERIALIZED_STATE_VERSION.equals(versionOrRootOperator)) {
            return readTreeModel(input, true);
        }

        if (PREVIOUS_SERIALIZED_STATE_VERSION.equals(versionOrRootOperator)) {
            return readTreeModel(input, false);
        }

        if (LEGACY_SERIALIZED_STATE_VERSION.equals(versionOrRootOperator)) {
            return readLegacyFlatModel(input, input.readUTF(), false, true);
        }

        if (LEGACY_SERIALIZED_STATE_VERSION_V2.equals(versionOrRootOperator)) {
            return readLegacyFlatModel(input, input.readUTF(), false, false);
        }

        return readLegacyFlatModel(input, versionOrRootOperator, true, false);
    }

    /**
     * The root is read into a separate group, then its flags are copied and its children moved
     * onto the model's own root, because the model's root field cannot be replaced. When
     * includeSingleOfferScope is false, scope flags keep whatever ConditionGroupState.defaults()
     * sets.
     */
    private static ConditionEditorModel readTreeModel(DataInputStream input, boolean includeSingleOfferScope) throws IOException {
        ConditionEditorModel model = ConditionEditorModel.defaults();
        model.clearAll();

        ConditionGroupState rootGroup = readGroup(input, includeSingleOfferScope);
        model.rootGroup().setEnabled(rootGroup.enabled());
        model.rootGroup().setOperator(rootGroup.operator());
        model.rootGroup().setSingleOfferScope(rootGroup.singleOfferScope());
        model.rootGroup().clearChildren();
        for (ConditionEditorNodeState child : rootGroup.children()) {
            model.rootGroup().addChild(child);
        }
        return model;
    }

    private static void writeNode(DataOutputStream output, ConditionEditorNodeState node) throws IOException {
        if (node instanceof ConditionGroupState group) {
            output.writeByte(NODE_GROUP);
            writeGroup(output, group);
            return;
        }

        if (node instanceof ConditionEntryState condition) {
            output.writeByte(NODE_CONDITION);
            writeCondition(output, condition);
            return;
        }

        throw new IllegalArgumentException("Unsupported editor node type: " + node.getClass().getName());
    }

    /**
     * Writes enabled, operator name, single-offer scope and child count, then each child tagged by
     * writeNode. readGroup reads in the same order.
     */
    private static void writeGroup(DataOutputStream output, ConditionGroupState group) throws IOException {
        output.writeBoolean(group.enabled());
        output.writeUTF(group.operator().name());
        output.writeBoolean(group.singleOfferScope());
        output.writeInt(group.childCount());
        for (ConditionEditorNodeState child : group.children()) {
            writeNode(output, child);
        }
    }

    /**
     * A negative count is rejected, and a count larger than the data keeps reading until end of
     * stream. Children are read recursively with the same scope setting, so the choice applies at
     * every depth.
     */
    private static ConditionGroupState readGroup(DataInputStream input, boolean includeSingleOfferScope) throws IOException {
        ConditionGroupState group = ConditionGroupState.defaults();
        group.setEnabled(input.readBoolean());
        group.setOperator(readEnum(input.readUTF(), ConditionOperator.class));
        if (includeSingleOfferScope) {
            group.setSingleOfferScope(input.readBoolean());
        }
        group.clearChildren();

        int childCount = input.readInt();
        if (childCount < 0) {
            throw new IllegalArgumentException("Group child count must be >= 0");
        }

        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            group.addChild(readNode(input, includeSingleOfferScope));
        }

        return group;
    }

    /**
     * Tree formats always store mustBeMet and never used zero-based tier slots, hence the fixed
     * false and true.
     */
    private static ConditionEditorNodeState readNode(DataInputStream input, boolean includeSingleOfferScope) throws IOException {
        byte nodeType = input.readByte();
        return switch (nodeType) {
            case NODE_GROUP -> readGroup(input, includeSingleOfferScope);
            case NODE_CONDITION -> readCondition(input, false, true);
            default -> throw new IllegalArgumentException("Unknown condition editor node type: " + nodeType);
        };
    }

    /**
     * For each filter it writes the field name, enabled, negated, mustBeMet, the comparison name
     * and the raw value. readCondition mirrors this order and skips mustBeMet for formats that
     * lack it.
     */
    private static void writeCondition(DataOutputStream output, ConditionEntryState condition) throws IOException {
        output.writeBoolean(condition.enabled());
        output.writeInt(condition.filterCount());
        for (ConditionFilterState filter : condition.filters()) {
            output.writeUTF(filter.field().name());
            output.writeBoolean(filter.enabled());
            output.writeBoolean(filter.negated());
            output.writeBoolean(filter.mustBeMet());
            output.writeUTF(filter.comparison().name());
            output.writeUTF(filter.value());
        }
    }

    /**
     * Flat formats had no groups. The root operator comes from the string already read, and a
     * count follows with that many conditions appended directly to the root.
     */
    private static ConditionEditorModel readLegacyFlatModel(
            DataInputStream input,
            String rootOperatorName,
            boolean legacyZeroBasedTierSlots,
            boolean includeMustBeMet
    ) throws IOException {
        ConditionEditorModel model = ConditionEditorModel.defaults();
        model.clearAll();
        model.setRootOperator(readEnum(rootOperatorName, ConditionOperator.class));

        int conditionCount = input.readInt();
        if (conditionCount < 0) {
            throw new IllegalArgumentException("Condition count must be >= 0");
        }

        for (int conditionIndex = 0; conditionIndex < conditionCount; conditionIndex++) {
            model.addCondition(readCondition(input, legacyZeroBasedTierSlots, includeMustBeMet));
        }

        return model;
    }

    private static ConditionEntryState readCondition(
            DataInputStream input,
            boolean legacyZeroBasedTierSlots,
            boolean includeMustBeMet
    ) throws IOException {
        // The defaults() filters are cleared so that only the stored filters remain, in stored
        // order.
        ConditionEntryState condition = ConditionEntryState.defaults();
        condition.clearFilters();
        condition.setEnabled(input.readBoolean());

        int filterCount = input.readInt();
        if (filterCount < 0) {
            throw new IllegalArgumentException("Filter count must be >= 0");
        }

        for (int filterIndex = 0; filterIndex < filterCount; filterIndex++) {
            String serializedFieldName = input.readUTF();
            // The raw name is checked before readConditionField maps SLOT_IN_TIER to TRADE_ROW,
            // because only that old name marks a value that may need shifting.
            boolean legacyTierSlotField = "SLOT_IN_TIER".equals(serializedFieldName);
            ConditionField field = readConditionField(serializedFieldName);
            ConditionFilterState filter = ConditionFilterState.defaults(field);
            filter.setEnabled(input.readBoolean());
            filter.setNegated(input.readBoolean());
            if (includeMustBeMet) {
                filter.setMustBeMet(input.readBoolean());
            }
            filter.setComparison(readEnum(input.readUTF(), ConditionComparison.class));
            filter.setValue(input.readUTF());

            if (legacyTierSlotField && legacyZeroBasedTierSlots) {
                migrateLegacyTierSlotValueToTradeRow(filter);
            }

            condition.addFilter(filter);
        }

        return condition;
    }

    /**
     * Shifts a zero-based slot to a one-based row, so "0" becomes "1" and " 4 " becomes "5". Blank
     * values return early, and non-numeric ones stay unchanged.
     */
    private static void migrateLegacyTierSlotValueToTradeRow(ConditionFilterState filter) {
        String value = filter.value().trim();
        if (value.isEmpty()) {
            return;
        }

        try {
            filter.setValue(Integer.toString(Integer.parseInt(value) + 1));
        } catch (NumberFormatException ignored) {
            // Leave invalid legacy values untouched.
        }
    }

    /**
     * SLOT_IN_TIER is accepted under every format and mapped to TRADE_ROW. All other names must
     * match a ConditionField constant exactly.
     */
    private static ConditionField readConditionField(String name) {
        if ("SLOT_IN_TIER".equals(name)) {
            return ConditionField.TRADE_ROW;
        }
        return readEnum(name, ConditionField.class);
    }

    /**
     * Rewraps the IllegalArgumentException from Enum.valueOf with the enum's simple name, e.g.
     * "Unknown ConditionOperator value: XOR".
     */
    private static <E extends Enum<E>> E readEnum(String name, Class<E> enumType) {
        try {
            return Enum.valueOf(enumType, name);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown " + enumType.getSimpleName() + " value: " + name, exception);
        }
    }

}
