// Plain stand-in for authlib's GameProfile, which is not served here.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/**
 * A player's account: UUID and name.
 */
public record GameProfile(UUID id, String name) {
    public GameProfile {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
    }
}
