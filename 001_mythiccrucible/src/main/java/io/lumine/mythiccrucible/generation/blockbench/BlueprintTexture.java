package io.lumine.mythiccrucible.generation.blockbench;

import io.lumine.mythiccrucible.utils.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A texture embedded in a Blockbench model: its id in the model, its resource path, the size of
 * one animation frame, its PNG as base64 and its animation settings.
 */
@Getter
@Setter
public class BlueprintTexture {
    private Integer id;
    private ResourceLocation path;
    private int frameWidth;
    private int frameHeight;
    /** Base64 PNG data, without any "data:" prefix. */
    private String source;
    private MCMeta mcMeta;

    /**
     * The "animation" object of a texture's .png.mcmeta. Unset fields are not written, so the game
     * uses its defaults. {@code mustGenerate} marks metadata the model brought itself, which is
     * written even for a single-frame image.
     */
    @Setter
    public static class MCMeta {
        @Getter private transient boolean mustGenerate;
        private Integer frametime;
        private Boolean interpolate;
        private Integer width;
        private Integer height;
        private List<Object> frames;

        public void addFrame(int frame) {
            if (frames == null) frames = new ArrayList<>();
            frames.add(frame);
        }

        /**
         * A frame time of 0 or less means unset (the game's default of one tick).
         */
        public void setFrametime(int frametime) {
            this.frametime = frametime > 0 ? frametime : null;
        }

        public void setInterpolate(Boolean interpolate) {
            this.interpolate = interpolate;
        }
    }
}
