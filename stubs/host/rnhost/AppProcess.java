// Stand-in for the host: what Android does when it starts the app's process and Robolectric does not.
package rnhost;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import com.google.firebase.FirebaseApp;
import java.util.Arrays;
import org.robolectric.Robolectric;

/**
 * Android creates every content provider that the manifest declares when it starts the app's
 * process (highest initOrder first), FirebaseInitProvider among them, which starts Firebase.
 * Robolectric leaves that off, so RnShadows.SoLoader does it where MainApplication.onCreate starts
 * React Native, before anything in the app uses a provider. A new process has no FirebaseApp: the
 * previous test's is forgotten first.
 */
final class AppProcess {
  private static Context started;

  private AppProcess() {}

  @SuppressWarnings("unchecked")
  static void installContentProviders(Context context) throws Exception {
    Context app = context.getApplicationContext();
    if (app == started) return;
    started = app;
    FirebaseApp.clearInstancesForTest();
    ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
    if (providers == null) return;
    Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
    for (ProviderInfo info : providers) {
      Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
    }
  }
}
