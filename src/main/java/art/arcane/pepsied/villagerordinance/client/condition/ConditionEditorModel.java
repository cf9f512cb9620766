/*
 * Holds the editable state of a nested condition tree under one root group and turns it into a
 * ConditionTreePayload. Callers address nodes by lists of child indices, which resolveGroup and
 * resolveNode walk down from the root. The path-based methods resolve a group and forward the edit
 * to it, while the index-based methods act only on the root's direct children. toPayload keeps
 * only active children, collapses groups that have a single active child, and returns a fixed
 * match-any payload when nothing is active. copy and replaceWith pass every root child through
 * copyNode rather than adding the child itself.
 */
package art.arcane.pepsied.villagerordinance.client.condition;

import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;
import art.arcane.pepsied.villagerordinance.condition.ConditionGroup;
import art.arcane.pepsied.villagerordinance.condition.ConditionMatcher;
import art.arcane.pepsied.villagerordinance.condition.ConditionNode;
import art.arcane.pepsied.villagerordinance.condition.ConditionOperator;
import art.arcane.pepsied.villagerordinance.condition.ConditionTreeCodec;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class ConditionEditorModel {
    /**
     * Built once when the class loads: an OR of the visible-only and locked-only matchers.
     * toPayload returns it whenever the root has no active child, the same case that summary
     * reports as "Any villager".
     */
    private static final ConditionTreePayload MATCH_ANY_PAYLOAD = ConditionTreeCodec.toPayload(
            ConditionGroup.or(List.of(ConditionMatcher.visibleOnly(), ConditionMatcher.lockedOnly()))
    );

    /**
     * Final: replaceWith, clearAll and every edit change this group in place, so a reference taken
     * from rootGroup() stays current.
     */
    private final ConditionGroupState rootGroup;

    /**
     * Every new model starts with one condition under the root, so defaults() never gives an empty
     * editor. copy and the codec clear that condition before filling in their own children.
     */
    private ConditionEditorModel() {
        this.rootGroup = ConditionGroupState.defaults();
        rootGroup.addCondition();
    }

    public static ConditionEditorModel defaults() {
        return new ConditionEditorModel();
    }

    /**
     * Builds a fresh model and drops the starter condition the constructor added. It then copies
     * the root's enabled flag, operator and single-offer scope, and appends copyNode() of each
     * root child in order.
     */
    public ConditionEditorModel copy() {
        ConditionEditorModel copy = new ConditionEditorModel();
        copy.rootGroup.clearChildren();
        copy.rootGroup.setEnabled(rootGroup.enabled());
        copy.rootGroup.setOperator(rootGroup.operator());
        copy.rootGroup.setSingleOfferScope(rootGroup.singleOfferScope());
        for (ConditionEditorNodeState child : rootGroup.children()) {
            copy.rootGroup.addChild(child.copyNode());
        }
        return copy;
    }

    /**
     * Overwrites this model's content in place instead of swapping the root object. The old
     * children are cleared before other's children are appended as copyNode() results, so the two
     * sets never mix.
     */
    public void replaceWith(ConditionEditorModel other) {
        Objects.requireNonNull(other, "other");
        rootGroup.setEnabled(other.rootGroup.enabled());
        rootGroup.setOperator(other.rootGroup.operator());
        rootGroup.setSingleOfferScope(other.rootGroup.singleOfferScope());
        rootGroup.clearChildren();
        for (ConditionEditorNodeState child : other.rootGroup.children()) {
            rootGroup.addChild(child.copyNode());
        }
    }

    public ConditionOperator rootOperator() {
        return rootGroup.operator();
    }

    public void setRootOperator(ConditionOperator rootOperator) {
        rootGroup.setOperator(rootOperator);
    }

    public void toggleRootOperator() {
        rootGroup.toggleOperator();
    }

    public ConditionGroupState rootGroup() {
        return rootGroup;
    }

    /**
     * The path-based methods from here on resolve groupPath with resolveGroup and forward to that
     * group. An empty list targets the root, and [1, 0] targets child 0 of root child 1. A step
     * that lands on a condition throws IllegalArgumentException.
     */
    public ConditionGroupState group(List<Integer> groupPath) {
        return resolveGroup(groupPath);
    }

    /**
     * Unlike group(), the last path element may name a condition. A path that resolves to a group,
     * including the root for an empty path, throws.
     */
    public ConditionEntryState conditionByPath(List<Integer> conditionPath) {
        ConditionEditorNodeState node = resolveNode(conditionPath);
        if (node instanceof ConditionEntryState condition) {
            return condition;
        }
        throw new IllegalArgumentException("Path does not resolve to a condition: " + conditionPath);
    }

    public ConditionEditorNodeState node(List<Integer> nodePath) {
        return resolveNode(nodePath);
    }

    public int childCount(List<Integer> groupPath) {
        return resolveGroup(groupPath).childCount();
    }

    public ConditionEditorNodeState child(List<Integer> groupPath, int childIndex) {
        return resolveGroup(groupPath).child(childIndex);
    }

    public ConditionEntryState addCondition(List<Integer> groupPath) {
        return resolveGroup(groupPath).addCondition();
    }

    public ConditionGroupState addGroup(List<Integer> groupPath) {
        return resolveGroup(groupPath).addGroup();
    }

    public void removeChild(List<Integer> groupPath, int childIndex) {
        resolveGroup(groupPath).removeChild(childIndex);
    }

    public boolean canUngroupChild(List<Integer> groupPath, int childIndex) {
        return resolveGroup(groupPath).canUngroupChild(childIndex);
    }

    public void ungroupChild(List<Integer> groupPath, int childIndex) {
        resolveGroup(groupPath).ungroupChild(childIndex);
    }

    public boolean canMoveChildUp(List<Integer> groupPath, int childIndex) {
        return resolveGroup(groupPath).canMoveChildUp(childIndex);
    }

    public boolean canMoveChildDown(List<Integer> groupPath, int childIndex) {
        return resolveGroup(groupPath).canMoveChildDown(childIndex);
    }

    public void moveChildUp(List<Integer> groupPath, int childIndex) {
        resolveGroup(groupPath).moveChildUp(childIndex);
    }

    public void moveChildDown(List<Integer> groupPath, int childIndex) {
        resolveGroup(groupPath).moveChildDown(childIndex);
    }

    public boolean canGroupChildUp(List<Integer> groupPath, int childIndex) {
        return resolveGroup(groupPath).canGroupChildUp(childIndex);
    }

    public boolean canGroupChildDown(List<Integer> groupPath, int childIndex) {
        return resolveGroup(groupPath).canGroupChildDown(childIndex);
    }

    public void groupChildUp(List<Integer> groupPath, int childIndex) {
        resolveGroup(groupPath).groupChildUp(childIndex);
    }

    public void groupChildDown(List<Integer> groupPath, int childIndex) {
        resolveGroup(groupPath).groupChildDown(childIndex);
    }

    /**
     * Counts every direct root child, groups included, whereas conditions() below returns only the
     * direct condition children.
     */
    public int conditionCount() {
        return rootGroup.childCount();
    }

    /**
     * Looks only at the root: a group at that index throws instead of being searched.
     */
    public ConditionEntryState condition(int index) {
        ConditionEditorNodeState node = rootGroup.child(index);
        if (node instanceof ConditionEntryState condition) {
            return condition;
        }
        throw new IllegalArgumentException("Root child at index " + index + " is not a condition");
    }

    /**
     * Conditions nested inside groups are skipped. The result is an unmodifiable snapshot, so
     * later edits to the root do not change its length.
     */
    public List<ConditionEntryState> conditions() {
        List<ConditionEntryState> conditions = new ArrayList<>();
        for (ConditionEditorNodeState child : rootGroup.children()) {
            if (child instanceof ConditionEntryState condition) {
                conditions.add(condition);
            }
        }
        return List.copyOf(conditions);
    }

    public ConditionEntryState addCondition() {
        return rootGroup.addCondition();
    }

    public void addCondition(ConditionEntryState condition) {
        rootGroup.addChild(Objects.requireNonNull(condition, "condition"));
    }

    public void removeCondition(int index) {
        rootGroup.removeChild(index);
    }

    public boolean canMoveConditionUp(int index) {
        return rootGroup.canMoveChildUp(index);
    }

    public boolean canMoveConditionDown(int index) {
        return rootGroup.canMoveChildDown(index);
    }

    public void moveConditionUp(int index) {
        rootGroup.moveChildUp(index);
    }

    public void moveConditionDown(int index) {
        rootGroup.moveChildDown(index);
    }

    public void clearConditions() {
        rootGroup.clearChildren();
    }

    /**
     * Unlike defaults(), this leaves the root with no children at all, with the root reset to
     * enabled, AND and no single-offer scope. The codec calls it so that decoded models start
     * blank.
     */
    public void clearAll() {
        rootGroup.setEnabled(true);
        rootGroup.setOperator(ConditionOperator.AND);
        rootGroup.setSingleOfferScope(false);
        rootGroup.clearChildren();
    }

    public int activeConditionCount() {
        return rootGroup.activeLeafConditionCount();
    }

    /**
     * With root operator AND and two active leaf conditions the text is "AND · 2 conditions". With
     * one it is "AND · 1 condition", and with none it is "Any villager".
     */
    public String summary() {
        int activeConditionCount = activeConditionCount();
        if (activeConditionCount == 0) {
            return "Any villager";
        }
        return rootOperator().name() + " · " + activeConditionCount + " condition" + (activeConditionCount == 1 ? "" : "s");
    }

    /**
     * Only active root children count. None gives the shared match-any payload. Exactly one is
     * converted on its own, so the root's operator and single-offer scope play no part. Two or
     * more convert the whole root group, which filters its active children again.
     */
    public ConditionTreePayload toPayload() {
        List<ConditionEditorNodeState> activeChildren = activeChildren(rootGroup);
        if (activeChildren.isEmpty()) {
            return MATCH_ANY_PAYLOAD;
        }
        if (activeChildren.size() == 1) {
            return ConditionTreeCodec.toPayload(toConditionNode(activeChildren.get(0)));
        }
        return ConditionTreeCodec.toPayload(toConditionNode(rootGroup));
    }

    private ConditionNode toConditionNode(ConditionEditorNodeState node) {
        if (node instanceof ConditionEntryState condition) {
            return toConditionNode(condition);
        }
        if (node instanceof ConditionGroupState group) {
            return toConditionNode(group);
        }
        throw new IllegalArgumentException("Unsupported editor node type: " + node.getClass().getName());
    }

    /**
     * A condition becomes an AND of its enabled filters, in filter order, and disabled filters are
     * dropped. A condition with no enabled filter makes toPayload fail with
     * IllegalArgumentException.
     */
    private static ConditionNode toConditionNode(ConditionEntryState condition) {
        List<ConditionNode> children = new ArrayList<>();
        for (ConditionFilterState filter : condition.filters()) {
            if (filter.enabled()) {
                children.add(toNode(filter));
            }
        }

        if (children.isEmpty()) {
            throw new IllegalArgumentException("Conditions must contain at least one enabled field");
        }

        return new ConditionGroup(
                ConditionOperator.AND,
                false,
                children
        );
    }

    /**
     * Converts the active children recursively, and a group with no active child throws. A group
     * with one active child returns that child's node directly, dropping this group's operator and
     * scope. For example, an OR group holding one active condition yields just that condition's
     * AND node.
     */
    private ConditionNode toConditionNode(ConditionGroupState group) {
        List<ConditionEditorNodeState> activeChildren = activeChildren(group);
        if (activeChildren.isEmpty()) {
            throw new IllegalArgumentException("Groups must contain at least one active child");
        }

        List<ConditionNode> children = new ArrayList<>(activeChildren.size());
        for (ConditionEditorNodeState child : activeChildren) {
            children.add(toConditionNode(child));
        }

        if (children.size() == 1) {
            return children.get(0);
        }

        return new ConditionGroup(
                group.operator(),
                false,
                group.singleOfferScope(),
                children
        );
    }

    /**
     * Keeps the child order and returns a new mutable list, not a view of the group.
     */
    private static List<ConditionEditorNodeState> activeChildren(ConditionGroupState group) {
        List<ConditionEditorNodeState> activeChildren = new ArrayList<>();
        for (ConditionEditorNodeState child : group.children()) {
            if (child.active()) {
                activeChildren.add(child);
            }
        }
        return activeChildren;
    }

    /**
     * IS_EMPTY and IS_NOT_EMPTY carry no argument, so the filter's stored value is ignored for
     * them. Every other comparison gets its arguments from argumentsForFilter.
     */
    private static ConditionNode toNode(ConditionFilterState filter) {
        ConditionComparison comparison = filter.comparison();
        List<String> arguments = comparison == ConditionComparison.IS_EMPTY
                || comparison == ConditionComparison.IS_NOT_EMPTY
                ? List.of()
                : argumentsForFilter(filter);

        return new ConditionMatcher(
                filter.field(),
                comparison,
                filter.negated(),
                filter.mustBeMet(),
                arguments
        );
    }

    /**
     * SELL_ITEM_NBT_PATH is the only field with two arguments, the path and then the expected
     * value, both trimmed. Every other field gets one argument from normalizeArgument.
     */
    private static List<String> argumentsForFilter(ConditionFilterState filter) {
        if (filter.field() == ConditionField.SELL_ITEM_NBT_PATH) {
            return List.of(filter.nbtPathValue().trim(), filter.nbtExpectedValue().trim());
        }
        return List.of(normalizeArgument(filter));
    }

    /**
     * VISIBILITY values are upper-cased with Locale.ROOT so the result does not depend on the
     * default locale; for example, "locked" becomes "LOCKED". Other values pass through untrimmed.
     */
    private static String normalizeArgument(ConditionFilterState filter) {
        String value = filter.valueOrDefault();
        if (filter.field() == ConditionField.VISIBILITY) {
            return value.toUpperCase(Locale.ROOT);
        }
        return value;
    }

    /**
     * Walks down from the root one index per element. A null element throws NullPointerException,
     * and a step that lands on a condition throws IllegalArgumentException naming the full path.
     */
    private ConditionGroupState resolveGroup(List<Integer> groupPath) {
        Objects.requireNonNull(groupPath, "groupPath");
        ConditionGroupState current = rootGroup;
        for (Integer pathIndex : groupPath) {
            int childIndex = Objects.requireNonNull(pathIndex, "pathIndex");
            ConditionEditorNodeState child = current.child(childIndex);
            if (child instanceof ConditionGroupState group) {
                current = group;
                continue;
            }
            throw new IllegalArgumentException("Path does not resolve to a group: " + groupPath);
        }
        return current;
    }

    /**
     * Splits the path into a parent path and a last index. For example, [2, 1] resolves group [2]
     * and returns its child 1, which may be a condition or a group. An empty path returns the root
     * itself.
     */
    private ConditionEditorNodeState resolveNode(List<Integer> nodePath) {
        Objects.requireNonNull(nodePath, "nodePath");
        if (nodePath.isEmpty()) {
            return rootGroup;
        }
        ConditionGroupState parent = resolveGroup(nodePath.subList(0, nodePath.size() - 1));
        return parent.child(nodePath.get(nodePath.size() - 1));
    }
}
