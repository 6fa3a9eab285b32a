/*
 * Builds a request queue backed by a disk cache and this network, whose override tries an
 * alternate response for requests of type 0 with a URL that matches a flag-supplied pattern, and
 * otherwise delegates to the wrapped network.
 */
package app.network;

import android.content.Context;

import com.google.android.gms.internal.ads.K8_2;
import com.google.android.gms.internal.ads.O8_2;
import com.google.android.gms.internal.ads.P8_2;
import com.google.android.gms.internal.ads.Sm;
import com.google.android.gms.internal.ads.V8_2;
import com.google.android.gms.internal.ads.Vi0;
import com.google.android.gms.internal.ads.b9_2;
import com.google.android.gms.internal.ads.c9_2;
import com.google.android.gms.internal.ads.j9_2;
import com.google.android.gms.internal.ads.o9_2;
import com.google.android.gms.internal.ads.xi;

import java.io.File;
import java.util.regex.Pattern;

import app.client.ClientRegistry;
import app.client.FlagAccess;
import app.util.PlayServicesUtil;

// Network that serves matching GET requests from GMS Core assets when
// possible and otherwise falls back to the regular network.
public final class AssetAwareNetwork extends c9_2 {

  /**
   * Kept for the version check and for building the alternate source on each request.
   */
  private final Context context;

  /**
   * Private, so instances come only through createRequestQueue.
   */
  private AssetAwareNetwork(Context context, b9_2 network) {
    super(network);
    this.context = context;
  }

  public static P8_2 createRequestQueue(Context context) {
    // The wrapped network goes to super and handles every request not answered here.
    AssetAwareNetwork network = new AssetAwareNetwork(context, new o9_2(null, null));
    File cacheDir = new File(Vi0.a().a(context.getCacheDir(), "admob_volley"));
    P8_2 queue =
        new P8_2(new j9_2(cacheDir, 20971520), network, 4);
    queue.a();
    return queue;
  }

  @Override
  public final K8_2 a(O8_2 request) throws V8_2 {
    if (request.zza() == 0) {
      String url = request.g();
      // Only URLs matching the configured pattern are looked up in GMS Core.
      if (Pattern.matches((String) FlagAccess.getInstance().d(xi.r5), url)) {
        ClientRegistry.getInstance();
        // If this check fails, control falls through to the wrapped network without logging.
        if (PlayServicesUtil.isVersionAvailable(context, 13400000)) {
          K8_2 response = new Sm(context).a(request);
          // A null result is not treated as an error: it is logged and the request goes on to the
          // wrapped network.
          if (response != null) {
            AdLog.log("Got gmscore asset response: ".concat(String.valueOf(request.g())));
            return response;
          }
          AdLog.log("Failed to get gmscore asset response: " + request.g());
        }
      }
    }
    // Reached for each request not answered above.
    return super.a(request);
  }
}
