// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.files;

import java.io.File;

/** Folder helpers. */
public final class Folders {

    private Folders() {
    }

    /** Deletes a folder and everything in it; true when nothing is left at that path. */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) return true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !java.nio.file.Files.isSymbolicLink(child.toPath())) deleteDirectory(child);
                else child.delete();
            }
        }
        return dir.delete() || !dir.exists();
    }
}
