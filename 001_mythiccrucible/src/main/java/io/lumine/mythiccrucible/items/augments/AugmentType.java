/*
 * One augment type, built from a config node in an augment file, with its settings read under the
 * stats scope. The manager builds it and then calls `initialize`, which loads the display name,
 * icons and lore flags only when `Enabled` is true. It also pre-fills the empty and filled line
 * templates with the display name, and the empty template with the empty icon as well. The filled
 * icon and tooltip come from an `AugmentItemContext` each time a filled line is built, since they
 * can differ per augment.
 */
package io.lumine.mythiccrucible.items.augments;

import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.core.config.Scope;

import lombok.Getter;

public class AugmentType implements PropertyHolder {

    /**
     * Defaults to false, so a type stays inactive unless its node sets `Enabled: true`.
     */
    private static final BooleanProp ENABLED = Property.Boolean(Scope.STATS, "Enabled", false);

    private static final StringProp DISPLAY = Property.String(Scope.STATS, "Display", "");

    /**
     * `<augment.type>` and `<augment.icon>` are replaced in `initialize`; `<augment.tooltip>` and
     * the filled icon are replaced later, per augment, in `getFilledDisplay`.
     */
    private static final StringProp FORMATTING_EMPTY = Property.String(Scope.STATS, "Formatting.Empty", "<augment.icon> Empty <augment.type>");
    private static final StringProp FORMATTING_FILLED = Property.String(Scope.STATS, "Formatting.Filled", "<augment.icon> <augment.type>: <augment.tooltip>");

    private static final StringProp ICON_EMPTY = Property.String(Scope.STATS, "Icons.Empty", "☆");
    private static final StringProp ICON_FILLED = Property.String(Scope.STATS, "Icons.Filled", "★");
    private static final StringProp ICON_INVALID = Property.String(Scope.STATS, "Icons.Invalid", "");

    private static final BooleanProp SHOW_IN_LORE = Property.Boolean(Scope.STATS, "Formatting.ShowInItemLore", true);
    private static final BooleanProp SHOW_EMPTY = Property.Boolean(Scope.STATS, "Formatting.ShowEmptySlot", true);

    private AugmentManager manager;

    @Getter
    private boolean enabled;
    /**
     * The manager passes the `File` the node came from; the properties read their values from it.
     */
    @Getter
    private Object scope;
    @Getter
    private String propertyNode;


    @Getter
    private String display;
    @Getter
    private PlaceholderString iconEmpty;
    @Getter
    private PlaceholderString iconFilled;
    @Getter
    private PlaceholderString iconInvalid;

    @Getter
    private boolean showInItemLore;

    @Getter
    private boolean showEmptyLine;

    /**
     * Guards against reading the settings twice. It stays false for a disabled type, so a later
     * call can still finish initialization if the type becomes enabled.
     */
    @Getter
    private boolean initialized = false;

    private PlaceholderString formattingEmpty;
    private PlaceholderString formattingFilled;

    public AugmentType(Object scope, String key) {
        this.scope = scope;
        this.propertyNode = key;
    }

    public void initialize(AugmentManager manager) {
        // `enabled` is read again on every call, but the other settings are read only on the first
        // call made while the type is enabled. The display and icon getters rely on fields that
        // are set only on that path.
        this.enabled = ENABLED.fget(scope, this);

        if(!this.initialized) {
            if(this.enabled) {
                this.manager = manager;
                this.display = DISPLAY.fget(scope, this);

                this.iconEmpty = PlaceholderString.of(ICON_EMPTY.fget(scope, this));
                this.iconFilled = PlaceholderString.of(ICON_FILLED.fget(scope, this));
                this.iconInvalid = PlaceholderString.of(ICON_INVALID.fget(scope, this));

                this.showInItemLore = SHOW_IN_LORE.fget(scope, this);
                this.showEmptyLine = SHOW_EMPTY.fget(scope, this);

                // For example, `Display: Gem` with the default template and icon gives `☆ Empty
                // Gem`.
                this.formattingEmpty = PlaceholderString.of(FORMATTING_EMPTY.fget(scope, this)
                        .replace("<augment.type>", display)
                        .replace("<augment.icon>", this.iconEmpty.get()));

                // The icon placeholder is left in place here because the filled icon is chosen per
                // augment.
                this.formattingFilled = PlaceholderString.of(FORMATTING_FILLED.fget(scope, this)
                        .replace("<augment.type>", display));

                this.initialized = true;
            }
        }
    }

    public String getEmptyDisplay() {
        var display = this.formattingEmpty.get();

        if(display == null) {
            // A template that resolves to null shows as the literal text `null` rather than
            // breaking the lore line.
            return "null";
        }

        return display;
    }

    public String getFilledDisplay(AugmentItemContext augmentData) {
        // The tooltip and icon both come from the augment context, and the context chooses the
        // icon for this type.
        return this.formattingFilled.get()
                .replace("<augment.tooltip>", augmentData.getTooltip())
                .replace("<augment.icon>", augmentData.getFilledIcon(this));
    }

    public String getEmptyIcon() {
        return this.iconEmpty.get();
    }

    public String getInvalidIcon() {
        return this.iconInvalid.get();
    }

    public String getFilledIcon(AugmentItemContext augmentData) {
        // Without a context, the type's own filled icon is used.
        if(augmentData != null) {
            return augmentData.getFilledIcon(this);
        }

        return this.iconFilled.get();
    }
}
