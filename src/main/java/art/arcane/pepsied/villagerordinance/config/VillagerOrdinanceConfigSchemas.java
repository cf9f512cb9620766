/*
 * Builds the client and server schemas, each once into a static field; both the config screen and
 * the config files walk them. Each entry names a dotted path of record component names under the
 * model type and is passed with that type to ConfigEntrySpec.of, together with a display name and
 * tooltip lines. The builder files each entry under the section opened last, or among the root
 * entries before any section is opened. The order of calls here therefore becomes schema order:
 * the order in which ConfigSchema lists drafts and the file code visits entries.
 */
package art.arcane.pepsied.villagerordinance.config;

import art.arcane.pepsied.villagerordinance.config.ConfigEntrySpec.BooleanDisplayStyle;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The client and server schemas: what the config screen shows and what the config files hold.
 */
public final class VillagerOrdinanceConfigSchemas {
    /**
     * Both schemas are built during class initialization, so any exception thrown while building
     * an entry surfaces as a class initialization error on the first call to client() or server().
     * ConfigSchema copies its lists, so the shared instances cannot be changed through the builder
     * afterwards.
     */
    private static final ConfigSchema<ClientConfigModel> CLIENT = clientSchema();
    private static final ConfigSchema<ServerConfigModel> SERVER = serverSchema();

    private VillagerOrdinanceConfigSchemas() {
    }

    /**
     * Every call returns the same shared instance.
     */
    public static ConfigSchema<ClientConfigModel> client() {
        return CLIENT;
    }

    public static ConfigSchema<ServerConfigModel> server() {
        return SERVER;
    }

    /**
     * One root entry, the panel placement, followed by five sections whose paths reach into
     * records nested in ClientConfigModel.
     */
    private static ConfigSchema<ClientConfigModel> clientSchema() {
        SchemaBuilder<ClientConfigModel> schema = new SchemaBuilder<>(ClientConfigModel.class);
        // No section() call precedes this entry, so it lands among the root entries, which are
        // drawn without a header.
        schema.entry("panelPlacement", "Panel placement", "Where the ordinance panel sits beside the trade screen.");
        schema.section("Interface")
                .entry("localUiBehavior.showPoiDebugPanelByDefault", "POI panel shown by default",
                        "Opens the job site and bed panel with the trade screen until you toggle it.")
                .entry("localUiBehavior.disablePoiActionTooltips", "Hide POI action tooltips",
                        "Leaves out the explanations on the POI panel's buttons.")
                .entry("localUiBehavior.showXpNeededForNextLevel", "XP needed for next level",
                        "Shows how much trading XP the villager still needs to level up.");
        // The first entry passes two tooltip strings, which become two tooltip lines. The file
        // writer joins them into a single TOML comment, one line each.
        schema.section("Locate")
                .entry("locateCommand.locateDistanceBlocks", "Locate distance",
                        "Blocks around you searched by the locate command (1 to 512).",
                        "The server caps it at its view distance.")
                .entry("locateCommand.glowDurationSeconds", "Glow duration",
                        "Seconds found villagers glow (1 to 3600).");
        schema.section("Village trade menu")
                .entry("villageTradeMenu.browseRadiusBlocks", "Browse radius",
                        "Blocks around you the trade browser lists villagers from (8 to 256).")
                .entry("villageTradeMenu.sortMode", "Sort by", "Order of the villager cards.");
        // Opened with no entries chained on; the reflection loop below fills it, because entry()
        // adds to the section opened last.
        schema.section("Village trade menu layout");
        // getRecordComponents returns components in declaration order, so the layout entries
        // follow the record, and a new layout component appears here without further edits. These
        // entries get no tooltip lines, so the file writer sets no comment for them.
        for (RecordComponent component : ClientConfigModel.VillageTradeMenuLayoutConfig.class.getRecordComponents()) {
            // Puts a space before each capital and lowercases with the root locale, so the result
            // does not depend on the machine's language; a component named cardColumnCount gives
            // card column count.
            String words = component.getName().replaceAll("([A-Z])", " $1").toLowerCase(Locale.ROOT);
            // Capitalising the first letter turns that into Card column count; the path prefix
            // places each component under villageTradeMenu.layout.
            schema.entry("villageTradeMenu.layout." + component.getName(),
                    Character.toUpperCase(words.charAt(0)) + words.substring(1));
        }
        schema.section("Picked-up villager")
                .entry("pickedVillagerRender.handheldRotationYOffsetDegrees", "Handheld rotation offset",
                        "Degrees added to the yaw of a villager held in hand (-180 to 180).");
        // Turns the root list and the sections into an immutable ConfigSchema.
        return schema.build();
    }

