package art.arcane.pepsied.villagerordinance.config;

import java.util.List;
import java.util.Objects;

// A titled group of entries; the title is shown as it is.
public record ConfigSectionSpec<C>(String displayName, List<ConfigEntrySpec<C>> entries) {
    public ConfigSectionSpec {
        Objects.requireNonNull(displayName, "displayName");
        // The entries are copied, so the section keeps what it was built with. Null elements are
        // rejected.
        entries = List.copyOf(entries);
    }
}
