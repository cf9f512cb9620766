package art.arcane.pepsied.villagerordinance.poi;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

/**
 * Whether players may run POI actions (unlink, rescan, re-evaluate) from the POI panel; the panel
 * itself is shown either way.
 */
public record PoiDebugPolicy(boolean actionsEnabled) {
    public static PoiDebugPolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        // Reads the config as given, unlike ManualRerollPolicy, which reads the sanitized copy.
        return new PoiDebugPolicy(gameplayConfig.villagers().poiActionsEnabled());
    }
}