    /**
     * The server schema has no root entries. Gameplay fields are reached through
     * gameplay.villagers, gameplay.trades and gameplay.autoCycle paths, while ServerConfigModel's
     * own flat fields are named directly.
     */
    private static ConfigSchema<ServerConfigModel> serverSchema() {
        SchemaBuilder<ServerConfigModel> schema = new SchemaBuilder<>(ServerConfigModel.class);
        // Lists the VillagerRules switches and regeneration numbers. Its nested records get
        // sections of their own below, and its one-in-X roll appears under wandering trader
        // visits, since sections group entries for display regardless of record nesting.
        schema.section("Villagers")
                .entry("gameplay.villagers.followPlayersHoldingEmeralds", "Follow emerald holders",
                        "Villagers walk after players holding emeralds.")
                .entry("gameplay.villagers.shiftClickVillagerActionMode", "Sneak-use action",
                        "What sneaking and using a villager does. Pick up falls back to the info panel",
                        "when your hand is not empty or pickup is off.")
                .entry("gameplay.villagers.villagerPickupEnabled", "Villager pickup",
                        "Players may pick villagers up as items.")
                .entry("gameplay.villagers.emptyInventoryButtonEnabled", "Empty inventory button",
                        "Players may take the items a villager carries.")
                .entry("gameplay.villagers.tradeLocateRequestsEnabled", "Locate requests",
                        "Players may locate villagers selling an enchantment or item.")
                .entry("gameplay.villagers.immuneToBerryBushes", "Berry bush immunity",
                        "Sweet berry bushes do not hurt villagers.")
                .entry("gameplay.villagers.forceVillagerInfectionWhenDifficultyBlocksConversion", "Always infect villagers",
                        "Villagers killed by zombies always turn into zombie villagers, not only on Hard.")
                .entry("gameplay.villagers.exhaustedWanderingTradersSettle", "Wandering traders settle",
                        "A wandering trader that sold out becomes a villager.")
                .entry("gameplay.villagers.detrainEnabled", "Detrain",
                        "Players may take a villager's profession away, even after it has traded.")
                .entry("gameplay.villagers.poiActionsEnabled", "POI actions",
                        "Players may unlink, rescan and re-evaluate a villager's job site and bed.")
                .entry("gameplay.villagers.convertExistingNitwitsToUnemployed", "Convert nitwits",
                        "Every nitwit becomes an unemployed villager that can take a job.")
                .entry("gameplay.villagers.preventNewNitwits", "Prevent new nitwits",
                        "Nitwits that spawn or grow up become unemployed villagers instead.")
                .entry("gameplay.villagers.villagerLeadsEnabled", "Leads on villagers",
                        "Players may put a lead on a villager.")
                .entry("gameplay.villagers.healthRegenerationEnabled", "Health regeneration",
                        "Hurt villagers slowly heal.")
                .entry("gameplay.villagers.healthRegenerationAverageTicks", "Regeneration interval",
                        "Average ticks between heals (at least 1).")
                .entry("gameplay.villagers.healthRegenerationAmount", "Regeneration amount",
                        "Health restored by each heal.");
        // These paths go one record deeper, through zombieCures. Because the file is read entry by
        // entry, the maximum is checked against the minimum only afterwards, when
        // ZombieCureRules.sanitized runs on the whole model.
        schema.section("Zombie villager cures")
                .entry("gameplay.villagers.zombieCures.allowCuringWithoutWeakness", "Cure without Weakness",
                        "A golden apple starts a cure even when the zombie villager has no Weakness.")
                .entry("gameplay.villagers.zombieCures.instantCure", "Instant cure",
                        "A cure finishes at once.")
                .entry("gameplay.villagers.zombieCures.minimumCureTicks", "Shortest cure",
                        "Fewest ticks a cure takes (the game uses 3600).")
                .entry("gameplay.villagers.zombieCures.maximumCureTicks", "Longest cure",
                        "Most ticks a cure takes (the game uses 6000).")
                .entry("gameplay.villagers.zombieCures.stackableDiscountsEnabled", "Stacking discounts",
                        "Each cure adds to the curing player's discount instead of replacing it.")
                .entry("gameplay.villagers.zombieCures.maximumDiscountStacks", "Most discount stacks",
                        "Cures' worth of discount a player can stack (at least 1).")
                .entry("gameplay.villagers.zombieCures.preserveZombieVillagerBiomeTypeOnCure", "Keep biome type",
                        "A cured villager keeps the zombie villager's biome look.");
        // The spawn chance is a double; its 0 to 1 range is enforced by
        // ZombieSpawnRules.sanitized, not here.
        schema.section("Zombie villager spawns")
                .entry("gameplay.villagers.zombieSpawns.allowZombieVillagerSpawnerSpawns", "From spawners",
                        "Zombies from spawners may come as zombie villagers.")
                .entry("gameplay.villagers.zombieSpawns.zombieVillagerSpawnChance", "Spawn chance",
                        "Share of zombie spawns that are zombie villagers (0 to 1, the game uses 0.05).");
        // The last entry reads a VillagerRules component directly rather than one inside
        // wanderingTraderVisits, so its path has no nested segment.
        schema.section("Wandering trader visits")
                .entry("gameplay.villagers.wanderingTraderVisits.visitDelayTicks", "Visit delay",
                        "Ticks between visit attempts (the game uses 24000).")
                .entry("gameplay.villagers.wanderingTraderVisits.baseSpawnChancePercent", "Base chance",
                        "Percent chance of the first attempt (the game uses 25).")
                .entry("gameplay.villagers.wanderingTraderVisits.spawnChanceStepPercent", "Chance step",
                        "Percent added after each missed attempt (the game uses 25).")
                .entry("gameplay.villagers.wanderingTraderVisits.maximumSpawnChancePercent", "Maximum chance",
                        "Percent the chance stops rising at (the game uses 75).")
                .entry("gameplay.villagers.wanderingTraderSpawnOneInXChance", "One-in-X roll",
                        "Each attempt that passes the chance goes on only 1 time in X (the game uses 10).");
        // All twelve TradeRules components appear here, in record order. The demand reset entry is
        // an enum whose apply() decides how far demand drops.
        schema.section("Trades")
                .entry("gameplay.trades.lockedTradeVisibilityAllowed", "Locked trade view",
                        "The trade screen shows the trades of levels not reached yet.")
                .entry("gameplay.trades.allowRerollsAfterTrading", "Rerolls after trading",
                        "Trades may be rerolled after a villager has traded.")
                .entry("gameplay.trades.seamlessInstantLevelUpsEnabled", "Instant level-ups",
                        "A villager levels up as soon as a trade gives it enough XP.")
                .entry("gameplay.trades.resetDemandOnRestock", "Reset demand on restock",
                        "Restocking resets the demand that raises prices.")
                .entry("gameplay.trades.restockDemandResetMode", "Demand reset", "How far restocking resets demand.")
                .entry("gameplay.trades.manualRerollsEnabled", "Manual rerolls", "Players may reroll a villager's trades.")
                .entry("gameplay.trades.manualRerollCooldownTicks", "Reroll cooldown",
                        "Ticks before the same villager can be rerolled again; 0 for none.")
                .entry("gameplay.trades.infiniteTradesEnabled", "Infinite trades",
                        "Offers never sell out: each trade makes the offer usable again.")
                .entry("gameplay.trades.forcedRestocksEnabled", "Forced restocks",
                        "Sold-out villagers restock even where the game would not, e.g. without a workstation.")
                .entry("gameplay.trades.forcedRestocksRequireMatchingWorkstation", "Forced restocks need a workstation",
                        "Only villagers linked to a workstation of their profession are restocked.")
                .entry("gameplay.trades.forcedRestockIntervalTicks", "Forced restock interval",
                        "Fewest ticks between restocks (the game uses 2400).")
                .entry("gameplay.trades.forcedRestocksPerDay", "Forced restocks per day",
                        "Most restocks a villager makes in a day (the game uses 2).");
        // All ten AutoCycleRules components appear here, in record order; maxDurationTicks is the
        // only long among them.
        schema.section("Auto-cycle")
                .entry("gameplay.autoCycle.nearestMatchRollbacksEnabled", "Nearest-match rollbacks",
                        "Players may roll trades back to the closest match an auto-cycle saw.")
                .entry("gameplay.autoCycle.updateNearestMatchTradesWhileCycling", "Show nearest match while cycling",
                        "The villager shows the closest match so far while cycling.")
                .entry("gameplay.autoCycle.syncTradeViewOnlyOnStop", "Sync trades on stop only",
                        "The trade screen updates only when a cycle stops.")
                .entry("gameplay.autoCycle.autoRollbackToNearestMatchOnStop", "Roll back when a cycle stops",
                        "A cycle that stops without a match rolls back to the nearest one.")
                .entry("gameplay.autoCycle.autoCycleEnabled", "Auto-cycle", "Players may start auto-cycles.")
                .entry("gameplay.autoCycle.tickDelay", "Tick delay", "Ticks between reroll bursts (at least 1).")
                .entry("gameplay.autoCycle.maxRerolls", "Maximum rerolls", "Rerolls before a cycle gives up.")
                .entry("gameplay.autoCycle.maxDurationTicks", "Maximum time", "Ticks before a cycle gives up.")
                .entry("gameplay.autoCycle.dynamicRerollsPerTick", "Dynamic rerolls per tick",
                        "Each burst rerolls as often as the tick's spare time allows.")
                .entry("gameplay.autoCycle.rerollsPerTick", "Rerolls per tick",
                        "Rerolls in each burst when the dynamic count is off.");
        // From here on the paths name ServerConfigModel's own components. The two negative
        // switches in this section use trueFalse, and the rest use entry().
        schema.section("Village trade browser")
                .trueFalse("tradeBrowserDisabled", "Trade browser disabled", "Turns the village trade browser off.")
                .entry("tradeBrowserMaxRangeBlocks", "Maximum range", "Largest browse radius in blocks (8 to 256).")
                .trueFalse("longRangeTradingDisabled", "Long-range trading disabled",
                        "Players must be in reach to trade with a villager from the browser.")
                .entry("longRangeTradingPathfindEnabled", "Call villagers over",
                        "With long-range trading disabled, a villager walks to the player instead.")
                .entry("longRangeTradingStuckFallbackEnabled", "Stuck villager fallback",
                        "With long-range trading disabled, a villager that cannot walk over trades from afar.");
        // The interval tooltip's 0 case holds because ServerConfigModel.sanitized floors this
        // interval at 0, not at 1.
        schema.section("Periodic rerolls")
                .entry("periodicRerollsEnabled", "Periodic rerolls", "Villagers reroll their trades on their own.")
                .entry("periodicRerollIntervalTicks", "Interval",
                        "Ticks between rerolls; 0 rerolls after each work session at the job site.")
                .entry("allowPeriodicRerollsAfterTrading", "After trading",
                        "Villagers that have traded reroll too.");
        // ServerConfigModel.sanitized clamps the night chance to 0..100.
        schema.section("Zombie sieges")
                .entry("zombieSiegesEnabled", "Zombie sieges", "Zombie sieges may start at night.")
                .entry("zombieSiegeNightChancePercent", "Night chance",
                        "Percent chance a night brings a siege (the game uses 10).");
        // ironGolemSpawnsDisabled is the third and last trueFalse switch. The attempt intervals
        // may be 0, while sanitizing floors the required villager counts at 1.
        schema.section("Iron golems")
                .trueFalse("ironGolemSpawnsDisabled", "Spawns disabled", "Villagers never summon iron golems.")
                .entry("ironGolemSpawnCooldownTicks", "Cooldown",
                        "Ticks a villager waits after seeing a golem (the game uses 600).")
                .entry("ironGolemSpawnDetectionRangeBlocks", "Detection range",
                        "Blocks searched for villagers and golems (the game uses 10).")
                .entry("ironGolemRequireRecentSleep", "Recent sleep required",
                        "Only villagers that slept recently summon golems.")
                .entry("ironGolemGossipSpawnAttemptIntervalTicks", "Gossip attempt interval",
                        "Ticks between gossip summons; 0 keeps the game's timing.")
                .entry("ironGolemPanicSpawnAttemptIntervalTicks", "Panic attempt interval",
                        "Ticks between panic summons; 0 keeps the game's timing.")
                .entry("ironGolemGossipRequiredVillagers", "Gossip villagers",
                        "Villagers needed to summon by gossip (the game uses 5).")
                .entry("ironGolemPanicRequiredVillagers", "Panic villagers",
                        "Villagers needed to summon in panic (the game uses 3).");
        // At this point every leaf component of ServerConfigModel, including each leaf of the
        // gameplay tree, has an entry.
        return schema.build();
    }

