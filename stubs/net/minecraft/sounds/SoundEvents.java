// Plain stand-in for Minecraft's SoundEvents, which is not served here.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent VILLAGER_AMBIENT = new SoundEvent(Identifier.withDefaultNamespace("entity.villager.ambient"));
    public static final SoundEvent VILLAGER_CELEBRATE = new SoundEvent(Identifier.withDefaultNamespace("entity.villager.celebrate"));

    private SoundEvents() {
    }
}
