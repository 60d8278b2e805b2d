/*
 * Matches the crafting grid against custom recipes and performs the craft itself instead of the
 * server. A static registry keeps deployed blueprints per station, and one shared listener serves
 * all of them. On both the prepare and the craft event, the first deployed blueprint whose shaped
 * or shapeless input fits the grid, and whose permissions and conditions the crafter passes, wins.
 * On the craft event the server's own craft is cancelled, then ingredient amounts are taken,
 * leftovers placed, the result handed out and the craft skill cast. Calling deploy puts a
 * blueprint into the registry; a server recipe under its book key only feeds the recipe book.
 */
package io.lumine.mythiccrucible.items.recipes.crafting.recipes;

import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythic.core.skills.SkillMetadataImpl;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.recipes.MythicRecipe;
import io.lumine.mythiccrucible.items.recipes.crafting.ingredients.MythicIngredient;
import io.lumine.mythiccrucible.items.recipes.crafting.ingredients.MythicRecipeIngredient;
import io.lumine.mythiccrucible.items.recipes.crafting.ingredients.ShapedIngredient;
import io.lumine.mythiccrucible.items.recipes.crafting.outputs.MRORecipe;
import io.lumine.mythiccrucible.items.recipes.crafting.uifilters.VanillaUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.ProvidedUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.util.Ref;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A recipe as the crafting grid sees it: a shaped or shapeless input, an output with leftovers,
 * and the permissions a crafter needs. Deployed blueprints are matched by the plug-in itself on
 * the server's crafting events, so ingredient amounts, host items and leftovers work; a plain
 * server recipe is also registered under the given key so that the recipe book shows it.
 */
public class MythicRecipeBlueprint {
    /**
     * Shared by all blueprints, and the order of addition is match priority. The lists are
     * CopyOnWriteArrayList, so findMatch can keep iterating while deploy or disable change them.
     */
    private static final Map<MythicRecipeStation, List<MythicRecipeBlueprint>> DEPLOYED = new EnumMap<>(MythicRecipeStation.class);
    /**
     * Null while nothing is deployed; it is registered for listenerPlugin.
     */
    private static StationListener listener;
    private static Plugin listenerPlugin;

    @NotNull private final MythicRecipe recipe;
    @Nullable private final ShapedRecipeMatrix shapedInput;
    @Nullable private final ShapelessRecipeMatrix shapelessInput;
    @NotNull private final MRORecipe output;
    private final List<String> requiredPermissions = new ArrayList<>();
    /**
     * Null means not deployed; disable returns at once in that case.
     */
    @Nullable private MythicRecipeStation deployedAt;
    /**
     * Null when no recipe book entry is registered for this blueprint.
     */
    @Nullable private NamespacedKey bookKey;
    /**
     * listenFor compares it with the current plug-in, by identity, to drop blueprints of another
     * instance.
     */
    @Nullable private Plugin plugin;

    public MythicRecipeBlueprint(@NotNull MythicRecipe recipe, @NotNull ShapedRecipeMatrix input, @NotNull MRORecipe output, @NotNull NamespacedKey key) {
        this(recipe, input, null, output, key);
    }

    public MythicRecipeBlueprint(@NotNull MythicRecipe recipe, @NotNull ShapelessRecipeMatrix input, @NotNull MRORecipe output, @NotNull NamespacedKey key) {
        this(recipe, null, input, output, key);
    }

    private MythicRecipeBlueprint(MythicRecipe recipe, ShapedRecipeMatrix shaped, ShapelessRecipeMatrix shapeless, MRORecipe output, NamespacedKey key) {
        this.recipe = recipe;
        this.shapedInput = shaped;
        this.shapelessInput = shapeless;
        this.output = output;
    }

    /**
     * Duplicates are ignored. allows requires every listed permission, not just one of them.
     */
    public void addRequiredPermission(@NotNull String permission) {
        if (!requiredPermissions.contains(permission)) requiredPermissions.add(permission);
    }

