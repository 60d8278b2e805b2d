// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.version;

/** Named game versions. */
public final class MinecraftVersions {
    public static final MinecraftVersion v1_12 = MinecraftVersion.parse("1.12");
    public static final MinecraftVersion v1_13 = MinecraftVersion.parse("1.13");
    public static final MinecraftVersion v1_17 = MinecraftVersion.parse("1.17");
    public static final MinecraftVersion v1_19_4 = MinecraftVersion.parse("1.19.4");
    public static final MinecraftVersion v1_20_5 = MinecraftVersion.parse("1.20.5");
    public static final MinecraftVersion v1_21 = MinecraftVersion.parse("1.21");
    public static final MinecraftVersion v1_21_1 = MinecraftVersion.parse("1.21.1");
    public static final MinecraftVersion v1_21_2 = MinecraftVersion.parse("1.21.2");
    public static final MinecraftVersion v1_21_3 = MinecraftVersion.parse("1.21.3");
    public static final MinecraftVersion v1_21_4 = MinecraftVersion.parse("1.21.4");
    public static final MinecraftVersion v1_21_5 = MinecraftVersion.parse("1.21.5");
    public static final MinecraftVersion v1_21_6 = MinecraftVersion.parse("1.21.6");
    public static final MinecraftVersion v1_21_7 = MinecraftVersion.parse("1.21.7");
    public static final MinecraftVersion v1_21_8 = MinecraftVersion.parse("1.21.8");

    private MinecraftVersions() {
    }
}
