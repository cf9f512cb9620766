// Plain stand-in for Minecraft's SavedData, which is not served here.
package net.minecraft.world.level.saveddata;

/**
 * Data kept with a level; only dirty data is written when the storage saves.
 */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        this.setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return this.dirty;
    }
}
