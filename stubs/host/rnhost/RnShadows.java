// Stand-in for the host: React Native's native libraries and JS engine are absent under Robolectric (see RnShadows).
package rnhost;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import com.facebook.jni.HybridData;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.bridge.*;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.interfaces.TaskInterface;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.runtime.ReactHostDelegate;
import com.facebook.react.runtime.CoreReactPackage;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.internal.bolts.Task;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate;
import com.facebook.soloader.nativeloader.NativeLoader;
import org.robolectric.annotation.*;
import org.robolectric.util.ReflectionHelpers;
import java.util.ArrayList;
import java.util.List;

/**
 * React Native without its native libraries (Android .so files) and without JS, for Robolectric;
 * enabled for every test by src/test/resources/robolectric.properties. Robolectric turns each
 * native method of a shadowed class into a no-op returning null/0/false: hence the empty shadows.
 */
public final class RnShadows {
  private RnShadows() {}

  /**
   * SoLoader.init = a new app process: RN's static state starts afresh, and the manifest's content
   * providers are created (AppProcess). loadLibrary stays real: off Android it calls
   * System.loadLibrary, which Robolectric makes a no-op inside instrumented classes.
   */
  @Implements(com.facebook.soloader.SoLoader.class)
  public static class SoLoader {
    @Implementation protected static void init(Context c, ExternalSoMapping m) throws Exception { start(c); }
    @Implementation protected static void init(Context c, int flags) throws Exception { start(c); }
    @Implementation protected static void init(Context c, boolean exopackage) throws Exception { start(c); }

    private static void start(Context context) throws Exception {
      ReactNativeFeatureFlagsForTests.INSTANCE.setUp(); // RN's own JVM feature-flag accessor (no JNI)
      NativeLoader.initIfUninitialized(new NativeLoaderToSoLoaderDelegate()); // as SoLoader.init does
      DefaultReactHost.INSTANCE.invalidate$ReactAndroid(); // forget the previous test's host
      AppProcess.installContentProviders(context);
    }
  }

  /** The JS engine. JSRuntimeFactory(HybridData) rejects null: an empty HybridData. */
  @Implements(com.facebook.react.runtime.hermes.HermesInstance.class)
  public static class HermesInstance {
    @Implementation protected static HybridData initHybrid(boolean oldGen) { return new HybridData(); }
  }

  /** initHybrid() -> null. */
  @Implements(className = "com.facebook.react.fabric.ComponentFactory")
  public static class ComponentFactory {}

  /** register(ComponentFactory) -> no-op. */
  @Implements(className = "com.facebook.react.defaults.DefaultComponentsRegistry")
  public static class DefaultComponentsRegistry {}

  /** deleteNative(long) -> no-op (fbjni's "HybridData DestructorThread" calls it after a GC). */
  @Implements(className = "com.facebook.jni.HybridData$Destructor")
  public static class HybridDataDestructor {}

  /** createMap()/createArray() (so also fromBundle/fromList/fromArray) -> JavaOnlyMap/-Array. */
  @Implements(com.facebook.react.bridge.Arguments.class)
  public static class Arguments {
    @Implementation protected static WritableMap createMap() { return new JavaOnlyMap(); }
    @Implementation protected static WritableArray createArray() { return new JavaOnlyArray(); }
  }

  /** Its display-metrics maps are WritableNativeMaps (JNI): the same keys and values in JavaOnlyMaps. */
  @Implements(className = "com.facebook.react.modules.deviceinfo.DeviceInfoModule")
  public static class DeviceInfoModule {
    @RealObject private Object real;

    @Implementation(methodName = "getDisplayMetricsWritableMap$ReactAndroid")
    protected WritableMap getDisplayMetricsWritableMap() {
      DisplayMetrics window = ReflectionHelpers.callInstanceMethod(real, "getWindowDisplayMetrics$ReactAndroid");
      float fontScale = ReflectionHelpers.getField(real, "fontScale");
      JavaOnlyMap map = new JavaOnlyMap();
      map.putMap("windowPhysicalPixels", pixels(window, fontScale));
      map.putMap("screenPhysicalPixels", pixels(DisplayMetricsHolder.getScreenDisplayMetrics(), fontScale));
      return map;
    }

    private static WritableMap pixels(DisplayMetrics m, float fontScale) {
      JavaOnlyMap map = new JavaOnlyMap();
      map.putInt("width", m.widthPixels);
      map.putInt("height", m.heightPixels);
      map.putDouble("scale", m.density);
      map.putDouble("fontScale", fontScale);
      map.putDouble("densityDpi", m.densityDpi);
      return map;
    }
  }

  /** loadApp(appKey) would build a Fabric surface and run the bundle: start the host instead. */
  @Implements(com.facebook.react.ReactActivityDelegate.class)
  public static class ReactActivityDelegate {
    @RealObject private com.facebook.react.ReactActivityDelegate real;

    @Implementation protected void loadApp(String appKey) {
      ReactHost host = real.getReactHost();
      if (host != null) host.start();
      Activity activity = ReflectionHelpers.callInstanceMethod(real, "getPlainActivity");
      activity.setContentView(new FrameLayout(activity));
    }
  }

  /**
   * No React instance: start() makes currentReactContext a RecordingReactContext (the context and
   * package list the Application gave DefaultReactHost), at once, on no background thread, and tells
   * the host's ReactInstanceEventListeners (a headless JS task waits for it). The rest
   * of ReactHostImpl is real: onHostResume/Pause/Destroy, onNewIntent... reach that context.
   */
  @Implements(ReactHostImpl.class)
  public static class ReactHostImplShadow {
    @RealObject private ReactHostImpl real;
    private RecordingReactContext context;

    @Implementation protected TaskInterface<Void> start() {
      if (context == null) {
        ReactHostDelegate delegate = ReflectionHelpers.getField(real, "reactHostDelegate");
        context = new RecordingReactContext(ReflectionHelpers.getField(real, "context"), delegate.getReactPackages(),
            new CoreReactPackage(real.getDevSupportManager(), () -> {}));
        if (real.getLifecycleState() == LifecycleState.RESUMED) // as ReactHostImpl does for a new instance
          context.onHostResume(real.getCurrentActivity$ReactAndroid());
        List<ReactInstanceEventListener> listeners = ReflectionHelpers.getField(real, "reactInstanceEventListeners");
        for (ReactInstanceEventListener l : new ArrayList<>(listeners)) l.onReactContextInitialized(context);
      }
      return Task.forResult(null);
    }
    @Implementation protected ReactContext getCurrentReactContext() { return context; }
    @Implementation protected TaskInterface<Void> reload(String reason) { context = null; return start(); }
    @Implementation protected TaskInterface<Void> destroy(String reason, Exception e) {
      context = null;
      return Task.forResult(null);
    }
  }
}
