package io.lumine.mythiccrucible;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import org.bukkit.Bukkit;
import io.lumine.mythic.core.constants.ItemKeys;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.assets.AssetsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The generation test pack with obfuscated names, trim and OptiFine armor, and other plug-ins' packs merged in. */
class PackExtrasTest {

    @TempDir
    static File dir;

    static String assets;

    @BeforeAll
    static void start() throws Exception {
        assets = AssetsServer.start(0);
        // The manifest URL goes into the property before TestServer.start, so the property is
        // already set when the plugin starts.
        System.setProperty("crucible.vanillaAssets.url", AssetsServer.manifestUrl(assets));
        File host = TestServer.hostFolder(dir);
        // The generation test pack goes into the host folder's packs/genpack, where the two extra
        // item files below join it.
        ItemsTest.copyPack(Path.of("src/test/resources/generation/genpack"), new File(host, "packs/genpack").toPath());
        // TrimChest is a DIAMOND_CHESTPLATE with Model 1002; later tests expect that number in
        // both the legacy item definition and the CIT properties, and the ruby name in the trim
        // files.
        TestServer.write(host, "packs/genpack/items/trim.yml", """
                TrimChest:
                  Material: DIAMOND_CHESTPLATE
                  Model: 1002
                  Generation:
                    Model: item/ruby_chest
                    Textures:
                    - item/ruby
                    Armor:
                      Texture: armor/ruby
                      Type: TRIMS
                """);
        TestServer.write(host, "packs/genpack/items/block.yml", """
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
        TestServer.write(host, "config-generation.yml", """
                Generation:
                  ExcludeOverlays:
                  - '*'
                  Security:
                    ObfuscateFiles: true
                  CustomArmor:
                    GenerateOptifineFiles: true
                    Trims:
                      Enabled: true
                """);
        // other plug-ins' built packs and the pack's own merge folder
        TestServer.write(host, "packs/genpack/Assets/merge/assets/minecraft/font/default.json",
                "{\"providers\":[{\"type\":\"space\",\"advances\":{\" \":4}}]}");
        // The other plug-ins' folders sit in the server's plugins folder, not in the host folder.
        File plugins = new File(dir, "plugins");
        // This built-pack has no assets/ level, yet the merge test expects its hud.json under
        // assets/ all the same.
        TestServer.write(plugins, "HappyHUD/built-pack/happyhud/hud.json", "{\"a\":1}");
        TestServer.write(plugins, "MythicHUD/built-pack/assets/mythichud/hud.json", "{\"b\":2}");
        // Its description is expected to end up in the merged pack.mcmeta.
        TestServer.write(plugins, "MythicHUD/built-pack/pack.mcmeta", "{\"pack\":{\"description\":\"hud pack\"}}");
        TestServer.write(plugins, "Emojy/built-pack/assets/emojy/emoji.json", "{\"c\":3}");
        TestServer.start(dir);
        // 102 ticks carry the server past the generation that startup schedules; the console text
        // is the failure message, so a failed run shows its log.
        Bukkit.getServer().tick(102);
        assertTrue(TestServer.console().contains("Generation Completed"), TestServer.console());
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
        // The message lists every generated file, to show what was written instead.
        assertTrue(file.isFile(), path + " missing; has " + list());
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
    }

    static List<String> list() throws Exception {
        try (Stream<Path> s = Files.walk(out().toPath())) {
            // Paths relative to the output folder, sorted so that failure messages come out in a
            // stable order.
            return s.filter(Files::isRegularFile).map(p -> out().toPath().relativize(p).toString()).sorted().toList();
        }
    }

    @Test
    void obfuscatedNamesLinkItemDefinitionModelAndTexture() throws Exception {
        // The item model key is read from a freshly generated RubyHelmet stack's item meta.
        NamespacedKey key = BukkitAdapter.adapt(MythicBukkit.inst().getItemManager().getItem("RubyHelmet").orElseThrow().generateItemStack(1)).getItemMeta().getItemModel();
        // the item definition keeps its name; the model and texture it leads to are renamed
        assertEquals("mythic:ruby_helmet", key.toString());
        // key.getKey() is ruby_helmet, so this reads assets/mythic/items/ruby_helmet.json and
        // takes the model that it points to.
        String model = json("assets/mythic/items/" + key.getKey() + ".json").getAsJsonObject("model").get("model").getAsString();
        // The model name must be item/ followed by 36 hex digits and dashes, the length of a UUID
        // string.
        assertTrue(model.matches("mythic:item/[0-9a-f-]{36}"), model);
        // substring(7) drops the 7 characters of mythic:, turning mythic:item/<id> into item/<id>
        // for the file path.
        String texture = json("assets/mythic/models/" + model.substring(7) + ".json").getAsJsonObject("textures").get("layer0").getAsString();
        assertTrue(texture.matches("mythic:item/[0-9a-f-]{36}"), texture);
        assertTrue(new File(out(), "assets/mythic/textures/" + texture.substring(7) + ".png").isFile());
        // No model or texture under item/ may still carry ruby in its name.
        assertFalse(list().stream().anyMatch(f -> f.matches("assets/mythic/(models|textures)/item/.*ruby.*")));
    }

    @Test
    void obfuscatedModelsFindTheTexturesOfTheirConfiguredPaths() throws Exception {
        assertFalse(TestServer.console().contains("Texture not found"), TestServer.console());
        List<String> files = list();
        // Every model under assets/mythic/models/ is checked, and each texture it names in the
        // mythic namespace must exist as a png at the matching path.
        for (String model : files.stream().filter(f -> f.startsWith("assets/mythic/models/")).toList()) {
            JsonObject textures = json(model).getAsJsonObject("textures");
            // A model with no textures object has nothing to check.
            if (textures == null) continue;
            for (var texture : textures.entrySet()) {
                String name = texture.getValue().getAsString();
                // Textures in any other namespace are not looked up in the pack.
                if (name.startsWith("mythic:"))
                    assertTrue(files.contains("assets/mythic/textures/" + name.substring(7) + ".png"), model + " " + texture);
            }
        }
    }

    @Test
    void obfuscatedBlockStateNamesTheModelThePackHolds() throws Exception {
        // Takes the model of the first variant in the chorus_plant blockstate, which is where the
        // ChorusLamp block is expected.
        String model = json("assets/minecraft/blockstates/chorus_plant.json").getAsJsonObject("variants")
                .entrySet().iterator().next().getValue().getAsJsonObject().get("model").getAsString();
        // The block model is renamed like the item models, into item/ with a UUID-shaped name, and
        // that file must exist in the pack.
        assertTrue(model.matches("mythic:item/[0-9a-f-]{36}"), model);
        assertTrue(new File(out(), "assets/mythic/models/" + model.substring(7) + ".json").isFile(), model);
    }

    @Test
    void trimArmorWritesLayersAtlasAndWorldDataPack() throws Exception {
        List<String> files = list();
        // Trim layer textures are expected under both humanoid and humanoid_leggings.
        assertTrue(files.contains("assets/mythic/textures/trims/entity/humanoid/ruby.png"), files::toString);
        assertTrue(files.contains("assets/mythic/textures/trims/entity/humanoid_leggings/ruby.png"), files::toString);
        assertTrue(json("assets/minecraft/atlases/armor_trims.json").toString().contains("ruby"));
        // The data pack goes into the world folder, beside the host folder rather than inside it.
        File datapack = new File(dir, "world/datapacks/mythiccrucible");
        assertTrue(new File(datapack, "pack.mcmeta").isFile());
        assertTrue(new File(datapack, "data/minecraft/trim_pattern/ruby.json").isFile());
        assertTrue(new File(datapack, "data/minecraft/trim_material/custom_armor.json").isFile());
        // the item wears the custom trim, hidden from its tooltip
        ItemMeta meta = BukkitAdapter.adapt(MythicBukkit.inst().getItemManager().getItem("TrimChest").orElseThrow().generateItemStack(1)).getItemMeta();
        // The stored value pairs the trim material and pattern as custom_armor;ruby, matching the
        // two data pack files checked above.
        assertEquals("custom_armor;ruby", meta.getPersistentDataContainer().get(ItemKeys.TRIM, PersistentDataType.STRING));
        assertTrue(meta.hasItemFlag(ItemFlag.HIDE_ARMOR_TRIM));
    }

    @Test
    void anItemOfAnyMaterialGetsALegacyDefinitionOverTheVanillaOne() throws Exception {
        // TrimChest (DIAMOND_CHESTPLATE, Model 1002): the vanilla definition is kept as the fallback
        JsonObject model = json("assets/minecraft/items/diamond_chestplate.json").getAsJsonObject("model");
        // A custom_model_data range dispatch whose first threshold equals the item's Model 1002,
        // with the vanilla chestplate model as the fallback.
        assertEquals("minecraft:custom_model_data", model.get("property").getAsString());
        assertEquals(1002, model.getAsJsonArray("entries").get(0).getAsJsonObject().get("threshold").getAsInt());
        assertEquals("minecraft:item/diamond_chestplate", model.getAsJsonObject("fallback").get("model").getAsString());
    }

    @Test
    void optifineArmorFilesMatchTheModelData() throws Exception {
        File set = new File(out(), "assets/minecraft/optifine/cit/armor/ruby");
        // The layer texture is written under cit/armor/ruby; the file list serves as the failure
        // message.
        assertTrue(new File(set, "ruby_layer_1.png").isFile(), list()::toString);
        String props = Files.readString(new File(set, "ruby_chestplate_layer.properties").toPath());
        // The properties file ties the texture to the diamond chestplate through CustomModelData
        // 1002.
        assertTrue(props.contains("items=diamond_chestplate") && props.contains("nbt.CustomModelData=1002"), props);
        assertTrue(new File(out(), "assets/minecraft/optifine/cit.properties").isFile());
    }

    @Test
    void otherPluginsPacksAndTheMergeFolderAreMergedIn() throws Exception {
        // Each plug-in's JSON must arrive unchanged at its own namespace path.
        assertEquals(1, json("assets/happyhud/hud.json").get("a").getAsInt());
        assertEquals(2, json("assets/mythichud/hud.json").get("b").getAsInt());
        assertEquals(3, json("assets/emojy/emoji.json").get("c").getAsInt());
        // The merged pack.mcmeta carries the description from the only built-pack that has its own
        // pack.mcmeta.
        assertEquals("hud pack", json("pack.mcmeta").getAsJsonObject("pack").get("description").getAsString());
        // the merge folder's font joins the generated font image provider
        assertEquals(2, json("assets/minecraft/font/default.json").getAsJsonArray("providers").size());
    }
}
