// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.clock;

import java.util.ArrayList;
import java.util.List;

/** The host's clock; here it keeps the work queued for the pass after all items are loaded. */
public class MythicClock {
    private final List<Runnable> secondPass = new ArrayList<>();

    /** Runs (and clears) the queued second-pass work. */
    public void runSecondPass() {
        List<Runnable> tasks;
        synchronized (secondPass) {
            tasks = new ArrayList<>(secondPass);
            secondPass.clear();
        }
        tasks.forEach(Runnable::run);
    }
}
