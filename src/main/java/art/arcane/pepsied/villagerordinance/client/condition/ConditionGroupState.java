/*
 * Models one group node of an editable condition tree. It holds an enabled flag, an AND/OR
 * operator, a single-offer scope flag and an ordered list of child nodes, which may be leaf
 * condition entries or nested groups. Each index-based edit first checks its matching can-method
 * and silently does nothing when that check fails, so a UI can call edits without its own bounds
 * checks. Grouping merges two neighbours into one group, reusing a neighbour that is already a
 * group, and ungrouping splices a group's children back into its slot. Activity counts and summary
 * text are recomputed from the children on every call.
 */
package art.arcane.pepsied.villagerordinance.client.condition;

import art.arcane.pepsied.villagerordinance.condition.ConditionOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ConditionGroupState implements ConditionEditorNodeState {
    /**
     * Order here is display order and is what the move and group operations rearrange. Callers
     * change it only through this class's methods, because children() hands out a snapshot.
     */
    private final List<ConditionEditorNodeState> children = new ArrayList<>();
    private boolean enabled = true;
    private ConditionOperator operator = ConditionOperator.AND;
    private boolean singleOfferScope;

    private ConditionGroupState() {
    }

    public static ConditionGroupState defaults() {
        return new ConditionGroupState();
    }

    /**
     * The copy is deep: each child is copied through copyNode, so editing the copy's tree never
     * reaches this tree's nodes.
     */
    public ConditionGroupState copy() {
        ConditionGroupState copy = new ConditionGroupState();
        copy.enabled = this.enabled;
        copy.operator = this.operator;
        copy.singleOfferScope = this.singleOfferScope;

        for (ConditionEditorNodeState child : this.children) {
            copy.children.add(child.copyNode());
        }

        return copy;
    }

    @Override
    public ConditionEditorNodeState copyNode() {
        return this.copy();
    }

    @Override
    public boolean enabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ConditionOperator operator() {
        return this.operator;
    }

    public void setOperator(ConditionOperator operator) {
        this.operator = Objects.requireNonNull(operator, "operator");
    }

    public void toggleOperator() {
        // Flips between the two operators; any operator other than AND also becomes AND.
        this.operator = this.operator == ConditionOperator.AND ? ConditionOperator.OR : ConditionOperator.AND;
    }

    public boolean singleOfferScope() {
        return this.singleOfferScope;
    }

    public void setSingleOfferScope(boolean singleOfferScope) {
        this.singleOfferScope = singleOfferScope;
    }

    public void toggleSingleOfferScope() {
        this.singleOfferScope = !this.singleOfferScope;
    }

    public int childCount() {
        return this.children.size();
    }

    public ConditionEditorNodeState child(int index) {
        return this.children.get(index);
    }

    public List<ConditionEditorNodeState> children() {
        // List.copyOf returns an unmodifiable snapshot, so later edits to this group don't show up
        // in it. Null elements can't occur because addChild rejects null.
        return List.copyOf(this.children);
    }

    /**
     * The new entry is appended last and returned so the caller can configure it in place.
     */
    public ConditionEntryState addCondition() {
        ConditionEntryState condition = ConditionEntryState.defaults();
        this.children.add(condition);
        return condition;
    }

    public ConditionGroupState addGroup() {
        ConditionGroupState group = defaults();
        this.children.add(group);
        return group;
    }

    public void addChild(ConditionEditorNodeState child) {
        this.children.add(Objects.requireNonNull(child, "child"));
    }

    public void addChild(int index, ConditionEditorNodeState child) {
        this.children.add(index, Objects.requireNonNull(child, "child"));
    }

    public void clearChildren() {
        this.children.clear();
    }

    public void removeChild(int index) {
        this.children.remove(index);
    }

    /**
     * Only a nested group can be ungrouped. An out-of-range index or a leaf entry gives false
     * instead of throwing.
     */
    public boolean canUngroupChild(int index) {
        return index >= 0
                && index < this.children.size()
                && this.children.get(index) instanceof ConditionGroupState;
    }

    public void ungroupChild(int index) {
        if (!canUngroupChild(index)) {
            return;
        }

        // The removed group's operator, scope and enabled flag are discarded, and its children
        // take its position in their existing order. For example, [A, G(x, y), B] at index 1
        // becomes [A, x, y, B].
        ConditionGroupState group = (ConditionGroupState) this.children.remove(index);
        List<ConditionEditorNodeState> ungroupedChildren = new ArrayList<>();
        for (ConditionEditorNodeState child : group.children) {
            ungroupedChildren.add(child);
        }

        this.children.addAll(index, ungroupedChildren);
    }

    /**
     * Moving up needs a previous sibling, so index must be 1 to size-1. Moving down needs a next
     * sibling, so index must be 0 to size-2.
     */
    public boolean canMoveChildUp(int index) {
        return index > 0 && index < this.children.size();
    }

    public boolean canMoveChildDown(int index) {
        return index >= 0 && index < this.children.size() - 1;
    }

    /**
     * Grouping needs the same neighbour as the move in that direction, so the bounds are shared.
     */
    public boolean canGroupChildUp(int index) {
        return canMoveChildUp(index);
    }

    public boolean canGroupChildDown(int index) {
        return canMoveChildDown(index);
    }

    public void moveChildUp(int index) {
        if (!canMoveChildUp(index)) {
            return;
        }

        // Removing and then reinserting one slot earlier swaps the child with its predecessor,
        // e.g. [A, B, C] at index 2 gives [A, C, B].
        ConditionEditorNodeState child = this.children.remove(index);
        this.children.add(index - 1, child);
    }

    public void moveChildDown(int index) {
        if (!canMoveChildDown(index)) {
            return;
        }

        ConditionEditorNodeState child = this.children.remove(index);
        this.children.add(index + 1, child);
    }

    public void groupChildUp(int index) {
        if (!canGroupChildUp(index)) {
            return;
        }

        ConditionEditorNodeState previousChild = this.children.get(index - 1);
        ConditionEditorNodeState currentChild = this.children.get(index);

        // If the previous sibling is already a group, the current child joins it at the end and so
        // stays after that group's existing children.
        if (previousChild instanceof ConditionGroupState previousGroup) {
            previousGroup.addChild(currentChild);
            this.children.remove(index);
            return;
        }

        // If the current child is the group, it takes the previous sibling at its front. Removing
        // index-1 then shifts the group into that slot.
        if (currentChild instanceof ConditionGroupState currentGroup) {
            currentGroup.addChild(0, previousChild);
            this.children.remove(index - 1);
            return;
        }

        // For two leaves, the higher index is removed first so the lower index still points at the
        // right element. A new group using this group's operator is then inserted at the freed
        // slot, e.g. [A, B, C] at index 2 becomes [A, G(B, C)].
        this.children.remove(index);
        this.children.remove(index - 1);
        ConditionGroupState groupedChild = defaults();
        groupedChild.setOperator(this.operator);
        groupedChild.addChild(previousChild);
        groupedChild.addChild(currentChild);
        this.children.add(index - 1, groupedChild);
    }

    public void groupChildDown(int index) {
        if (!canGroupChildDown(index)) {
            return;
        }

        ConditionEditorNodeState currentChild = this.children.get(index);
        ConditionEditorNodeState nextChild = this.children.get(index + 1);

        // A next sibling that is a group takes the current child at its front, keeping the visible
        // order.
        if (nextChild instanceof ConditionGroupState nextGroup) {
            nextGroup.addChild(0, currentChild);
            this.children.remove(index);
            return;
        }

        // A current child that is a group takes the next sibling at its end.
        if (currentChild instanceof ConditionGroupState currentGroup) {
            currentGroup.addChild(nextChild);
            this.children.remove(index + 1);
            return;
        }

        // Index+1 is removed before index so the second removal isn't shifted. The new group goes
        // back where the current child was, e.g. [A, B, C] at index 0 becomes [G(A, B), C].
        this.children.remove(index + 1);
        this.children.remove(index);
        ConditionGroupState groupedChild = defaults();
        groupedChild.setOperator(this.operator);
        groupedChild.addChild(currentChild);
        groupedChild.addChild(nextChild);
        this.children.add(index, groupedChild);
    }

    /**
     * Counts active leaf entries at any depth. Nested groups are descended into without checking
     * their own enabled flag, so active leaves inside a disabled subgroup still count.
     */
    public int activeLeafConditionCount() {
        int count = 0;
        for (ConditionEditorNodeState child : this.children) {
            if (child instanceof ConditionEntryState condition) {
                if (condition.active()) {
                    count++;
                }
            } else if (child instanceof ConditionGroupState group) {
                count += group.activeLeafConditionCount();
            }
        }
        return count;
    }

    /**
     * Not recursive: an active subgroup counts as one, however many entries it contains.
     */
    public int activeChildCount() {
        int count = 0;
        for (ConditionEditorNodeState child : this.children) {
            if (child.active()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean active() {
        // An empty group, or one whose children are all inactive, is inactive even when enabled.
        // Each child's active() recurses down the tree.
        return this.enabled && activeChildCount() > 0;
    }

    @Override
    public String summary() {
        return summary(this.singleOfferScope);
    }

    /**
     * Lets a caller show a scope other than the stored flag. For an enabled AND group with two
     * active children holding three active leaves in total, the result is "Group AND · Trade Set ·
     * 2 active entries · 3 conditions".
     */
    public String summary(boolean displaySingleOfferScope) {
        String prefix = this.enabled ? "" : "[Off] ";
        int activeChildren = activeChildCount();
        int activeConditions = activeLeafConditionCount();
        if (activeChildren == 0) {
            return prefix + "Group " + this.operator.name() + " \u00b7 " + scopeSummary(displaySingleOfferScope) + " \u00b7 No active entries";
        }

        return prefix + "Group " + this.operator.name() + " \u00b7 " + scopeSummary(displaySingleOfferScope) + " \u00b7 " + activeChildren + " active entr" + (activeChildren == 1 ? "y" : "ies")
                + " \u00b7 " + activeConditions + " condition" + (activeConditions == 1 ? "" : "s");
    }

    private String scopeSummary(boolean displaySingleOfferScope) {
        return displaySingleOfferScope ? "Single Trade" : "Trade Set";
    }
}
