/*
 * Common contract for both editor node kinds, letting the model and codec copy, toggle, filter by
 * active() and summarize them uniformly.
 */
package art.arcane.pepsied.villagerordinance.client.condition;

public sealed interface ConditionEditorNodeState permits ConditionEntryState, ConditionGroupState {
    ConditionEditorNodeState copyNode();

    boolean enabled();

    void setEnabled(boolean enabled);

    default void toggleEnabled() {
        setEnabled(!enabled());
    }

    boolean active();

    String summary();
}
