/*
 * Declares the native contract for a React Native module registered under "Speech". A concrete
 * subclass implements the abstract operations, and most of them report back through a Promise. The
 * final emit methods push speech lifecycle events the other way, through the inherited
 * event-emitter callback, each tagged with a fixed event name and carrying an utterance map.
 * initialize and reset take no Promise, so JavaScript callers get no result from them.
 */
package com.facebook.fbreact.specs;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

@SuppressWarnings("unused")
public abstract class NativeSpeechSpec extends ReactContextBaseJavaModule implements TurboModule {

    /**
     * getName returns this value, and JavaScript looks the module up by it, so renaming it breaks
     * that lookup.
     */
    public static final String NAME = "Speech";

    public NativeSpeechSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    @DoNotStrip
    public abstract void initialize(ReadableMap config);

    /**
     * The id names the utterance to speak, and the subclass decides whether to resolve or reject
     * the promise.
     */
    @ReactMethod
    @DoNotStrip
    public abstract void speak(String id, Promise promise);

    @ReactMethod
    @DoNotStrip
    public abstract void speakWithOptions(
            String id, ReadableMap options, Promise promise
    );

    /**
     * localeMatcher is passed through unchanged, and filtering by it is left to the subclass.
     */
    @ReactMethod
    @DoNotStrip
    public abstract void getAvailableVoices(String localeMatcher,Promise promise);

    @ReactMethod
    @DoNotStrip
    public abstract void isSpeaking(Promise promise);

    @ReactMethod
    @DoNotStrip
    public abstract void stop(Promise promise);

    @ReactMethod
    @DoNotStrip
    public abstract void pause(Promise promise);

    @ReactMethod
    @DoNotStrip
    public abstract void resume(Promise promise);

    @ReactMethod
    @DoNotStrip
    public abstract void reset();

    @ReactMethod
    @DoNotStrip
    public abstract void getEngines(Promise promise);

    @ReactMethod
    @DoNotStrip
    public abstract void openVoiceDataInstaller(Promise promise);

    @ReactMethod
    @DoNotStrip
    public abstract void setEngine(String engine, Promise promise);

    /**
     * These methods are final so subclasses cannot change the event names. Each name must match
     * one that the JavaScript side subscribes to.
     */
    public final void emitOnStart(ReadableMap utterance) {
        mEventEmitterCallback.invoke("onStart", utterance);
    }
    public final void emitOnFinish(ReadableMap utterance) {
        mEventEmitterCallback.invoke("onFinish", utterance);
    }
    public final void emitOnPause(ReadableMap utterance) {
        mEventEmitterCallback.invoke("onPause", utterance);
    }
    public final void emitOnResume(ReadableMap utterance) {
        mEventEmitterCallback.invoke("onResume", utterance);
    }
    public final void emitOnStopped(ReadableMap utterance) {
        mEventEmitterCallback.invoke("onStopped", utterance);
    }
    public final void emitOnError(ReadableMap utterance) {
        mEventEmitterCallback.invoke("onError", utterance);
    }
    public final void emitOnProgress(ReadableMap utterance) {
        mEventEmitterCallback.invoke("onProgress", utterance);
    }
}
