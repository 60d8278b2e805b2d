/*
 * Generates one resource pack from a test pack that holds an item for each generation feature,
 * then checks the files and the zip it produces. start copies the genpack and sounds test data and
 * adds a .bbmodel lamp with a hidden bone, models outside item/, and items in the host's own items
 * folder whose textures are copies of ruby.png. It then starts the server and records the zip of
 * each MythicCrucibleGeneratePackEvent. It ticks 99 times to show nothing is written early, then 3
 * more to pass tick 100, so every test reads a finished pack. Tests read the output folder through
 * json and list or open resource_pack.zip directly, and one test checks the requests the assets
 * server received.
 */
package io.lumine.mythiccrucible;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.lumine.mythiccrucible.events.MythicCrucibleGeneratePackEvent;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.assets.AssetsServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** One pack with an item for each generation feature; the start generates the resource pack 100 ticks later. */
class PackGenerationTest {

    @TempDir
    static File dir;

    static String assets;
    /**
     * Collects the zip file of each generation event; startupGeneratesAndZipsThePack expects
     * exactly one entry.
     */
    static final List<File> zips = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        assets = AssetsServer.start(0);
        // Set before TestServer.start, so the property is in place when the plugin starts.
        System.setProperty("crucible.vanillaAssets.url", AssetsServer.manifestUrl(assets));
        Path data = Path.of("src/test/resources/generation");
        ItemsTest.copyPack(data.resolve("genpack"), new File(TestServer.hostFolder(dir), "packs/genpack").toPath());
        // Sound files go into the plugin's own data folder, not into the host folder.
        ItemsTest.copyPack(data.resolve("sounds"), new File(dir, "plugins/MythicCrucible/sounds").toPath());
        // a bbmodel with a tinted shade and a hidden cord bone
        File genpack = new File(TestServer.hostFolder(dir), "packs/genpack");
        // Lamp hides the cord bone; aHiddenBoneModelKeepsItsFaceTint expects one element left and
        // the shade's tint kept.
        TestServer.write(genpack, "items/lamp.yml", "Lamp:\n  Material: PAPER\n  Generation:\n    Model: item/lamp\n    HideBones:\n    - cord\n");
        // Two cubes, each under its own outliner bone: shade, whose north face carries tint index
        // 0, and cord; the texture is embedded as a data URI.
        TestServer.write(genpack, "Assets/models/item/lamp.bbmodel", """
                {"meta": {"format_version": "4.10"}, "name": "lamp", "resolution": {"width": 16, "height": 16},
                 "elements": [{"name": "shade", "type": "cube", "uuid": "44444444-4444-4444-4444-444444444444", "from": [4, 4, 4], "to": [12, 12, 12], "origin": [8, 8, 8],
                               "faces": {"north": {"uv": [0, 0, 16, 16], "texture": 0, "tint": 0}}},
                              {"name": "cord", "type": "cube", "uuid": "55555555-5555-5555-5555-555555555555", "from": [7, 12, 7], "to": [9, 16, 9], "origin": [8, 8, 8],
                               "faces": {"north": {"uv": [0, 0, 16, 16], "texture": 0}}}],
                 "outliner": [{"name": "shade", "uuid": "66666666-6666-6666-6666-666666666666", "origin": [8, 8, 8], "children": ["44444444-4444-4444-4444-444444444444"]},
                              {"name": "cord", "uuid": "77777777-7777-7777-7777-777777777777", "origin": [8, 8, 8], "children": ["55555555-5555-5555-5555-555555555555"]}],
                 "textures": [{"name": "lamp.png", "folder": "item", "namespace": "", "id": "0", "uuid": "33333333-3333-3333-3333-333333333333", "source": "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEElEQVR42mNgYPj/H4KhDAA/0gf5XBPgQgAAAABJRU5ErkJggg=="}]}
                """);
        // models outside item/: a legacy CustomModelData item and a chorus block
        TestServer.write(genpack, "items/outside.yml", """
                VoidOrb:
                  Material: ENDER_PEARL
                  Model: 1003
                  Generation:
                    Model: orbs/void_orb
                    Texture: item/gem
                ChorusLamp:
                  Material: PAPER
                  Type: BLOCK
                  CustomBlock:
                    Type: CHORUS
                    Id: 1
                  Generation:
                    Model: block/chorus_lamp
                    Texture: item/ruby
                """);
        // The pattern '*' excludes every overlay.
        TestServer.write(TestServer.hostFolder(dir), "config-generation.yml", "Generation:\n  ExcludeOverlays:\n  - '*'\n");
        // The host's own items/ folder, its textures under the host's Assets/.
        TestServer.write(TestServer.hostFolder(dir), "items/root.yml", """
                HostLamp:
                  Id: PAPER
                  Model: lantern
                  Options:
                    ImplicitGeneration: true
                HostStone:
                  Id: PAPER
                  Type: BLOCK
                  CustomBlock:
                    Type: NOTEBLOCK
                    Id: 7
                    Texture: block/host_stone
                HostView:
                  Id: PAINTING
                  Type: PAINTING
                  Painting:
                    Texture: painting/host_view
                    Width: 1
                    Height: 1
                """);
        Path ruby = data.resolve("genpack/Assets/textures/item/ruby.png");
        // Copies one png to each texture that the three host items name, so the host's Assets/
        // folder can supply all three.
        for (String t : List.of("item/lantern", "block/host_stone", "painting/host_view")) {
            Path to = new File(TestServer.hostFolder(dir), "Assets/textures/" + t + ".png").toPath();
            // Files.copy needs the parent folders to exist already.
            Files.createDirectories(to.getParent());
            Files.copy(ruby, to);
        }
        TestServer.start(dir);
        // Registered after start but before the ticks, so the listener is in place when the
        // generation event fires.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPack(MythicCrucibleGeneratePackEvent event) {
                zips.add(event.getZippedOutput());
            }
        }, MythicCrucible.inst());
        Bukkit.getServer().tick(99);
        // At 99 ticks the output folder must not exist yet; the next 3 ticks carry the server past
        // tick 100.
        assertFalse(out().exists(), "nothing generated before 100 ticks");
        Bukkit.getServer().tick(3);
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
        AssetsServer.stop(assets);
    }

    static File out() {
        return new File(TestServer.hostFolder(dir), "generation/resource_pack");
    }

    static JsonObject json(String path) throws Exception {
        File file = new File(out(), path);
        assertTrue(file.isFile(), path + " missing; has " + list());
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
    }

    static List<String> list() throws Exception {
        try (Stream<Path> s = Files.walk(out().toPath())) {
            return s.filter(Files::isRegularFile).map(p -> out().toPath().relativize(p).toString()).sorted().toList();
        }
    }

    @Test
    void startupGeneratesAndZipsThePack() throws Exception {
        File zip = new File(TestServer.hostFolder(dir), "generation/resource_pack.zip");
        // Exactly one event was seen, and its zip is the generation/resource_pack.zip file.
        assertEquals(List.of(zip), zips);
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("pack.mcmeta"));
            assertNotNull(z.getEntry("assets/mythic/models/item/ruby.json"));
        }
        assertTrue(TestServer.console().contains("Generation Completed"));
    }

    @Test
    void packHoldsModelsDefinitionsArmorFontsSoundsAndMeta() throws Exception {
        List<String> files = list();
        // .json model: copied with its texture in the pack's namespace
        assertEquals("mythic:item/ruby", json("assets/mythic/models/item/ruby.json").getAsJsonObject("textures").get("layer0").getAsString());
        assertTrue(files.contains("assets/mythic/textures/item/ruby.png"), files::toString);
        // .bbmodel: elements and its embedded texture
        JsonObject orb = json("assets/mythic/models/item/orb.json");
        // The orb's .bbmodel becomes a JSON model with a single element, and its embedded texture
        // becomes item/orb.png.
        assertEquals(1, orb.getAsJsonArray("elements").size());
        assertTrue(files.contains("assets/mythic/textures/item/orb.png"), files::toString);
        // Generation.Texture + Transform: a variant model naming a flipped copy of the texture
        String shiny = files.stream().filter(f -> f.matches("assets/mythic/models/item/shiny_[0-9a-f-]{36}\\.json")).findFirst().orElseThrow(() -> new AssertionError(files));
        // The variant model found above is named shiny_ plus a UUID-shaped suffix; the error lists
        // the files when none matches.
        String flipped = json(shiny).getAsJsonObject("textures").get("layer0").getAsString();
        // The flipped copy of the texture gets its own gem_ name with a UUID-shaped suffix.
        assertTrue(flipped.matches("mythic:item/gem_[0-9a-f-]{36}"), flipped);
        BufferedImage image = ImageIO.read(new File(out(), "assets/mythic/textures/" + flipped.substring(7) + ".png"));
        // 0xFF00FF00 is opaque green in ARGB; after the flip, the pixel at 0,0 on the left must be
        // green.
        assertEquals(0xFF00FF00, image.getRGB(0, 0), "flipped: green left");
        // substring(21, length - 5) strips the 21 characters of assets/mythic/models/ and the 5 of
        // .json, so assets/mythic/models/item/shiny_<id>.json gives item/shiny_<id>; shiny's
        // definition must fall back to that model.
        assertEquals("mythic:" + shiny.substring(21, shiny.length() - 5), json("assets/mythic/items/shiny.json").getAsJsonObject("model").getAsJsonObject("fallback").get("model").getAsString());
        // Generation.Textures without a model file
        JsonObject helmetTextures = json("assets/mythic/models/item/ruby_helmet.json").getAsJsonObject("textures");
        // Each configured texture becomes a layer in order, with ruby as layer0 and gem as layer1.
        assertEquals("mythic:item/ruby", helmetTextures.get("layer0").getAsString());
        assertEquals("mythic:item/gem", helmetTextures.get("layer1").getAsString());
        // item definitions: select with a tint, composite with a condition, range_dispatch, bow pulling
        JsonObject sword = json("assets/mythic/items/ruby.json").getAsJsonObject("model");
        // The ruby definition is a select whose first case uses the gem model and whose fallback
        // carries a constant tint.
        assertEquals("minecraft:select", sword.get("type").getAsString());
        assertEquals("mythic:item/gem", sword.getAsJsonArray("cases").get(0).getAsJsonObject().getAsJsonObject("model").get("model").getAsString());
        assertEquals("minecraft:constant", sword.getAsJsonObject("fallback").getAsJsonArray("tints").get(0).getAsJsonObject().get("type").getAsString());
        JsonObject orbDef = json("assets/mythic/items/orb.json").getAsJsonObject("model");
        assertEquals("minecraft:composite", orbDef.get("type").getAsString());
        // The orb definition is a composite whose second model is a condition.
        assertEquals("minecraft:condition", orbDef.getAsJsonArray("models").get(1).getAsJsonObject().get("type").getAsString());
        assertEquals("minecraft:range_dispatch", json("assets/mythic/items/shiny.json").getAsJsonObject("model").get("type").getAsString());
        JsonObject bow = json("assets/mythic/items/ruby_bow.json").getAsJsonObject("model");
        // The bow switches on using_item, and while it is drawn its first pulling stage starts at
        // 0.8.
        assertEquals("minecraft:using_item", bow.get("property").getAsString());
        assertEquals(0.8, bow.getAsJsonObject("on_true").getAsJsonArray("entries").get(0).getAsJsonObject().get("threshold").getAsDouble());
        // without a stage at strength 0 the drawing bow starts from its base model
        assertEquals("mythic:item/drawn_bow", json("assets/mythic/items/drawn_bow.json").getAsJsonObject("model").getAsJsonObject("on_true").getAsJsonObject("fallback").get("model").getAsString());
        // legacy CustomModelData override on the vanilla model
        assertTrue(json("assets/minecraft/models/item/diamond_sword.json").toString().contains("\"custom_model_data\":1001"));
        // component armor
        assertTrue(json("assets/mythic/equipment/ruby.json").toString().contains("mythic:ruby"));
        // The component armor's layer texture sits under entity/equipment/humanoid.
        assertTrue(files.contains("assets/mythic/textures/entity/equipment/humanoid/ruby.png"), files::toString);
        // font image, sound, tooltip, painting
        assertEquals("mythic:font/heart.png", json("assets/minecraft/font/default.json").getAsJsonArray("providers").get(0).getAsJsonObject().get("file").getAsString());
        // The boom sound event is listed in sounds.json, and its ogg is copied from the sounds
        // data.
        assertTrue(json("assets/mythic/sounds.json").has("boom"));
        assertTrue(files.contains("assets/mythic/sounds/boom.ogg"), files::toString);
        assertTrue(files.contains("assets/mythic/textures/gui/sprites/tooltip/fancy_frame.png"), files::toString);
        assertTrue(files.contains("assets/mythic/textures/painting/sunset.png"), files::toString);
        // atlases and pack.mcmeta for 1.21.8 (format 64)
        assertTrue(files.stream().anyMatch(f -> f.startsWith("assets/minecraft/atlases/")), files::toString);
        assertEquals(64, json("pack.mcmeta").getAsJsonObject("pack").get("pack_format").getAsInt());
    }

    @Test
    void itemsInTheHostsOwnFolderAreGeneratedFromTheHostsAssets() throws Exception {
        // With ImplicitGeneration, Model: lantern becomes the generation model item/lantern in the
        // loaded config.
        assertEquals("item/lantern", MythicCrucible.inst().getItemManager().getItem("HostLamp").orElseThrow().getConfig().getString("Generation.Model"));
        try (ZipFile z = new ZipFile(new File(TestServer.hostFolder(dir), "generation/resource_pack.zip"))) {
            assertNotNull(z.getEntry("assets/mythic/items/lantern.json"));
            // The note block state from CustomBlock Id 7 must show up as note=7 in the vanilla
            // note_block blockstate.
            assertTrue(new String(z.getInputStream(z.getEntry("assets/minecraft/blockstates/note_block.json")).readAllBytes()).contains("note=7"));
            // The painting texture is expected as hostview.png, without the underscore of its
            // configured name host_view.
            assertNotNull(z.getEntry("assets/mythic/textures/painting/hostview.png"));
        }
    }

    @Test
    void modelsOutsideTheItemFolderAreWrittenUnderTheNameTheyAreReferencedBy() throws Exception {
        try (ZipFile z = new ZipFile(new File(TestServer.hostFolder(dir), "generation/resource_pack.zip"))) {
            // For both kinds of model, the new definitions and the vanilla ender_pearl and
            // chorus_plant files must each name their model.
            for (String file : List.of("assets/mythic/items/orbs/void_orb.json", "assets/minecraft/items/ender_pearl.json",
                    "assets/mythic/items/block/chorus_lamp.json", "assets/minecraft/blockstates/chorus_plant.json")) {
                assertNotNull(z.getEntry(file), file);
                String json = new String(z.getInputStream(z.getEntry(file)).readAllBytes());
                // Captures the path after mythic: for models under orbs/ or block/, such as
                // orbs/void_orb; that model file must exist at that same path, not moved into
                // item/.
                Matcher model = Pattern.compile("\"mythic:((orbs|block)/[a-z_]+)\"").matcher(json);
                assertTrue(model.find(), json);
                assertNotNull(z.getEntry("assets/mythic/models/" + model.group(1) + ".json"), json);
            }
        }
    }

    @Test
    void vanillaAssetsAreDownloadedOnceAndCached() {
        List<String> requests = AssetsServer.requests();
        // The client jar is requested only once across the whole startup.
        assertEquals(1, requests.stream().filter(r -> r.endsWith("client.jar")).count(), requests::toString);
        assertTrue(requests.stream().anyMatch(r -> r.contains("1.21.8")), requests::toString);
        // The downloaded assets are cached as a non-empty zip in the plugin's data folder, named
        // after the version.
        assertTrue(new File(MythicCrucible.inst().getDataFolder(), "cache/vanilla/1.21.8.zip").length() > 0);
    }

    @Test
    void aHiddenBoneModelKeepsItsFaceTint() throws Exception {
        JsonObject lamp = json("assets/mythic/items/lamp.json").getAsJsonObject("model");
        String model = lamp.get("model").getAsString();
        // Hiding a bone gives the lamp a UUID-suffixed variant model rather than item/lamp itself.
        assertTrue(model.matches("mythic:item/lamp_[0-9a-f-]{36}"), model);
        // Only the shade cube remains once the cord bone is hidden.
        assertEquals(1, json("assets/mythic/models/" + model.substring(7) + ".json").getAsJsonArray("elements").size());
        // The definition keeps a dye tint for the shade face's tint index.
        assertTrue(String.valueOf(lamp.get("tints")).contains("\"minecraft:dye\""), lamp.toString());
    }
}
