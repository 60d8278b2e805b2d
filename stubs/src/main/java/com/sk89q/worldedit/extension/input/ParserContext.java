// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.extension.input;

/** What a parser may know about where its input is used. */
public class ParserContext {
}
