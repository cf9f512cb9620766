// Plain stand-in for Minecraft's AttributeMap, which is not served here.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A living entity's attribute values by attribute id, e.g. "minecraft:max_health".
 */
public class AttributeMap {
    private final Map<String, Double> values = new LinkedHashMap<>();

    public double getValue(String attribute) {
        // Gives 0 for a missing attribute; Minecraft throws.
        return this.values.getOrDefault(attribute, 0.0D);
    }

    public void setBaseValue(String attribute, double value) {
        this.values.put(Objects.requireNonNull(attribute, "attribute"), value);
    }

    /**
     * Takes every value the other map has.
     */
    public void assignAllValues(AttributeMap other) {
        this.values.putAll(other.values);
    }
}
