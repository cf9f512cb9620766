/*
 * Holds the editable state of one condition entry in the client editor: an enabled flag plus an
 * ordered list of filter states. Filters are read, added, removed and reordered by index. copy
 * builds a new entry and calls copy on each filter. active and summary are both derived from the
 * enabled flag and from how many filters are enabled.
 */
package art.arcane.pepsied.villagerordinance.client.condition;

import art.arcane.pepsied.villagerordinance.condition.ConditionField;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ConditionEntryState implements ConditionEditorNodeState {
    private final List<ConditionFilterState> filters = new ArrayList<>();
    private boolean enabled = true;

    /**
     * Instances are created only through defaults or copy; a new entry starts enabled with no
     * filters.
     */
    private ConditionEntryState() {
    }

    public static ConditionEntryState defaults() {
        return new ConditionEntryState();
    }

    public ConditionEntryState copy() {
        ConditionEntryState copy = new ConditionEntryState();
        copy.enabled = this.enabled;
        for (ConditionFilterState filter : this.filters) {
            copy.filters.add(filter.copy());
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

    @Override
    public void toggleEnabled() {
        this.enabled = !this.enabled;
    }

    public int filterCount() {
        return this.filters.size();
    }

    /**
     * A bad index throws IndexOutOfBoundsException from the list.
     */
    public ConditionFilterState filter(int index) {
        return this.filters.get(index);
    }

    public List<ConditionFilterState> filters() {
        // Returns an unmodifiable snapshot that holds the same filter objects, so changes to those
        // filters still show through.
        return List.copyOf(this.filters);
    }

    public ConditionFilterState addFilter() {
        // The new filter starts enabled and takes the first field no existing filter uses.
        ConditionFilterState filter = ConditionFilterState.enabledDefaults(this.defaultFieldForNewFilter());
        this.filters.add(filter);
        return filter;
    }

    public void addFilter(ConditionFilterState filter) {
        this.filters.add(Objects.requireNonNull(filter, "filter"));
    }

    public void removeFilter(int index) {
        this.filters.remove(index);
    }

    public boolean canMoveFilterUp(int index) {
        // With three filters, moving up is allowed for indices 1 and 2, and moving down for 0 and
        // 1.
        return index > 0 && index < this.filters.size();
    }

    public boolean canMoveFilterDown(int index) {
        return index >= 0 && index < this.filters.size() - 1;
    }

    public void moveFilterUp(int index) {
        if (!this.canMoveFilterUp(index)) {
            return;
        }

        // Removing and reinserting one slot earlier swaps the filter with its neighbour:
        // moveFilterUp(2) on [a, b, c] gives [a, c, b]. Out-of-range indices are ignored here,
        // whereas removeFilter throws.
        ConditionFilterState filter = this.filters.remove(index);
        this.filters.add(index - 1, filter);
    }

    public void moveFilterDown(int index) {
        if (!this.canMoveFilterDown(index)) {
            return;
        }

        ConditionFilterState filter = this.filters.remove(index);
        this.filters.add(index + 1, filter);
    }

    public void clearFilters() {
        this.filters.clear();
    }

    public int activeFilterCount() {
        int count = 0;
        for (ConditionFilterState filter : this.filters) {
            if (filter.enabled()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean active() {
        // An entry with no enabled filters counts as inactive even when it is itself enabled.
        return this.enabled && this.activeFilterCount() > 0;
    }

    @Override
    public String summary() {
        String prefix = this.enabled ? "" : "[Off] ";
        int activeFilterCount = this.activeFilterCount();
        if (activeFilterCount == 0) {
            return prefix + "No active fields";
        }

        // Only the first two enabled filters are named. With three enabled filters this gives "3
        // fields · A + B + 1 more", and a disabled entry gets the "[Off] " prefix.
        List<String> parts = this.filters.stream()
            .filter(ConditionFilterState::enabled)
            .map(ConditionFilterState::summary)
            .limit(2L)
            .toList();
        StringBuilder builder = new StringBuilder(prefix).append(activeFilterCount).append(" field").append(activeFilterCount == 1 ? "" : "s");
        builder.append(" \u00b7 ").append(String.join(" + ", parts));
        if (activeFilterCount > parts.size()) {
            builder.append(" + ").append(activeFilterCount - parts.size()).append(" more");
        }
        return builder.toString();
    }

    // First field not yet used by any filter; SELL_ITEM once every field is taken.
    private ConditionField defaultFieldForNewFilter() {
        for (ConditionField field : ConditionField.values()) {
            // Scans every filter for each enum field in declaration order.
            boolean alreadyPresent = this.filters.stream().anyMatch(filter -> filter.field() == field);
            if (!alreadyPresent) {
                return field;
            }
        }
        return ConditionField.SELL_ITEM;
    }
}