    /**
     * Makes the blueprint craftable at the station. With a key in the ref, a server recipe is also
     * registered for the recipe book under it; the ref then holds the key actually registered,
     * or null when none was (hidden recipes pass null).
     */
    public void deploy(@NotNull MythicRecipeStation station, @NotNull Ref<NamespacedKey> vanillaKey) {
        // Called first so that redeploying moves the blueprint instead of listing it twice, and
        // any old book entry is removed.
        disable();
        this.plugin = (Plugin) recipe.getManager().getPlugin();
        listenFor(plugin);
        DEPLOYED.computeIfAbsent(station, s -> new CopyOnWriteArrayList<>()).add(this);
        this.deployedAt = station;
        NamespacedKey wanted = vanillaKey.getValue();
        // For example, a key whose recipe the server accepts stays in the ref. A null key, a null
        // book recipe, a false from addRecipe or a thrown error leave bookKey and the ref null.
        this.bookKey = wanted != null && registerBookRecipe(wanted) ? wanted : null;
        vanillaKey.setValue(this.bookKey);
    }

    /** Takes the blueprint (and its recipe book entry) off its station. Harmless when not deployed. */
    public void disable() {
        if (deployedAt == null) return;
        List<MythicRecipeBlueprint> list = DEPLOYED.get(deployedAt);
        if (list != null) list.remove(this);
        deployedAt = null;
        if (bookKey != null) {
            Bukkit.getServer().removeRecipe(bookKey);
            bookKey = null;
        }
        // The listener is unregistered once every station list is empty; the next deploy registers
        // a new one.
        if (DEPLOYED.values().stream().allMatch(List::isEmpty) && listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
            listenerPlugin = null;
        }
    }

    private static void listenFor(@NotNull Plugin plugin) {
        // The same plug-in instance keeps its listener. A different instance replaces it, and
        // blueprints deployed by the old instance are purged.
        if (listener != null && listenerPlugin == plugin) return;
        if (listener != null) HandlerList.unregisterAll(listener);
        // Blueprints of an earlier run of the plug-in are dropped with its listener.
        for (List<MythicRecipeBlueprint> list : DEPLOYED.values()) {
            list.removeIf(bp -> bp.plugin != plugin);
        }
        listener = new StationListener();
        listenerPlugin = plugin;
        Bukkit.getPluginManager().registerEvents(listener, plugin);
    }

    // ---------------------------------------------------------------------------------------------
    // Matching

    /** Where a blueprint found its ingredients in a grid. */
    private record Match(MythicRecipeBlueprint blueprint, int gridWidth, int originX, int originY, LinkedHashMap<Integer, ProvidedUIFilter> slots) {
    }

    /**
     * Shapeless matches get origin 0,0, since their leftovers are placed by item rather than by
     * position.
     */
    @Nullable
    private Match match(@NotNull ItemStack[] grid, int gridWidth) {
        if (shapedInput != null) {
            ShapedRecipeMatrix.Placement placement = shapedInput.match(grid, gridWidth);
            return placement == null ? null : new Match(this, gridWidth, placement.originX(), placement.originY(), placement.slots());
        }
        if (shapelessInput != null) {
            LinkedHashMap<Integer, ProvidedUIFilter> slots = shapelessInput.match(grid);
            return slots == null ? null : new Match(this, gridWidth, 0, 0, slots);
        }
        return null;
    }

    /** Whether this crafter holds every required permission and passes the recipe's conditions. */
    private boolean allows(@Nullable HumanEntity crafter) {
        // A null crafter fails as soon as any permission is required.
        for (String permission : requiredPermissions) {
            if (crafter == null || !crafter.hasPermission(permission)) return false;
        }
        // Conditions can only be checked for a Player, so any other crafter fails when the recipe
        // has conditions.
        if (recipe.getCraftConditions().isEmpty()) return true;
        if (!(crafter instanceof Player player)) return false;
        SkillMetadata data = metadataFor(player);
        for (SkillCondition condition : recipe.getCraftConditions()) {
            if (!condition.evaluateCaster(data)) return false;
        }
        return true;
    }

