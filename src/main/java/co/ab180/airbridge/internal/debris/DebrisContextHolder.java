/*
 * Holds one process-wide Debris in the static instance; start sets it once and shutdown clears it.
 * start builds a DebrisApplication, installs its Debris, then runs the caller's block on the
 * builder. registerAll and unregisterAll forward to that Debris and throw IllegalStateException
 * before start or after shutdown.
 */
package co.ab180.airbridge.internal.debris;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class DebrisContextHolder {
    public static final DebrisContextHolder instance = new DebrisContextHolder();

    private Debris context;

    private DebrisContextHolder() {
    }

    public Debris requireContext() {
        var context = this.context;
        if (context == null) {
            throw new IllegalStateException("DebrisContext has not been started");
        }
        return context;
    }

    /**
     * install runs before the block, so the block already sees a started context. A second start
     * without shutdown throws from install before the block runs.
     */
    public synchronized Debris start(Function1 block) {
        var builder = DebrisApplication.Companion.create();
        DebrisContextHolder.instance.install(builder);
        block.invoke(builder);
        return requireContext();
    }

    public void registerAll(List<DebrisModule> modules) {
        requireContext().registerModules(modules);
    }

    public void unregisterAll(List<DebrisModule> modules) {
        requireContext().unregisterModules(modules);
    }

    public void shutdown() {
        if (context != null) {
            context.close();
        }
        context = null;
    }

    private void install(DebrisApplication builder) {
        var current = this.context;
        if (current != null) {
            throw new IllegalStateException("A Debris Application has already been started");
        }
        this.context = builder.getDebris();
    }
}
