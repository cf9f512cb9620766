/*
 * Keeps an ordered list of named profiles and the index of the active one. Deleting or swapping
 * profiles adjusts the active index. addProfile and renameProfile pick names that are unique
 * ignoring case, adding a " (n)" suffix when needed. copy and replaceWith copy each profile, so
 * two collections never share profile objects. defaults() starts with one "Default" profile.
 * empty() starts with none, and activeProfile() fails until a profile is added.
 */
package art.arcane.pepsied.villagerordinance.client.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ConditionProfileCollection {
    private final List<ConditionProfileState> profiles = new ArrayList<>();
    /**
     * Points into profiles. For a collection from empty() it is 0 even though no profile exists.
     */
    private int activeProfileIndex;

    private ConditionProfileCollection() {
        this.profiles.add(new ConditionProfileState("Default", ConditionEditorModel.defaults()));
        this.activeProfileIndex = 0;
    }

    /**
     * The constructor always adds "Default", so it is removed here.
     */
    static ConditionProfileCollection empty() {
        ConditionProfileCollection collection = new ConditionProfileCollection();
        collection.profiles.clear();
        collection.activeProfileIndex = 0;
        return collection;
    }

    public static ConditionProfileCollection defaults() {
        return new ConditionProfileCollection();
    }

    public ConditionProfileCollection copy() {
        ConditionProfileCollection copy = new ConditionProfileCollection();
        copy.profiles.clear();
        for (ConditionProfileState profile : this.profiles) {
            copy.profiles.add(profile.copy());
        }

        // Clamps the index into the copy's range; Math.max keeps the bound at 0 when there are no
        // profiles.
        copy.activeProfileIndex = Math.min(this.activeProfileIndex, Math.max(0, copy.profiles.size() - 1));
        return copy;
    }

    public int profileCount() {
        return this.profiles.size();
    }

    public List<ConditionProfileState> profiles() {
        return List.copyOf(this.profiles);
    }

    public ConditionProfileState profile(int index) {
        return this.profiles.get(index);
    }

    public int activeProfileIndex() {
        return this.activeProfileIndex;
    }

    public ConditionProfileState activeProfile() {
        return this.profiles.get(this.activeProfileIndex);
    }

    public String activeProfileName() {
        return activeProfile().name();
    }

    public void setActiveProfileIndex(int activeProfileIndex) {
        if (activeProfileIndex < 0 || activeProfileIndex >= this.profiles.size()) {
            throw new IndexOutOfBoundsException("Invalid active profile index: " + activeProfileIndex);
        }
        this.activeProfileIndex = activeProfileIndex;
    }

    public void replaceActiveModel(ConditionEditorModel model) {
        activeProfile().setModel(model);
    }

    public void overwriteProfile(int index, ConditionEditorModel model) {
        profile(index).setModel(model);
    }

    /**
     * The new profile is always appended, so its index is size-1. The active profile is not
     * changed.
     */
    public int addProfile(String desiredName, ConditionEditorModel model) {
        String uniqueName = uniqueProfileName(desiredName, -1);
        this.profiles.add(new ConditionProfileState(uniqueName, model));
        return this.profiles.size() - 1;
    }

    public void renameProfile(int index, String desiredName) {
        profile(index).setName(uniqueProfileName(desiredName, index));
    }

    public boolean canDeleteProfile(int index) {
        // At least one profile must remain, so the last one can't be deleted.
        return this.profiles.size() > 1 && index >= 0 && index < this.profiles.size();
    }

    public void deleteProfile(int index) {
        if (!canDeleteProfile(index)) {
            return;
        }

        this.profiles.remove(index);
        // The active index keeps following the same profile. With [A, B, C], active 2, deleting 0
        // gives [B, C] with active 1, still C. If the active profile itself is deleted, the index
        // stays put and lands on its successor. If it was last, the index clamps, e.g. deleting 2
        // of [A, B, C] with active 2 gives active 1.
        if (this.activeProfileIndex > index) {
            this.activeProfileIndex--;
        } else if (this.activeProfileIndex >= this.profiles.size()) {
            this.activeProfileIndex = this.profiles.size() - 1;
        }
    }

    public boolean canMoveProfileUp(int index) {
        return index > 0 && index < this.profiles.size();
    }

    public boolean canMoveProfileDown(int index) {
        return index >= 0 && index < this.profiles.size() - 1;
    }

    public void moveProfileUp(int index) {
        if (!canMoveProfileUp(index)) {
            return;
        }

        swapProfiles(index, index - 1);
    }

    public void moveProfileDown(int index) {
        if (!canMoveProfileDown(index)) {
            return;
        }

        swapProfiles(index, index + 1);
    }

    public void replaceWith(ConditionProfileCollection other) {
        Objects.requireNonNull(other, "other");
        this.profiles.clear();
        for (ConditionProfileState profile : other.profiles) {
            this.profiles.add(profile.copy());
        }

        // An empty source leaves one "Default" profile, so this collection is not left empty.
        if (this.profiles.isEmpty()) {
            this.profiles.add(new ConditionProfileState("Default", ConditionEditorModel.defaults()));
            this.activeProfileIndex = 0;
            return;
        }

        this.activeProfileIndex = Math.min(other.activeProfileIndex, this.profiles.size() - 1);
    }

    /**
     * ignoredIndex lets a rename keep its own name; -1 ignores no profile. Example: with "Profile"
     * and "profile (2)" present, a blank name normalizes to "Profile", which is taken. The next
     * candidate, "Profile (2)", matches ignoring case, so the result is "Profile (3)".
     */
    public String uniqueProfileName(String desiredName, int ignoredIndex) {
        String baseName = normalizeProfileName(desiredName);
        if (!containsProfileName(baseName, ignoredIndex)) {
            return baseName;
        }

        int suffix = 2;
        while (containsProfileName(baseName + " (" + suffix + ")", ignoredIndex)) {
            suffix++;
        }

        return baseName + " (" + suffix + ")";
    }

    private boolean containsProfileName(String name, int ignoredIndex) {
        for (int index = 0; index < this.profiles.size(); index++) {
            if (index == ignoredIndex) {
                continue;
            }

            if (this.profiles.get(index).name().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    private static String normalizeProfileName(String desiredName) {
        String trimmed = Objects.requireNonNullElse(desiredName, "").trim();
        return trimmed.isEmpty() ? "Profile" : trimmed;
    }

    private void swapProfiles(int firstIndex, int secondIndex) {
        ConditionProfileState profile = this.profiles.get(firstIndex);
        this.profiles.set(firstIndex, this.profiles.get(secondIndex));
        this.profiles.set(secondIndex, profile);

        // The active index follows whichever profile moved, whether it was in the first or the
        // second slot.
        if (this.activeProfileIndex == firstIndex) {
            this.activeProfileIndex = secondIndex;
        } else if (this.activeProfileIndex == secondIndex) {
            this.activeProfileIndex = firstIndex;
        }
    }
}
