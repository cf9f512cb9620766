package art.arcane.pepsied.villagerordinance.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The options of one config model: root entries drawn first without a header, then titled
 * sections. Drafts map each entry's key path to its raw string, in schema order.
 */
public record ConfigSchema<C>(List<ConfigEntrySpec<C>> rootEntries, List<ConfigSectionSpec<C>> sections) {
    /**
     * Both lists are copied, so later changes to the caller's lists do not reach the schema.
     * List.copyOf also rejects a null list or a null element.
     */
    public ConfigSchema {
        rootEntries = List.copyOf(rootEntries);
        sections = List.copyOf(sections);
    }

    /**
     * Insertion order follows entries(), so the draft iterates in schema order: root entries
     * first, then each section's.
     */
    public Map<String, String> toDraftValues(C config) {
        Map<String, String> draftValues = new LinkedHashMap<>();
        for (ConfigEntrySpec<C> entry : entries()) {
            draftValues.put(entry.keyPath(), entry.draftValue(config));
        }
        return draftValues;
    }

    /**
     * Applies every drafted value to the base, leaving entries without a draft as they are. The
     * first value that does not parse throws an IllegalArgumentException naming its entry.
     */
    public C applyDraft(C base, Map<String, String> draftValues) {
        Objects.requireNonNull(draftValues, "draftValues");
        C config = Objects.requireNonNull(base, "base");
        for (ConfigEntrySpec<C> entry : entries()) {
            String raw = draftValues.get(entry.keyPath());
            // A key with no draft, or one mapped to null, keeps the value the config already has.
            if (raw != null) {
                config = entry.withRawValue(config, raw);
            }
        }
        return config;
    }

    /**
     * Builds a new list on each call, so callers may change it without touching the schema.
     */
    List<ConfigEntrySpec<C>> entries() {
        List<ConfigEntrySpec<C>> entries = new ArrayList<>(rootEntries);
        sections.forEach(section -> entries.addAll(section.entries()));
        return entries;
    }
}
