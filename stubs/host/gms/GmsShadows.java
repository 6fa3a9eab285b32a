// Stand-in for Google Play services (the device's system app): see PlayServices.
package gms;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.NodeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The entry points the app gets Play services' clients from, for Robolectric; enabled for every
 * test by src/test/resources/robolectric.properties. Each hands out a client of PlayServices.
 */
public final class GmsShadows {
    private GmsShadows() {}

    @Implements(com.google.android.gms.location.LocationServices.class)
    public static class LocationServices {
        /**
         * The context argument is ignored here, whereas the real call builds its client on that
         * context.
         */
        @Implementation protected static GeofencingClient getGeofencingClient(Context context) { return new PlayServices.Geofencing(); }
        /**
         * Unlike the real client, this one answers only getLastLocation(); any other method throws
         * UnsupportedOperationException.
         */
        @Implementation protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) { return PlayServices.fusedLocation(); }
    }

    @Implements(com.google.android.gms.wearable.Wearable.class)
    public static class Wearable {
        @Implementation protected static DataClient getDataClient(Context context) { return new PlayServices.Data(context); }
        @Implementation protected static DataClient getDataClient(Activity activity) { return new PlayServices.Data(activity); }
        @Implementation protected static MessageClient getMessageClient(Context context) { return new PlayServices.Messages(context); }
        @Implementation protected static MessageClient getMessageClient(Activity activity) { return new PlayServices.Messages(activity); }
        @Implementation protected static CapabilityClient getCapabilityClient(Context context) { return new PlayServices.Capabilities(context); }
        @Implementation protected static NodeClient getNodeClient(Context context) { return new PlayServices.Nodes(context); }
    }
}
