// Stand-in for the host: React Native's native libraries and JS engine are absent under Robolectric (see RnShadows).
package rnhost;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** What JS gets back. RN's PromiseImpl.reject builds a WritableNativeMap (JNI); this one remembers. */
public final class RecordingPromise implements Promise {
  public boolean resolved, rejected;
  public Object value;
  public String code, message;
  public Throwable throwable;

  @Override public void resolve(Object v) { resolved = true; value = v; }
  private void fail(String c, String m, Throwable t) { rejected = true; code = c; message = m; throwable = t; }
  @Override public void reject(String c, String m) { fail(c, m, null); }
  @Override public void reject(String c, Throwable t) { fail(c, null, t); }
  @Override public void reject(String c, String m, Throwable t) { fail(c, m, t); }
  @Override public void reject(Throwable t) { fail(null, null, t); }
  @Override public void reject(Throwable t, WritableMap u) { fail(null, null, t); }
  @Override public void reject(String c, WritableMap u) { fail(c, null, null); }
  @Override public void reject(String c, Throwable t, WritableMap u) { fail(c, null, t); }
  @Override public void reject(String c, String m, WritableMap u) { fail(c, m, null); }
  @Override public void reject(String c, String m, Throwable t, WritableMap u) { fail(c, m, t); }
  @Override @Deprecated public void reject(String m) { fail(null, m, null); }
}
