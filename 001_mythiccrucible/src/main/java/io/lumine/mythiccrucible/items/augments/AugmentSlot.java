package io.lumine.mythiccrucible.items.augments;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.skills.placeholders.PlaceholderDouble;
import io.lumine.mythic.api.skills.placeholders.PlaceholderInt;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.util.concurrent.ThreadLocalRandom;

import lombok.Getter;

/**
 * One augment slot definition of an item: the augment type it takes, how many slots a fresh
 * stack rolls (Amount, each kept with probability Chance) and the most slots of this type the
 * stack may ever hold (MaxAmount, -1 for no limit).
 */
public class AugmentSlot {
    @Getter private final String type;
    private final PlaceholderInt amount;
    private final PlaceholderDouble chance;
    @Getter private final PlaceholderInt maxAmount;

    public AugmentSlot(CrucibleItem item, MythicConfig config) {
        this(item,
                config.getString("Type", null),
                PlaceholderInt.of(config.getString("Amount", "1")),
                PlaceholderDouble.of(config.getString("Chance", "1")),
                PlaceholderInt.of(config.getString("MaxAmount", "-1")));
    }

    public AugmentSlot(CrucibleItem item, String type, PlaceholderInt amount, PlaceholderDouble chance, PlaceholderInt maxAmount) {
        this.type = type;
        this.amount = amount;
        this.chance = chance;
        this.maxAmount = maxAmount;
    }

    /**
     * The number of slots of this type a newly generated stack gets: each of Amount slots is kept
     * with probability Chance, and the result never exceeds MaxAmount when that is set.
     */
    public int roll() {
        int slots = amount.get();
        double probability = chance.get();
        int result = 0;
        for (int i = 0; i < slots; i++) {
            if (probability >= 1.0 || ThreadLocalRandom.current().nextDouble() < probability) {
                result++;
            }
        }
        int max = maxAmount.get();
        if (max >= 0 && result > max) {
            result = max;
        }
        return result;
    }
}
