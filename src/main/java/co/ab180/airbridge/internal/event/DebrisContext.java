/*
 * Declares an asynchronous event-context contract whose methods take a trailing Continuation, plus
 * a static helper that fills in default arguments for createEventBody. Callers that omit arguments
 * pass a bitmask to DebrisContextDefaults.createEventBody. It substitutes defaults for the flagged
 * parameters and then delegates to the interface method on the given instance.
 */
package co.ab180.airbridge.internal.event;

import kotlin.coroutines.Continuation;

import co.ab180.airbridge.internal.network.model.EventData;
import co.ab180.airbridge.internal.network.model.UserInfo;
import co.ab180.airbridge.internal.context.DebrisContextBuilder;
import co.ab180.airbridge.internal.context.DebrisOptions;

import java.util.Map;
import java.util.UUID;

/**
 * Each method takes a Continuation as its last argument and returns its result as Object.
 */
public interface DebrisContext {

    Object start(Continuation continuation);

    Object stop(Continuation continuation);

    Object dispatch(DebrisContextBuilder builder, DebrisOptions options, Continuation continuation);

    Object createEventBody(String name,
                   long timestamp,
                   UserInfo userInfo,
                   EventData data,
                   Map<String, ? extends Object> attrs,
                   Continuation continuation
    );

    final class DebrisContextDefaults {
        // Applies the default arguments selected by the bits of mask before delegating.
        public static Object createEventBody(
                DebrisContext instance,
                String name,
                long timestamp,
                UserInfo userInfo,
                EventData data,
                Map attrs,
                Continuation continuation,
                int mask,
                Object marker
        ) {
            // A non-null marker is rejected below. With a null marker, each set bit replaces one
            // parameter: 1 name, 2 timestamp, 4 userInfo, 8 data, 16 attrs. For example, mask 3
            // gives a random UUID name and the current time in milliseconds, while the passed
            // userInfo, data and attrs are kept.
            if (marker == null) {
                if ((mask & 1) != 0) {
                    name = UUID.randomUUID().toString();
                }
                if ((mask & 2) != 0) {
                    timestamp = System.currentTimeMillis();
                }
                if ((mask & 4) != 0) {
                    userInfo = null;
                }
                if ((mask & 8) != 0) {
                    data = null;
                }
                if ((mask & 16) != 0) {
                    attrs = null;
                }
                return instance.createEventBody(name, timestamp, userInfo, data, attrs, continuation);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createEventBody");
        }
    }
}
