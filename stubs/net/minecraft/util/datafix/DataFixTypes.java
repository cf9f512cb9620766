// Plain stand-in for Minecraft's DataFixTypes, which is not served here.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_WANDERING_TRADER
}
