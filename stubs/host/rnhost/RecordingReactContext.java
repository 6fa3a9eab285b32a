// Stand-in for the host: React Native's native libraries and JS engine are absent under Robolectric (see RnShadows).
package rnhost;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.*;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for BridgelessReactContext without JS: calls into JS modules are recorded; native modules
 * are made on demand from the Application's packages, with this context, as the TurboModule manager does.
 */
public class RecordingReactContext extends ReactApplicationContext {
  /** One call from native code into JS, e.g. RCTDeviceEventEmitter.emit[name, data]. */
  public record JsCall(String module, String method, List<Object> args) {}

  public final List<JsCall> jsCalls = new CopyOnWriteArrayList<>();
  /** The very list the Application gave DefaultReactHost.getDefaultReactHost(packageList = ...). */
  public final List<ReactPackage> packages;
  /** React Native's core modules (DeviceInfo, ...) first, as the React instance adds them, then the app's. */
  private final List<ReactPackage> allPackages = new ArrayList<>();
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();

  public RecordingReactContext(Context context, List<ReactPackage> packages, ReactPackage corePackage) {
    super(context);
    this.packages = packages;
    allPackages.add(corePackage);
    allPackages.addAll(packages);
  }

  /** The data of each RCTDeviceEventEmitter.emit(eventName, data), in order. */
  public List<Object> emitted(String eventName) {
    List<Object> out = new ArrayList<>();
    for (JsCall c : jsCalls)
      if (c.module.equals("RCTDeviceEventEmitter") && c.method.equals("emit") && c.args.get(0).equals(eventName))
        out.add(c.args.size() > 1 ? c.args.get(1) : null);
    return out;
  }

  @Override @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    String module = JavaScriptModuleRegistry.getJSModuleName(type);
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      jsCalls.add(new JsCall(module, method.getName(), args == null ? List.of() : Arrays.asList(args)));
      return null;
    });
  }

  @Override public synchronized NativeModule getNativeModule(String name) {
    if (modules.containsKey(name)) return modules.get(name);
    for (ReactPackage pkg : allPackages) {
      NativeModule module = null;
      if (pkg instanceof BaseReactPackage) module = ((BaseReactPackage) pkg).getModule(name, this);
      else for (NativeModule m : pkg.createNativeModules(this)) if (m.getName().equals(name)) module = m;
      if (module != null) { modules.put(name, module); module.initialize(); return module; }
    }
    return null;
  }

  @Override @SuppressWarnings("unchecked")
  public <T extends NativeModule> T getNativeModule(Class<T> type) {
    for (ReactPackage pkg : allPackages)
      if (pkg instanceof BaseReactPackage)
        for (ReactModuleInfo info : ((BaseReactPackage) pkg).getReactModuleInfoProvider().getReactModuleInfos().values())
          if (info.className().equals(type.getName())) return (T) getNativeModule(info.name());
    return null;
  }

  @Override public <T extends NativeModule> boolean hasNativeModule(Class<T> type) { return getNativeModule(type) != null; }
  @Override public synchronized Collection<NativeModule> getNativeModules() { return new ArrayList<>(modules.values()); }
  // One thread here: the UI queue is the main looper (posted, as React Native does); native-module and JS work runs inline.
  @Override public boolean isOnUiQueueThread() { return Looper.myLooper() == Looper.getMainLooper(); }
  @Override public void runOnUiQueueThread(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
  @Override public void assertOnUiQueueThread() {}
  @Override public boolean isOnNativeModulesQueueThread() { return true; }
  @Override public void runOnNativeModulesQueueThread(Runnable r) { r.run(); }
  @Override public void assertOnNativeModulesQueueThread() {}
  @Override public void assertOnNativeModulesQueueThread(String message) {}
  @Override public boolean isOnJSQueueThread() { return true; }
  @Override public boolean runOnJSQueueThread(Runnable r) { r.run(); return true; }
  @Override public void assertOnJSQueueThread() {}
  @Override public void handleException(Exception e) { throw new RuntimeException("RN exception handler", e); }
  @Override public boolean hasActiveReactInstance() { return true; }
  @Override public boolean hasReactInstance() { return true; }
  @Override public boolean hasActiveCatalystInstance() { return true; }
  @Override public boolean hasCatalystInstance() { return false; }
  @Override public boolean isBridgeless() { return true; }
  @Override public CatalystInstance getCatalystInstance() { throw new UnsupportedOperationException("bridgeless"); }
  @Override public RuntimeExecutor getRuntimeExecutor() { return null; }
  @Override public JavaScriptContextHolder getJavaScriptContextHolder() { return null; }
  @Override public CallInvokerHolder getJSCallInvokerHolder() { return null; }
  @Override public UIManager getFabricUIManager() { return null; }
  @Override public String getSourceURL() { return null; }
  @Override public void registerSegment(int segmentId, String path, Callback callback) {}
  @Override public void destroy() {}
}
