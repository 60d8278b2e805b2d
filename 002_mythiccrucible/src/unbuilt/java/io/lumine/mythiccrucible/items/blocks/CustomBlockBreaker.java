package io.lumine.mythiccrucible.items.blocks;

import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.adapters.AbstractPlayer;
import io.lumine.mythic.api.volatilecode.VolatileAttribute;
import io.lumine.mythic.api.volatilecode.handlers.VolatileBlockHandler;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.terminable.Terminable;
import io.lumine.mythic.bukkit.utils.terminable.TerminableConsumer;
import io.lumine.mythic.bukkit.utils.terminable.composite.CompositeTerminable;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;

/**
 * Breaker class for a Custom Block Breaking player. This represents a single player breaking a single block. close()
 * removes the listeners and restores the player's break speed.
 */
@SuppressWarnings({"UnstableApiUsage"})
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CustomBlockBreaker implements Runnable, Terminable, TerminableConsumer {

    /**
     * Registry tracking all Bukkit Event listeners for this breaker.
     */
    private final CompositeTerminable registry;

    /**
     * VolatileBlockHandler to send packets.
     */
    private final VolatileBlockHandler volatileBlockHandler;

    /**
     * The player the block is being broken for.
     */
    private final Player player;

    /**
     * The block being broken.
     */
    private final Block block;

    /**
     * The location of the block being broken.
     */
    private final AbstractLocation location;

    /**
     * The players nearby to see the block breaking.
     */
    private final Collection<AbstractPlayer> nearbyPlayers;

    /**
     * The Custom Block Item involved.
     */
    private final CustomBlockItemContext customBlockItemContext;

    /**
     * The original break speed of the player, restored when the breaker closes.
     */
    private final double playerOriginalSpeed;

    /**
     * The original tool item the player had.
     */
    private ItemStack toolItem;

    /**
     * Health of the block in ticks: 30 seconds (30 * 20 ticks) per point of hardness.
     */
    private int blockHealth;

    /**
     * How many ticks it will take to break the block.
     */
    private int blockBreakSpeed;

    /**
     * How many ticks each 1/10th progress of breaking takes.
     */
    private int ticksPerProgress;

    /**
     * The CURRENT, private tracking of block breaking. This ranges from 0 to 10 inclusive.
     */
    private int progress;

    /**
     * Creates a Custom Block Breaker to manage breaking the block.
     *
     * @param player      The player breaking.
     * @param block       The block being broken.
     * @param customBlock The Custom Block Item context.
     */
    @SuppressWarnings("ConstantConditions")
    public CustomBlockBreaker(Player player, Block block, CustomBlockItemContext customBlock) {
        // Everything bound to this registry (both listeners and the repeating task) is stopped
        // together by terminate(), which also runs close().
        this.registry = CompositeTerminable.create();
        this.volatileBlockHandler = MythicBukkit.inst().getVolatileCodeHandler().getBlockHandler();
        this.player = player;
        this.block = block;
        this.location = BukkitAdapter.adapt(block.getLocation());
        this.customBlockItemContext = customBlock;
        this.nearbyPlayers = new ArrayList<>();
        this.nearbyPlayers.add(BukkitAdapter.adapt(player));
        AttributeInstance attribute = player.getAttribute(VolatileAttribute.BLOCK_BREAK_SPEED);
        this.playerOriginalSpeed = attribute.getBaseValue();

        // A zero base speed is left untouched: no listeners or task are registered, and close()
        // only writes the same 0 back.
        if(playerOriginalSpeed == 0) // No break speed, nothing to manage.
            return;
        // With the base break speed at 0, ordinary digging makes no progress; this breaker drives
        // the damage stages and the final break itself.
        attribute.setBaseValue(0);

        this.toolItem = player.getInventory().getItemInMainHand();

        this.blockHealth = customBlock.getHardness() * 30 * 20;
        this.blockBreakSpeed = getTicksToBreak(player, customBlock.getHardness());
        // Integer division drops the remainder. For example, 45 ticks gives 4 ticks per stage.
        this.ticksPerProgress = blockBreakSpeed / 10;
        // Below 10 ticks, ticksPerProgress would be 0. The speed is restored before breaking at
        // once, since no listener will call close() later.
        if (blockBreakSpeed < 10) {
            attribute.setBaseValue(playerOriginalSpeed);
            player.breakBlock(block);
            return;
        }

        Events.subscribe(BlockDamageAbortEvent.class)
                .filter(event -> event.getPlayer().equals(player))
                .handler(event -> {
                    // Sends -1 so nearby players stop seeing crack progress once the player stops
                    // digging.
                    volatileBlockHandler.sendBlockDamaged(nearbyPlayers, location, -1);
                    this.terminate();
                })
                .bindWith(this);

        // This matches any block this player breaks, not only this one, so breaking something else
        // also ends this breaker.
        Events.subscribe(BlockBreakEvent.class)
                .filter(event -> event.getPlayer().equals(player))
                .handler(event -> {
                    this.terminate();
                })
                .bindWith(this);

        // With no delay, stage 1 shows at once. Stage 10 and the break follow 9 periods later,
        // e.g. at tick 36 with a period of 4.
        Schedulers.sync().runRepeating(this, 0, ticksPerProgress).bindWith(this);
    }

    @Override
    public void run() {
        // Progress runs from 1 to 10 here, one step per scheduled run.
        progress++;
        volatileBlockHandler.sendBlockDamaged(nearbyPlayers, location, progress);

        if (progress >= 10) {
            // Terminating first restores the player's speed and removes the BlockBreakEvent
            // listener, so the break below does not reach this breaker again.
            this.terminate();
            player.breakBlock(block);
        }
    }

    /**
     * Returns the time to break this block for a set player.
     *
     * @param player   Player breaking the block.
     * @param hardness Hardness of the block being broken.
     * @return The ticks needed to break the block.
     */
    @SuppressWarnings("Duplicates")
    private int getTicksToBreak(Player player, int hardness) {

        // Start from the player's own breaking speed.
        double speedMultiplier = playerOriginalSpeed;

        // If they are using a tool and not their fist...
        // We need to add to the block break time, compared to their fist.
        double toolMultiplier = customBlockItemContext.getToolMultiplier(toolItem);
        // A positive multiplier means the held item counts as a fitting tool. It also selects the
        // /30 rather than /100 divisor below.
        if (toolMultiplier > 0) {
            speedMultiplier *= toolMultiplier;

            // Since we're using a tool, efficiency may be a factor as well.
            int efficiencyLevel = toolItem.getEnchantmentLevel(Enchantment.EFFICIENCY);
            if (efficiencyLevel > 0) {
                // The function going from level to multiplier is a polynomial function, square.
                speedMultiplier += Math.pow(efficiencyLevel, 2) + 1;
            }
        }

        // Affected by haste.
        if (player.hasPotionEffect(PotionEffectType.HASTE)) {
            int hasteLevel = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier();
            // The amplifier scales by 0.2 per level: amplifier 0 gives ×1.2 and amplifier 1 gives
            // ×1.4.
            speedMultiplier *= ((.2 * (hasteLevel + 1)) + 1);
        }

        // Affected by fatigue.
        // Each amplifier level reduces it by *0.3, with at most 4 reductions.
        if (player.hasPotionEffect(PotionEffectType.MINING_FATIGUE)) {
            int miningFatigueLevel = player.getPotionEffect(PotionEffectType.MINING_FATIGUE).getAmplifier();
            // Amplifier 1 gives 0.3² = 0.09. From amplifier 3 up the factor stays at 0.3⁴ =
            // 0.0081.
            speedMultiplier *= (Math.pow(0.3, Math.min(miningFatigueLevel + 1, 4)));
        }

        // Are they wearing Aqua Affinity Helmet?
        ItemStack helmet = player.getInventory().getHelmet();
        // A missing helmet counts the same as one without Aqua Affinity.
        if (helmet == null || !helmet.containsEnchantment(Enchantment.AQUA_AFFINITY))
            // Without Aqua Affinity the speed is reduced to 1/5th.
            speedMultiplier /= 5;

        // Hardness 0 makes this infinite, which takes the instant-break branch below.
        double damage = speedMultiplier / hardness;

        if (toolMultiplier > 0) {
            // Divide by 30 if you can harvest the block.
            damage /= 30;
        } else {
            // Without a fitting tool breaking is slower, so divide by 100.
            damage /= 100;
        }

        if (damage > 1) { // If greater than 1 instant
            return 0; // Instant break
        } else {
            // Example: speed 1, tool ×8, no effects or Aqua Affinity, hardness 2 gives 1.6 / 2 /
            // 30 ≈ 0.0267 per tick, so ceil(37.5) = 38 ticks.
            int ticksToBreak = ((int) Math.ceil(1 / damage)); // This is the total ticks to break applied by other factors

            return ticksToBreak;
        }
    }

    @Override
    public void close() throws Exception {
        this.registry.terminate();
        // The attribute is written back on every close, so terminate() must run once the breaker
        // ends for the speed to return.
        player.getAttribute(VolatileAttribute.BLOCK_BREAK_SPEED).setBaseValue(playerOriginalSpeed);
    }

    @Override
    public @NotNull <T extends AutoCloseable> T bind(@NotNull T t) {
        this.registry.bind(t);
        return t;
    }
}
