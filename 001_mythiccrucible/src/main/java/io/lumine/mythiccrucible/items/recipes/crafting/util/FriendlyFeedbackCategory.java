package io.lumine.mythiccrucible.items.recipes.crafting.util;

/**
 * What kind of message a {@link FriendlyFeedbackProvider} collected.
 */
public enum FriendlyFeedbackCategory {
    /** Something is wrong with the input (bad config, unknown filter). */
    ERROR,
    /** The input is fine, but a check did not pass (an item did not match). */
    FAILURE,
    /** A check passed. */
    SUCCESS
}
