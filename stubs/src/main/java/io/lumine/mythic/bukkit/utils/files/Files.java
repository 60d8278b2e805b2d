// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.files;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

/** File helpers: nested folders and files made on demand, path joins, names, embedded images. */
public final class Files {

    private Files() {
    }

    /** The folder parent/a/b/..., created with its parents when missing. */
    public static File createDirectory(File parent, String... path) {
        File dir = new File(parent, createPath(path));
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("Could not create folder " + dir);
        }
        return dir;
    }

    /** The file parent/name, created empty (with its folders) when missing. */
    public static File createFile(File parent, String name) {
        File file = new File(parent, name);
        try {
            File folder = file.getAbsoluteFile().getParentFile();
            if (folder != null) folder.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Could not create file " + file, e);
        }
        return file;
    }

    /** Joins path parts with the platform's separator. */
    public static String createPath(String... parts) {
        return String.join(File.separator, parts);
    }

    /** The name without its last extension ("a.b.png" gives "a.b"). */
    public static String removeExtension(String name) {
        int dot = name.lastIndexOf('.');
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
        return dot > slash ? name.substring(0, dot) : name;
    }

    /** Decodes a Base64 image, with or without a "data:image/...;base64," prefix; null if unreadable. */
    public static BufferedImage toImage(String source) {
        if (source == null) return null;
        String data = source;
        int comma = data.indexOf(',');
        if (data.startsWith("data:") && comma >= 0) data = data.substring(comma + 1);
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(data.trim());
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }
}
