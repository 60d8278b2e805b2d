/*
 * Runs the breaking of one custom block by one player on its own timer instead of vanilla mining.
 * The constructor zeroes the player's block break speed attribute and computes a break time from
 * hardness, tool, Efficiency, potion effects and helmet. It then either breaks the block at once,
 * or subscribes to abort and break events and schedules run every tenth of that time. Each run
 * advances a ten-stage crack animation and breaks the block on the tenth. Listeners and the task
 * are bound into a registry that close terminates before restoring the saved attribute value.
 */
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

@Setter
@Getter
@EqualsAndHashCode
@ToString
public class CustomBlockBreaker implements Runnable, Terminable, TerminableConsumer {
    /**
     * Holds the two event subscriptions and the repeating task added through bind, so terminating
     * this one registry stops all of them.
     */
    private final CompositeTerminable registry = CompositeTerminable.create();
    private final VolatileBlockHandler volatileBlockHandler = MythicBukkit.inst().getVolatileCodeHandler().getBlockHandler();

    private final Player player;
    private final Block block;
    private final AbstractLocation location;
    /**
     * Only the breaking player is added, so the crack stages are sent to that player alone.
     */
    private final Collection<AbstractPlayer> nearbyPlayers = new ArrayList<AbstractPlayer>();
    private final CustomBlockItemContext customBlockItemContext;
    /**
     * Base attribute value captured before it is zeroed; close writes it back, and getTicksToBreak
     * uses it as the starting speed.
     */
    private final double playerOriginalSpeed;

    private ItemStack toolItem;
    private int blockHealth;
    private int blockBreakSpeed;
    private int ticksPerProgress;
    /**
     * Crack stage, counted from 0 up to 10; run sends it after each increment.
     */
    private int progress = 0;


    public CustomBlockBreaker(Player player, Block block, CustomBlockItemContext customBlock) {
        this.player = player;
        this.block = block;
        this.location = BukkitAdapter.adapt(block.getLocation());
        this.customBlockItemContext = customBlock;
        nearbyPlayers.add(BukkitAdapter.adapt(player));

        AttributeInstance attribute = player.getAttribute(VolatileAttribute.BLOCK_BREAK_SPEED);
        this.playerOriginalSpeed = attribute.getBaseValue();
        // With a base speed of zero nothing is changed, subscribed or scheduled, and toolItem and
        // the timing fields stay unset.
        if (playerOriginalSpeed == 0) {
            return;
        }
        attribute.setBaseValue(0); //Break progress is handled here, so vanilla block breaking is disabled until close

        this.toolItem = player.getInventory().getItemInMainHand();
        this.blockHealth = customBlock.getHardness() * 30 * 20;
        this.blockBreakSpeed = getTicksToBreak(player, customBlock.getHardness());
        // Integer division splits the break into ten stages; 57 ticks gives 5 ticks per stage, so
        // the ten stages take 50 ticks.
        this.ticksPerProgress = blockBreakSpeed / 10;
        // Under ten ticks the stage interval would be zero, so the speed is restored and the block
        // broken at once; this also covers the 0 that getTicksToBreak returns.
        if (blockBreakSpeed < 10) {
            attribute.setBaseValue(playerOriginalSpeed);
            player.breakBlock(block);
            return;
        }

        Events.subscribe(BlockDamageAbortEvent.class)
                .filter(event -> event.getPlayer().equals(player))
                .handler(event -> {
                    // Stage -1 is sent to clear the crack display before the breaker stops.
                    volatileBlockHandler.sendBlockDamaged(nearbyPlayers, location, -1);
                    terminate();
                })
                .bindWith(this);

        Events.subscribe(BlockBreakEvent.class)
                .filter(event -> event.getPlayer().equals(player))
                .handler(event -> {
                    terminate();
                }).bindWith(this);

        // A delay of 0 runs the first stage immediately, then one stage every ticksPerProgress
        // ticks.
        Schedulers.sync().runRepeating(this, 0, ticksPerProgress)
                .bindWith(this);
    }

    @Override
    public void run() {
        progress++;
        volatileBlockHandler.sendBlockDamaged(nearbyPlayers, location, progress);
        // Terminating before breakBlock stops the task and listeners and puts the player's speed
        // back before the block is broken.
        if (progress >= 10) {
            terminate();
            player.breakBlock(block);
        }
    }

    /**
     * Speed starts from the saved base value, is multiplied by the tool multiplier plus any
     * Efficiency bonus, scaled by Haste and Mining Fatigue, and cut to a fifth without Aqua
     * Affinity. Damage per tick is speed / hardness / 30, or / 100 with no valid tool, and ticks =
     * ceil(1 / damage). Example: speed 1, tool 8, hardness 3, no extras gives 1.6, damage 1.6 / 3
     * / 30 ≈ 0.0178, so 57 ticks.
     */
    private int getTicksToBreak(Player player, int hardness) {
        double speedMultiplier = playerOriginalSpeed;
        double toolMultiplier = customBlockItemContext.getToolMultiplier(toolItem);
        // A multiplier of 0 or less counts as the wrong tool: no tool or Efficiency bonus, and the
        // /100 divisor below.
        if(toolMultiplier > 0){
            speedMultiplier *= toolMultiplier;
            int efficiencyLevel = toolItem.getEnchantmentLevel(Enchantment.EFFICIENCY);
            if(efficiencyLevel > 0){
                // Efficiency adds level squared plus one, so level 3 adds 10.
                speedMultiplier += Math.pow(efficiencyLevel, 2) + 1;
            }
        }

        if(player.hasPotionEffect(PotionEffectType.HASTE)){
            int hasteLevel = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier() + 1;
            // The amplifier is zero-based, so amplifier 0 multiplies by 1.2.
            speedMultiplier *= (0.2 * hasteLevel + 1);
        }
        if(player.hasPotionEffect(PotionEffectType.MINING_FATIGUE)){
            int miningFatigueLevel = player.getPotionEffect(PotionEffectType.MINING_FATIGUE).getAmplifier();
            // The amplifier is zero-based and the level capped at 4, so the factor never drops
            // below 0.3⁴ ≈ 0.0081.
            speedMultiplier *= Math.pow(0.3, Math.min(miningFatigueLevel + 1, 4));
        }

        ItemStack helmet = player.getInventory().getHelmet();
        if(helmet == null || !helmet.containsEnchantment(Enchantment.AQUA_AFFINITY)){
            // A missing helmet counts as lacking Aqua Affinity, so it also cuts speed to a fifth.
            speedMultiplier /= 5;
        }

        double damage = speedMultiplier / hardness;
        if (toolMultiplier > 0) {
            damage /= 30;
        } else {
            damage /= 100;
        }
        // A block that would break within one tick, including hardness 0 giving infinite damage,
        // returns 0, which the constructor treats as an instant break.
        if (damage > 1) {
            return 0;
        }

        // Rounding up counts a partial tick as a full one.
        int ticksToBreak = (int) Math.ceil(1 / damage);
        return ticksToBreak;
    }

    @Override
    public void close() throws Exception {
        this.registry.terminate();
        player.getAttribute(VolatileAttribute.BLOCK_BREAK_SPEED).setBaseValue(playerOriginalSpeed);
    }

    @NotNull
    @Override
    public <T extends AutoCloseable> T bind(@NotNull T t) {
        this.registry.bind(t);
        return t;
    }
}
