/*
 * Holds one named profile and its own copy of a condition model. The constructor and setModel copy
 * the model they receive, so later edits to the caller's model don't reach the profile. model()
 * returns the held instance itself, so edits through it change the profile. A null name throws,
 * names are trimmed, and a blank name becomes "Profile".
 */
package art.arcane.pepsied.villagerordinance.client.condition;

import java.util.Objects;

public final class ConditionProfileState {
    private String name;
    private ConditionEditorModel model;

    public ConditionProfileState(String name, ConditionEditorModel model) {
        this.name = normalizeName(name);
        this.model = Objects.requireNonNull(model, "model").copy();
    }

    public ConditionProfileState copy() {
        return new ConditionProfileState(this.name, this.model);
    }

    public String name() {
        return this.name;
    }

    public void setName(String name) {
        this.name = normalizeName(name);
    }

    public ConditionEditorModel model() {
        return this.model;
    }

    public void setModel(ConditionEditorModel model) {
        this.model = Objects.requireNonNull(model, "model").copy();
    }

    public String summary() {
        return this.model.summary();
    }

    private static String normalizeName(String name) {
        String trimmed = Objects.requireNonNull(name, "name").trim();
        return trimmed.isEmpty() ? "Profile" : trimmed;
    }
}
