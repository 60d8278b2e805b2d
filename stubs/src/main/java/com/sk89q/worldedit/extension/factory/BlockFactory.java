// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.extension.factory;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.internal.registry.InputParser;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/** Block input parsers, asked in turn until one understands the input. */
public class BlockFactory {
    private final WorldEdit worldEdit;
    private final List<InputParser<BaseBlock>> parsers = new CopyOnWriteArrayList<>();

    public BlockFactory(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    public void register(InputParser<BaseBlock> parser) {
        parsers.add(parser);
    }

    /** The first parser's result for the input; IllegalArgumentException when none reads it. */
    public BaseBlock parseFromInput(String input, ParserContext context) {
        for (InputParser<BaseBlock> parser : parsers) {
            BaseBlock block = parser.parseFromInput(input, context);
            if (block != null) return block;
        }
        throw new IllegalArgumentException("No block parser understands '" + input + "'");
    }
}
