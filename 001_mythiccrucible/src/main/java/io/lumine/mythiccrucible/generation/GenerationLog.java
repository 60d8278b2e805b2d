package io.lumine.mythiccrucible.generation;

import io.lumine.mythic.core.logging.MythicLogger;

/**
 * Error and warning output of the pack generator. Every message carries the generation prefix,
 * the item or block it belongs to (when known) and the cause chain of the failure.
 */
public final class GenerationLog {
    private static final String PREFIX = "[Generation] ";

    private GenerationLog() {
    }

    public static void error(String message, Throwable cause) {
        error(message, null, cause);
    }

    public static void error(String message, GenerationFeedbackProvider feedback) {
        error(message, feedback, null);
    }

    public static void error(String message, GenerationFeedbackProvider feedback, Throwable cause) {
        StringBuilder sb = new StringBuilder(PREFIX).append(message);
        if (feedback != null) {
            sb.append(" (").append(feedback.toContextString()).append(')');
        }
        // Each cause in the chain is appended once, so the root failure is visible in one line.
        Throwable t = cause;
        int depth = 0;
        while (t != null && depth < 8) {
            sb.append(depth == 0 ? ": " : " <- ").append(t.getClass().getSimpleName());
            if (t.getMessage() != null) {
                sb.append(": ").append(t.getMessage());
            }
            if (t.getCause() == t) break;
            t = t.getCause();
            depth++;
        }
        MythicLogger.error(sb.toString());
    }

    public static void warn(String message) {
        MythicLogger.log(PREFIX + "WARNING: " + message);
    }
}
