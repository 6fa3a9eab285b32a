/*
 * Static entry points that forward each call to DebrisContextHolder.instance. register and
 * unregister wrap one module in a single-element list and reuse the list paths. Every call except
 * start and shutdown throws IllegalStateException when nothing has been started.
 */
package co.ab180.airbridge.internal.debris;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class DebrisKt {
    public static final Debris start(Function1 block) {
        return DebrisContextHolder.instance.start(block);
    }

    public static void registerAll(List<DebrisModule> modules) {
        DebrisContextHolder.instance.registerAll(modules);
    }

    public static void unregisterAll(List<DebrisModule> modules) {
        DebrisContextHolder.instance.unregisterAll(modules);
    }

    public static void register(DebrisModule module) {
        DebrisContextHolder.instance.registerAll(CollectionsKt.listOf(module));
    }

    public static void unregister(DebrisModule module) {
        DebrisContextHolder.instance.unregisterAll(CollectionsKt.listOf(module));
    }

    public static void shutdown() {
        DebrisContextHolder.instance.shutdown();
    }
}