    @NotNull
    private SkillMetadata metadataFor(@NotNull Player player) {
        MythicCrucible crucible = (MythicCrucible) recipe.getManager().getPlugin();
        // The player's profile data is the caster, with the CRAFT trigger and no trigger target.
        return new SkillMetadataImpl(ItemSkillTriggers.CRAFT, crucible.getProfileManager().getPlayerProfile(player).getPlayerData(), null);
    }

    private static int widthOf(@NotNull ItemStack[] grid) {
        // Square grids give their side: 9 slots give 3 and 4 give 2. Other lengths fall back to 3,
        // for example 5 slots round to 2, and 2*2 is not 5.
        int width = (int) Math.round(Math.sqrt(grid.length));
        return width * width == grid.length ? width : 3;
    }

    @Nullable
    private static Match findMatch(@NotNull MythicRecipeStation station, @NotNull ItemStack[] grid, @Nullable HumanEntity crafter) {
        List<MythicRecipeBlueprint> list = DEPLOYED.get(station);
        if (list == null) return null;
        int width = widthOf(grid);
        for (MythicRecipeBlueprint blueprint : list) {
            Match match = blueprint.match(grid, width);
            // A blueprint that fits the grid but which this crafter may not use does not stop the
            // search; later blueprints are still tried.
            if (match != null && blueprint.allows(crafter)) return match;
        }
        return null;
    }