    /**
     * Collects entries for one record model type. sectionNames and sectionEntries are parallel
     * lists matched by index, and current points at the list that entry() and trueFalse() append
     * to.
     */
    private static final class SchemaBuilder<C extends Record> {
        private final Class<C> modelType;
        private final List<ConfigEntrySpec<C>> rootEntries = new ArrayList<>();
        private final List<String> sectionNames = new ArrayList<>();
        private final List<List<ConfigEntrySpec<C>>> sectionEntries = new ArrayList<>();
        /**
         * Starts at the root list, so entries added before the first section() call become root
         * entries.
         */
        private List<ConfigEntrySpec<C>> current = rootEntries;

        private SchemaBuilder(Class<C> modelType) {
            this.modelType = modelType;
        }

        /**
         * Each call opens a new, empty section and points current at it. Calling it twice with the
         * same name makes two sections, since names are not merged.
         */
        private SchemaBuilder<C> section(String displayName) {
            current = new ArrayList<>();
            sectionNames.add(displayName);
            sectionEntries.add(current);
            return this;
        }

        /**
         * The usual style. Tooltip lines are optional, and passing none gives an empty list.
         */
        private SchemaBuilder<C> entry(String componentPath, String displayName, String... tooltipLines) {
            return add(componentPath, displayName, BooleanDisplayStyle.ENABLED_DISABLED, tooltipLines);
        }

        // For switches named as a negative, where "Enabled" would read backwards.
        private SchemaBuilder<C> trueFalse(String componentPath, String displayName, String... tooltipLines) {
            return add(componentPath, displayName, BooleanDisplayStyle.TRUE_FALSE, tooltipLines);
        }

        /**
         * List.of copies the varargs array and throws NullPointerException on a null line.
         */
        private SchemaBuilder<C> add(String componentPath, String displayName, BooleanDisplayStyle style, String... tooltipLines) {
            current.add(ConfigEntrySpec.of(modelType, componentPath, displayName, style, List.of(tooltipLines)));
            return this;
        }

        /**
         * Pairs names with entry lists by index; section() grows both lists together, so their
         * sizes always match.
         */
        private ConfigSchema<C> build() {
            List<ConfigSectionSpec<C>> sections = new ArrayList<>();
            for (int index = 0; index < sectionNames.size(); index++) {
                sections.add(new ConfigSectionSpec<>(sectionNames.get(index), sectionEntries.get(index)));
            }
            // ConfigSchema copies the root list and each ConfigSectionSpec copies its entries, so
            // later changes to the builder's lists cannot reach the built schema.
            return new ConfigSchema<>(rootEntries, sections);
        }
    }
}
