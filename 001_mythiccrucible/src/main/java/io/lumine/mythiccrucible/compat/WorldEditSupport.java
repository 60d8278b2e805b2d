/*
 * Hooks custom block items into WorldEdit. The constructor registers a block input parser and an
 * edit-session listener with the WorldEdit singleton as soon as it runs. The parser turns
 * namespaced input into the vanilla block state that a block-type item stores, and it offers tab
 * suggestions built from items that have block data. The listener wraps each qualifying session's
 * extent in a FurnitureWorldEditExtent bound to the matching Bukkit world, so that session's edits
 * pass through that extent.
 */
package io.lumine.mythiccrucible.compat;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.event.extent.EditSessionEvent;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.internal.registry.InputParser;
import com.sk89q.worldedit.util.eventbus.Subscribe;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BaseBlock;

import io.lumine.mythic.bukkit.utils.CollectionUtils;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.CrucibleItemType;
import io.lumine.mythiccrucible.items.blocks.CustomBlockItemContext;
import io.lumine.mythiccrucible.items.blocks.CustomBlockManager;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class WorldEditSupport {

    private final MythicCrucible plugin;
    private final CustomBlockManager manager;

    public WorldEditSupport(MythicCrucible plugin) {
        this.plugin = plugin;
        this.manager = plugin.getItemManager().getCustomBlockManager();
        // Each construction registers one more parser and one more listener, and nothing shown
        // here unregisters them.
        WorldEdit.getInstance().getBlockFactory().register(new MythicBlockInputParser());
        WorldEdit.getInstance().getEventBus().register(new EditSessionListener());
    }

    public class EditSessionListener {

        @Subscribe
        public void onEditSession(EditSessionEvent event) {
            // Only the BEFORE_CHANGE stage is wrapped, so a session gets the furniture extent once
            // rather than at every stage the event fires for.
            if (event.getStage() != EditSession.Stage.BEFORE_CHANGE) {
                return;
            }
            final World weWorld = event.getWorld();
            if (weWorld == null) {
                return;
            }
            // The extent needs the Bukkit world. Sessions with no WorldEdit world, or with one
            // that does not adapt, keep their extent unwrapped.
            final org.bukkit.World bukkitWorld = BukkitAdapter.adapt(weWorld);
            if (bukkitWorld == null) {
                return;
            }
            event.setExtent(new FurnitureWorldEditExtent(event.getExtent(), bukkitWorld, plugin));
        }

    }

    public class MythicBlockInputParser extends InputParser<BaseBlock> {

        public MythicBlockInputParser() {
            super(WorldEdit.getInstance());
        }

        @Override
        public BaseBlock parseFromInput(String input, ParserContext context) {
            // Input must start with the namespace and have something after it, so a bare namespace
            // is rejected. The name is the segment between the first and second colon, so 'ns:ore'
            // looks up 'ore'.
            if (input.startsWith(PackGenerationManager.prependNamespace()) && (input.length() > PackGenerationManager.prependNamespace().length())) {
                String blockName = input.split(":")[1];
                Optional<CrucibleItem> maybeItem = plugin.getItemManager().getItem(blockName);
                // Null results mean this parser does not handle the input. That covers unknown
                // names and items that are not BLOCK-type.
                if (maybeItem.isEmpty()) {
                    return null;
                }
                CrucibleItem item = maybeItem.get();
                if (item.getType() != CrucibleItemType.BLOCK) {
                    return null;
                }

                CustomBlockItemContext blockData = item.getBlockData();

                // The item's stored Bukkit block data becomes a WorldEdit block state and then a
                // BaseBlock, so placements use that exact vanilla state.
                return BukkitAdapter.adapt(blockData.getBlockData()).toBaseBlock();
            }
            return null;
        }

        @Override
        public Stream<String> getSuggestions(String input) {
            // Candidates are prefixed with the literal 'mythic:' and then narrowed to those
            // matching the typed input.
            List<String> suggestions = plugin.getItemManager().getItems().stream()
                    .filter(ci -> ci.getBlockData() != null)
                    .map(ci -> "mythic:" + ci.getInternalName())
                    .toList();
            return CollectionUtils.filterMatches(input, suggestions, 2).stream();
        }
    }

}
