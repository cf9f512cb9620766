/*
 * Checks the config schemas that turn a model into a map of plain string drafts and back, how an
 * enum entry steps to its next value, and how sanitizing clamps gameplay rules. applyDraft lays a
 * draft map over a base model and toDraftValues produces one from a model, so a round trip through
 * both must give back an equal model.
 */
package art.arcane.pepsied.villagerordinance.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigModelsTest {
    @Test
    void draftsRoundTripEveryEntryInPlainForm() {
        // Raw values are normalized on apply: the lower-case enum name comes back upper-case and
        // the padded " 12.5 " comes back as "12.5". An entry left untouched, such as the spawn
        // chance, still appears with its default 0.05, so every entry is written out.
        ConfigSchema<ServerConfigModel> server = VillagerOrdinanceConfigSchemas.server();
        ServerConfigModel changed = server.applyDraft(ServerConfigModel.defaults(), Map.of(
                "gameplay.villagers.shift_click_villager_action_mode", "open_info_panel",
                "iron_golem_spawn_detection_range_blocks", " 12.5 "));
        Map<String, String> drafts = server.toDraftValues(changed);

        assertEquals("OPEN_INFO_PANEL", drafts.get("gameplay.villagers.shift_click_villager_action_mode"));
        assertEquals("12.5", drafts.get("iron_golem_spawn_detection_range_blocks"));
        assertEquals("0.05", drafts.get("gameplay.villagers.zombie_spawns.zombie_villager_spawn_chance"));
        assertEquals(changed, server.applyDraft(ServerConfigModel.defaults(), drafts));
        ClientConfigModel client = ClientConfigModel.defaults();
        // The base model carries a browse radius of 9, yet applying the defaults' drafts yields
        // the defaults, so every drafted entry overwrites the base.
        assertEquals(client, VillagerOrdinanceConfigSchemas.client()
                .applyDraft(client.withVillageTradeMenu(client.villageTradeMenu().withBrowseRadiusBlocks(9)),
                        VillagerOrdinanceConfigSchemas.client().toDraftValues(client)));
    }

    @Test
    void rejectedValuesNameTheirKey() {
        Map<String, String> badDrafts = Map.of(
                "trade_browser_max_range_blocks", "12x",
                "trade_browser_disabled", "yes",
                "gameplay.trades.restock_demand_reset_mode", "HALVE",
                "gameplay.villagers.zombie_spawns.zombie_villager_spawn_chance", "NaN");
        // Each bad value is applied alone, so the exception can only come from that key. The cases
        // are a number with a trailing letter, a word that is not a boolean, an unknown enum name
        // and NaN for a chance.
        badDrafts.forEach((key, raw) -> {
            IllegalArgumentException exception = assertThrows(IllegalArgumentException.class,
                    () -> VillagerOrdinanceConfigSchemas.server().applyDraft(ServerConfigModel.defaults(), Map.of(key, raw)));
            assertTrue(exception.getMessage().contains(key) && exception.getMessage().contains(raw), exception.getMessage());
        });
    }

    @Test
    void enumEntriesCycleAndRestartFromAnUnreadableValue() {
        ConfigEntrySpec<ClientConfigModel> placement = VillagerOrdinanceConfigSchemas.client().rootEntries().get(0);

        // Steps run from LEFT to RIGHT, and from COMPACT_OVERLAY they wrap round to LEFT; a value
        // that names no constant restarts at LEFT.
        assertEquals("RIGHT", placement.nextEnumRawValue("LEFT"));
        assertEquals("LEFT", placement.nextEnumRawValue("COMPACT_OVERLAY"));
        assertEquals("LEFT", placement.nextEnumRawValue("sideways"));
    }

    @Test
    void sanitizingClampsOnceAndThenHoldsStill() {
        // 0 is raised to 1, 140 is lowered to 100 and 40 is raised to 60, while 60 is kept.
        // Sanitizing the result again changes nothing, and a chance of 1.7 is capped at 1.0.
        GameplayConfigModel.WanderingTraderVisitRules visits =
                new GameplayConfigModel.WanderingTraderVisitRules(0, 60, 140, 40).sanitized();

        assertEquals(new GameplayConfigModel.WanderingTraderVisitRules(1, 60, 100, 60), visits);
        assertEquals(visits, visits.sanitized());
        assertEquals(1.0D, new GameplayConfigModel.ZombieSpawnRules(false, 1.7D).sanitized().zombieVillagerSpawnChance());
    }
}
