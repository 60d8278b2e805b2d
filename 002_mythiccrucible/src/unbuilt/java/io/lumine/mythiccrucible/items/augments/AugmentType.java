/*
 * Holds the display settings for one augment type, read from its config node: an enabled flag, a
 * display name, formatting templates for empty and filled slots, and icons. initialize reads the
 * enabled flag on every call, but fills the other fields only on the first call where the type is
 * enabled. Until then the display getters hit null fields. The empty template has the type name
 * and empty icon fixed in at that point, while the filled template keeps its tooltip and icon
 * markers, which getFilledDisplay replaces per augment.
 */
package io.lumine.mythiccrucible.items.augments;

import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.core.config.Scope;

public class AugmentType implements PropertyHolder {
    /**
     * Enabled defaults to false, so a node must turn itself on before its display settings are
     * ever read.
     */
    private static final BooleanProp ENABLED = Property.Boolean(Scope.STATS, "Enabled", false );
    private static final StringProp DISPLAY = Property.String(Scope.STATS, "Display", "" );
    private static final StringProp FORMATTING_EMPTY = Property.String(Scope.STATS, "Formatting.Empty", "<augment.icon> Empty <augment.type>" );
    private static final StringProp FORMATTING_FILLED = Property.String(Scope.STATS, "Formatting.Filled", "<augment.icon> <augment.type>: <augment.tooltip>" );
    private static final StringProp ICON_EMPTY = Property.String(Scope.STATS, "Icons.Empty", "☆" );
    private static final StringProp ICON_FILLED = Property.String(Scope.STATS, "Icons.Filled", "★" );
    private static final StringProp ICON_INVALID = Property.String(Scope.STATS, "Icons.Invalid", "" );

    private AugmentManager manager;
    private boolean enabled;
    private Object scope;
    private String propertyNode;
    private String display;
    private PlaceholderString formattingEmpty;
    private PlaceholderString formattingFilled;
    private PlaceholderString iconEmpty;
    private PlaceholderString iconFilled;
    private PlaceholderString iconInvalid;
    private boolean initialized = false;

    /**
     * The manager passes the augments.yml File as scope and the node name as key. Together they
     * locate every property read below.
     */
    public AugmentType(Object scope, String key) {
        this.scope = scope;
        this.propertyNode = key;
    }

    public void initialize(AugmentManager manager) {
        // The flag is read before the initialized check, so a later call refreshes it even when
        // the other fields are already set.
        this.enabled = ENABLED.fget(scope, this);
        if (initialized || !enabled) {
            return;
        }

        this.manager = manager;

        this.display = DISPLAY.fget(scope, this);
        this.iconEmpty = PlaceholderString.of(ICON_EMPTY.fget(scope, this));
        this.iconFilled = PlaceholderString.of(ICON_FILLED.fget(scope, this));
        this.iconInvalid = PlaceholderString.of(ICON_INVALID.fget(scope, this));
        // The empty icon is resolved once here, so the empty-slot text stays fixed after
        // initialization.
        this.formattingEmpty = PlaceholderString.of(FORMATTING_EMPTY.fget(scope, this)
                .replace("<augment.type>", display)
                .replace("<augment.icon>", this.iconEmpty.get()));
        this.formattingFilled = PlaceholderString.of(FORMATTING_FILLED.fget(scope, this)
                .replace("<augment.type>", display));

        initialized = true;
    }

    /**
     * A null template result becomes the literal text "null" rather than a null return.
     */
    public String getEmptyDisplay() {
        String display = formattingEmpty.get();
        if (display != null) {
            return display;
        }
        return "null";
    }

    /**
     * The icon comes from the augment's context, not from this type's configured filled icon.
     */
    public String getFilledDisplay(AugmentItemContext augmentData) {
        return this.formattingFilled.get()
                .replace("<augment.tooltip>", augmentData.getTooltip())
                .replace("<augment.icon>", augmentData.getFilledIcon(this));
    }

    public String getEmptyIcon() {
        return iconEmpty.get();
    }

    public String getInvalidIcon() {
        return iconInvalid.get();
    }

    /**
     * With no augment context, falls back to the configured filled icon, "★" by default.
     */
    public String getFilledIcon(AugmentItemContext augmentData) {
        if (augmentData != null) {
            return augmentData.getFilledIcon(this);
        }
        return iconFilled.get();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Object getScope() {
        return scope;
    }

    public String getPropertyNode() {
        return propertyNode;
    }

    public String getDisplay() {
        return display;
    }

    public PlaceholderString getIconEmpty() {
        return iconEmpty;
    }

    public PlaceholderString getIconFilled() {
        return iconFilled;
    }

    public PlaceholderString getIconInvalid() {
        return iconInvalid;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
