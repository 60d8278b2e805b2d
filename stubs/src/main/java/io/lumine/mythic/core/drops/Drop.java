// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.drops;

import java.util.concurrent.ThreadLocalRandom;

/** One entry of a drop table: {@code <thing> [amount|min-max] [chance]}. */
public abstract class Drop {
    protected final String line;
    protected final String name;
    protected final double minAmount;
    protected final double maxAmount;
    protected final double chance;

    protected Drop(String line, String name, double minAmount, double maxAmount, double chance) {
        this.line = line;
        this.name = name;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
        this.chance = chance;
    }

    /** The amount for one roll: an integer in the range (or the fixed amount). */
    public double getAmount() {
        if (maxAmount <= minAmount) return minAmount;
        return ThreadLocalRandom.current().nextInt((int) minAmount, (int) maxAmount + 1);
    }

    public boolean rollChance() {
        return chance >= 1 || ThreadLocalRandom.current().nextDouble() < chance;
    }

    @Override
    public String toString() {
        return line;
    }
}
