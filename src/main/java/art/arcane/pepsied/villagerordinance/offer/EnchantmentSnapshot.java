package art.arcane.pepsied.villagerordinance.offer;

import java.util.Objects;

/**
 * One enchantment on a traded item, by registry id (for example "minecraft:mending") and level.
 */
public record EnchantmentSnapshot(
    String enchantmentId,
    int level
) {
    public EnchantmentSnapshot {
        // Only the id is required; level is not range-checked.
        Objects.requireNonNull(enchantmentId, "enchantmentId");
    }
}
