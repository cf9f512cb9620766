// Plain stand-in for Minecraft's PoiManager, which is not served here.
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;

/**
 * A level's points of interest by position, each with the number of claims still free.
 */
public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) {
        this.records.put(Objects.requireNonNull(pos, "pos"), new PoiRecord(Objects.requireNonNull(type, "type")));
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        return Optional.ofNullable(this.records.get(pos)).map(record -> record.type);
    }

    /**
     * Claims the point for one villager; false when it has no free claim left.
     */
    public boolean take(BlockPos pos) {
        PoiRecord record = this.records.get(pos);
        if (record == null || record.freeTickets <= 0) {
            return false;
        }
        record.freeTickets--;
        return true;
    }

    /**
     * Gives one claim back; false when the point holds no claim.
     */
    public boolean release(BlockPos pos) {
        // An unknown position gives false here; Minecraft throws IllegalStateException.
        PoiRecord record = this.records.get(pos);
        if (record == null || record.freeTickets >= record.type.value().maxTickets()) {
            return false;
        }
        record.freeTickets++;
        return true;
    }

    /**
     * Points of a matching type within the radius (by straight distance) that fit the occupancy.
     */
    public long getCountInRange(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int radius, Occupancy occupancy) {
        long radiusSqr = (long) radius * radius;
        return this.records.entrySet().stream()
                .filter(entry -> distanceSqr(entry.getKey(), pos) <= radiusSqr)
                .filter(entry -> typePredicate.test(entry.getValue().type))
                .filter(entry -> occupancy.test(entry.getValue()))
                .count();
    }

    /**
     * Every chunk is loaded here and records change only through add, remove, take and release, so
     * there is nothing to load or to drop.
     */
    public void ensureLoadedAndValid(Level level, BlockPos pos, int radius) {
    }

    private static long distanceSqr(BlockPos first, BlockPos second) {
        long dx = first.getX() - second.getX();
        long dy = first.getY() - second.getY();
        long dz = first.getZ() - second.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public enum Occupancy {
        HAS_SPACE,
        IS_OCCUPIED,
        ANY;

        boolean test(PoiRecord record) {
            return switch (this) {
                case HAS_SPACE -> record.freeTickets > 0;
                case IS_OCCUPIED -> record.freeTickets < record.type.value().maxTickets();
                case ANY -> true;
            };
        }
    }

    static final class PoiRecord {
        private final Holder<PoiType> type;
        private int freeTickets;

        private PoiRecord(Holder<PoiType> type) {
            this.type = type;
            this.freeTickets = type.value().maxTickets();
        }
    }
}