    /** Whether the server matched the recipe book entry of a deployed blueprint. */
    private static boolean isBookRecipe(@Nullable Recipe recipe) {
        // Null or unkeyed recipes are never book entries; otherwise the key is compared with the
        // bookKey of every deployed blueprint.
        if (!(recipe instanceof Keyed keyed)) return false;
        for (List<MythicRecipeBlueprint> list : DEPLOYED.values()) {
            for (MythicRecipeBlueprint blueprint : list) {
                if (keyed.getKey().equals(blueprint.bookKey)) return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Crafting

    /**
     * Takes the ingredients of one craft out of the grid and puts the leftovers in: into the
     * leftover's own place when it is empty now, otherwise into the crafter's inventory.
     */
    private void consume(@NotNull CraftingInventory inventory, @NotNull Match match, @Nullable HumanEntity crafter) {
        ItemStack[] grid = inventory.getMatrix();
        Map<Integer, ItemStack> consumed = new LinkedHashMap<>();
        for (Map.Entry<Integer, ProvidedUIFilter> entry : match.slots().entrySet()) {
            int slot = entry.getKey();
            ItemStack item = grid[slot];
            // A copy is kept before the amount drops, so a leftover can return the very item (a
            // tool that stays).
            consumed.put(slot, item.clone());
            // Each slot loses the filter's amount, at least 1. A stack of 5 under an amount of 2
            // leaves 3, while a stack of 2 clears the slot.
            int left = item.getAmount() - Math.max(entry.getValue().getAmount(), 1);
            if (left <= 0) {
                grid[slot] = null;
            } else {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                grid[slot] = rest;
            }
        }

        ShapedRecipeMatrix leftovers = output.getLeftovers();
        if (leftovers != null) {
            // Each consumed item can feed only one leftover, because it is removed once claimed.
            Map<Integer, ItemStack> unclaimed = new LinkedHashMap<>(consumed);
            for (ShapedIngredient cell : leftovers.getIngredients()) {
                ProvidedUIFilter filter = MRORecipe.firstSolid(cell);
                if (filter == null) continue;
                int slot = leftoverSlot(cell, match, unclaimed, filter);
                // Slot -1 means no source item, so makeLeftover builds a fresh stack.
                ItemStack from = slot >= 0 ? unclaimed.remove(slot) : null;
                ItemStack leftover = output.makeLeftover(cell, from);
                if (leftover == null) continue;
                // The leftover stays in the grid only when its slot is in range and empty after
                // consumption. Otherwise it goes to the crafter.
                if (slot >= 0 && slot < grid.length && ShapedRecipeMatrix.isEmpty(grid[slot])) grid[slot] = leftover;
                else give(crafter, leftover);
            }
        }
        // The grid is written back once, after both consumption and leftovers.
        inventory.setMatrix(grid);
    }

    /**
     * The grid slot of a leftover. Shaped: the slot that the leftover's config place covers in this
     * placement. Shapeless: the slot of a consumed item the leftover names, else any consumed slot.
     */
    private int leftoverSlot(@NotNull ShapedIngredient cell, @NotNull Match match, @NotNull Map<Integer, ItemStack> unclaimed, @NotNull ProvidedUIFilter filter) {
        if (shapedInput != null) {
            // Turns the config place into a grid slot. For example, with no input shift, a
            // placement origin of (1,0) in a 3-wide grid and a leftover at "0,1", x is 1, y is 1,
            // and the slot is 4.
            int x = match.originX() + output.configColumn(cell) - shapedInput.getShiftX();
            int y = match.originY() + output.configRow(cell) - shapedInput.getShiftY();
            // Rows past the grid's bottom are not rejected here; consume checks the slot against
            // the grid length and gives the leftover to the crafter instead.
            if (x < 0 || y < 0 || x >= match.gridWidth()) return -1;
            return y * match.gridWidth() + x;
        }
        // The same matches call with false as makeLeftover, so the chosen item is the one
        // makeLeftover can hand back.
        for (Map.Entry<Integer, ItemStack> entry : unclaimed.entrySet()) {
            if (filter.matches(entry.getValue(), false, null)) return entry.getKey();
        }
        // The fallback is the earliest unclaimed slot in consumption order.
        return unclaimed.isEmpty() ? -1 : unclaimed.keySet().iterator().next();
    }

    private static void give(@Nullable HumanEntity crafter, @NotNull ItemStack stack) {
        if (crafter == null) return;
        // addItem returns what did not fit, and that is dropped at the crafter's location. With no
        // crafter nothing is given.
        HashMap<Integer, ItemStack> over = crafter.getInventory().addItem(stack);
        for (ItemStack rest : over.values()) {
            crafter.getWorld().dropItem(crafter.getLocation(), rest);
        }
    }

    private static boolean hasRoom(@NotNull PlayerInventory inventory, @NotNull ItemStack stack) {
        // An empty slot adds a full stack of room, and a similar stack adds what it lacks. For
        // example, a result of 4 fits after a similar slot of 62 gives 2 and an empty slot gives
        // 64.
        int room = 0;
        int max = stack.getMaxStackSize();
        for (ItemStack slot : inventory.getStorageContents()) {
            if (ShapedRecipeMatrix.isEmpty(slot)) room += max;
            else if (slot.isSimilar(stack)) room += Math.max(0, max - slot.getAmount());
            if (room >= stack.getAmount()) return true;
        }
        return false;
    }

    private void castCraftSkill(@Nullable HumanEntity crafter) {
        // Runs only for players with a craft skill, and only when the skill is usable from the
        // caster.
        if (!(crafter instanceof Player player) || recipe.getCraftSkill().isEmpty()) return;
        SkillMetadata data = metadataFor(player);
        if (recipe.getCraftSkill().get().isUsableFromCaster(data)) recipe.getCraftSkill().get().execute(data);
    }

    /**
     * One click on the result slot: a plain click puts one result on the cursor, a shift click
     * crafts again and again into the inventory while the grid holds the recipe and there is room.
     */
    private void craft(@NotNull CraftItemEvent event, @NotNull CraftingInventory inventory, @NotNull HumanEntity crafter, @NotNull Match first) {
        boolean shift = event.isShiftClick();
        Match match = first;
        // At most 64 crafts per click. The loop ends on a null result, no room, a blocked cursor,
        // or a grid that this blueprint no longer matches.
        for (int times = 0; match != null && times < 64; times++) {
            ItemStack result = output.getResultStack(null);
            if (result == null) break;
            if (shift) {
                if (!hasRoom(crafter.getInventory(), result)) break;
            } else {
                ItemStack cursor = crafter.getItemOnCursor();
                // The cursor must be empty, or similar with room for the whole result. For
                // example, 63 on the cursor plus a result of 2 exceeds 64, so the loop stops
                // before anything is consumed.
                if (!ShapedRecipeMatrix.isEmpty(cursor) && !(cursor.isSimilar(result) && cursor.getAmount() + result.getAmount() <= cursor.getMaxStackSize())) break;
            }
            consume(inventory, match, crafter);
            if (shift) {
                give(crafter, result);
            } else {
                ItemStack cursor = crafter.getItemOnCursor();
                if (!ShapedRecipeMatrix.isEmpty(cursor)) {
                    cursor = cursor.clone();
                    cursor.setAmount(cursor.getAmount() + result.getAmount());
                    result = cursor;
                }
                crafter.setItemOnCursor(result);
            }
            castCraftSkill(crafter);
            if (!shift) break;
            // Only this blueprint is matched again, at the same width, against the grid left after
            // consumption.
            match = match(inventory.getMatrix(), match.gridWidth());
        }
        // The result slot is refreshed from any deployed blueprint for what remains in the grid,
        // or cleared when none fits.
        Match next = findMatch(deployedAt == null ? MythicRecipeStation.WORKBENCH : deployedAt, inventory.getMatrix(), crafter);
        inventory.setResult(next == null ? null : next.blueprint().output.getResultStack(null));
    }

    // ---------------------------------------------------------------------------------------------
    // Recipe book entry

    private boolean registerBookRecipe(@NotNull NamespacedKey bookKey) {
        try {
            Recipe book = bookRecipe(bookKey);
            if (book == null) return false;
            // Any recipe already under the key is removed first, so that re-adding under the same
            // key can succeed.
            Bukkit.getServer().removeRecipe(bookKey);
            return Bukkit.getServer().addRecipe(book);
        } catch (RuntimeException e) {
            // A pattern the server cannot show (more than 3x3) is still crafted by the blueprint.
            MythicLogger.error("Could not add the recipe book entry " + bookKey + ": " + e.getMessage());
            return false;
        }
    }

    @Nullable
    private Recipe bookRecipe(@NotNull NamespacedKey bookKey) {
        ItemStack result = output.getResultStack(null);
        if (result == null) return null;
        Recipe book;
        if (shapedInput != null) {
            ShapedRecipe shaped = new ShapedRecipe(bookKey, result);
            Map<Character, RecipeChoice> choices = new LinkedHashMap<>();
            String[] rows = new String[shapedInput.getHeight()];
            // Each solid cell gets its own letter from 'a', even for equal ingredients. A 2x2 grid
            // with air at the top right gives "a " and "bc".
            char next = 'a';
            for (int r = 0; r < shapedInput.getHeight(); r++) {
                StringBuilder row = new StringBuilder();
                for (int c = 0; c < shapedInput.getWidth(); c++) {
                    ShapedIngredient cell = shapedInput.getIngredientAt(c, r);
                    if (cell == null || cell.getIngredient().isAir()) {
                        row.append(' ');
                        continue;
                    }
                    RecipeChoice choice = choiceOf(cell.getIngredient());
                    // One cell without a choice drops the whole book entry, not just that cell.
                    if (choice == null) return null;
                    choices.put(next, choice);
                    row.append(next++);
                }
                rows[r] = row.toString();
            }
            shaped.shape(rows);
            choices.forEach(shaped::setIngredient);
            if (shapedInput.getRecipeBookGroup() != null) shaped.setGroup(shapedInput.getRecipeBookGroup());
            book = shaped;
        } else if (shapelessInput != null) {
            ShapelessRecipe shapeless = new ShapelessRecipe(bookKey, result);
            for (MythicRecipeIngredient ingredient : shapelessInput.getSolidIngredients()) {
                RecipeChoice choice = choiceOf(ingredient.getIngredient());
                if (choice == null) return null;
                shapeless.addIngredient(choice);
            }
            if (shapelessInput.getRecipeBookGroup() != null) shapeless.setGroup(shapelessInput.getRecipeBookGroup());
            book = shapeless;
        } else {
            return null;
        }
        return book;
    }

    /**
     * The server's choice for an ingredient: materials for vanilla substitutes, exact stacks for
     * host items. Null when a substitute names no single item (a tag), so no book entry is made.
     */
    @Nullable
    private static RecipeChoice choiceOf(@NotNull MythicIngredient ingredient) {
        List<Material> materials = new ArrayList<>();
        List<ItemStack> exact = new ArrayList<>();
        for (ProvidedUIFilter substitute : ingredient.getSubstitutes()) {
            if (substitute.isAir()) continue;
            if (substitute.getParent() instanceof VanillaUIFilter vanilla) {
                Material material = vanilla.readMaterial(substitute.getArgument());
                if (material == null) return null;
                materials.add(material);
            } else if (substitute.getParent().fullyDefinesItem()) {
                ItemStack stack = substitute.getParent().getItemStack(substitute.getArgument(), null);
                if (stack == null) return null;
                exact.add(stack);
            } else {
                return null;
            }
        }
        // Null when no solid substitute remained.
        if (exact.isEmpty() && materials.isEmpty()) return null;
        if (exact.isEmpty()) return new RecipeChoice.MaterialChoice(materials);
        // As soon as any substitute is an exact stack, every material is added as a one-item stack
        // so that a single ExactChoice covers all substitutes.
        for (Material material : materials) exact.add(new ItemStack(material, 1));
        return new RecipeChoice.ExactChoice(exact);
    }

    // ---------------------------------------------------------------------------------------------
    // Events

    /** The crafting events of every deployed blueprint. */
    public static class StationListener implements Listener {

        // Before the item manager's crafting check (LOW), which clears the result of a grid that
        // holds an item flagged against crafting.
        @EventHandler(priority = EventPriority.LOWEST)
        public void onPrepare(PrepareItemCraftEvent event) {
            CraftingInventory inventory = event.getInventory();
            // The viewer of the grid is the crafter checked for permissions and conditions.
            Match match = findMatch(MythicRecipeStation.WORKBENCH, inventory.getMatrix(), event.getView().getPlayer());
            if (match != null) {
                inventory.setResult(match.blueprint().output.getResultStack(null));
            } else if (isBookRecipe(event.getRecipe())) {
                // The server matched the book entry, but the real recipe (amounts, host items,
                // permission) did not.
                inventory.setResult(null);
            }
        }

        /**
         * Runs after lower-priority handlers and skips events that one of them cancelled.
         */
        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onCraft(CraftItemEvent event) {
            CraftingInventory inventory = event.getInventory();
            HumanEntity crafter = event.getWhoClicked();
            Match match = findMatch(MythicRecipeStation.WORKBENCH, inventory.getMatrix(), crafter);
            if (match == null) {
                // The server matched only the book entry, so its craft is cancelled and the result
                // cleared.
                if (isBookRecipe(event.getRecipe())) {
                    event.setCancelled(true);
                    inventory.setResult(null);
                }
                return;
            }
            // The plug-in takes the ingredients and hands out the result itself.
            event.setCancelled(true);
            // Cancelling above keeps the server from taking one of each item; craft takes the real
            // amounts instead.
            match.blueprint().craft(event, inventory, crafter, match);
        }
    }
}
