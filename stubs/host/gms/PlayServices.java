// Stand-in for Google Play services (the device's system app) and the watch paired with it, which
// are absent under Robolectric. Not the real service: it keeps what the app hands it and answers as
// the service does, so the app's own success paths run.
package gms;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.*;
import java.lang.reflect.Proxy;
import java.util.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the app gave Play services, for the current app process (a new test starts a new device):
 * geofences with their PendingIntent by request id, the last location, the Data Layer's items by
 * URI, the messages sent and the runtime listeners. Every call answers a completed Task, as Play
 * services does on success. Only the members the app calls do work; any other member throws
 * UnsupportedOperationException. The device's and the watch's side: {@link #moveDevice} and
 * {@link #watchPutsDataItem}.
 */
public final class PlayServices {
    public static final String PHONE_NODE = "phone-node", WATCH_NODE = "watch-node";
    /** The paired watch: connected, nearby, and with the "wear" capability. */
    public static final Node WATCH = new Node() {
        @Override public String getId() { return WATCH_NODE; }
        @Override public String getDisplayName() { return "Watch"; }
        @Override public boolean isNearby() { return true; }
    };

    /** A message the app sent to a node. */
    public static final class Message {
        public final String nodeId, path;
        public final byte[] data;
        Message(String nodeId, String path, byte[] data) { this.nodeId = nodeId; this.path = path; this.data = data; }
        @Override public String toString() { return "to " + nodeId + " " + path + " (" + data.length + " bytes)"; }
    }

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        Fence(Geofence geofence, PendingIntent intent) { this.geofence = geofence; this.intent = intent; }
    }

    private static final class State {
        final Application app = RuntimeEnvironment.getApplication();
        final Map<String, Fence> fences = new LinkedHashMap<>();
        Location lastLocation;
        final Map<String, DataItem> dataItems = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        final Set<DataClient.OnDataChangedListener> dataListeners = new LinkedHashSet<>();
        final Set<MessageClient.OnMessageReceivedListener> messageListeners = new LinkedHashSet<>();
        final Set<CapabilityClient.OnCapabilityChangedListener> capabilityListeners = new LinkedHashSet<>();
        final Map<String, WearableListenerService> services = new HashMap<>();
    }

    private static State state;

    private static synchronized State state() {
        if (state == null || state.app != RuntimeEnvironment.getApplication()) state = new State();
        return state;
    }

    private PlayServices() {}

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not a member the app calls");
    }

    // ---- what tests and the start command read ----

    /** The geofences Play services holds, by request id. */
    public static synchronized Map<String, Geofence> geofences() {
        Map<String, Geofence> held = new LinkedHashMap<>();
        state().fences.forEach((id, fence) -> held.put(id, fence.geofence));
        return held;
    }

    /** The data item that the app put on the Data Layer at this path, or null. */
    public static synchronized DataItem dataItem(String path) {
        return state().dataItems.get("wear://" + PHONE_NODE + path);
    }

    public static synchronized List<Message> messages() {
        return new ArrayList<>(state().messages);
    }

    // ---- the device's and the watch's side ----

    /**
     * The device enters or leaves (transition) these fences: as Play services does, each
     * PendingIntent is fired once with the fences it was added for whose transition types include
     * this one, and the location where it happened (which is then the last location).
     */
    public static void moveDevice(int transition, String... requestIds) throws PendingIntent.CanceledException {
        Map<PendingIntent, List<SafeParcelable>> crossed = new LinkedHashMap<>();
        Location location = null;
        synchronized (PlayServices.class) {
            for (String id : requestIds) {
                Fence fence = state().fences.get(id);
                if (fence == null || (fence.geofence.getTransitionTypes() & transition) == 0) continue;
                location = new Location("fused");
                location.setLatitude(fence.geofence.getLatitude());
                location.setLongitude(fence.geofence.getLongitude());
                state().lastLocation = location;
                crossed.computeIfAbsent(fence.intent, k -> new ArrayList<>()).add((SafeParcelable) fence.geofence);
            }
        }
        for (Map.Entry<PendingIntent, List<SafeParcelable>> entry : crossed.entrySet()) {
            Intent event = new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location);
            SafeParcelableSerializer.serializeIterableToIntentExtra(entry.getValue(), event,
                    "com.google.android.location.intent.extra.geofence_list");
            entry.getKey().send(state().app, 0, event);
        }
    }

    /**
     * The watch puts a data item (as its app does: /timer, /count, task checks on /timer). Play
     * services hands the change to the listeners added at runtime and to each of the app's
     * listener services whose DATA_CHANGED filter matches the item's URI.
     */
    public static void watchPutsDataItem(String path, DataMap map) throws Exception {
        Item item = new Item(Uri.parse("wear://" + WATCH_NODE + path), map.toByteArray());
        List<DataClient.OnDataChangedListener> listeners;
        synchronized (PlayServices.class) {
            state().dataItems.put(item.getUri().toString(), item);
            listeners = new ArrayList<>(state().dataListeners);
        }
        DataEventBuffer events = ChangedDataItems.of(List.of(new Changed(item)));
        for (DataClient.OnDataChangedListener listener : listeners) listener.onDataChanged(events);
        Application app = state().app;
        Intent changed = new Intent(DataClient.ACTION_DATA_CHANGED, item.getUri()).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(changed, 0)) {
            service(info.serviceInfo.name).onDataChanged(events);
        }
    }

    /** A listener service is created once and kept, as Play services keeps it bound. */
    @SuppressWarnings("unchecked")
    private static synchronized WearableListenerService service(String name) throws ClassNotFoundException {
        Class<? extends WearableListenerService> type = (Class<? extends WearableListenerService>) Class.forName(name);
        return state().services.computeIfAbsent(name, n -> Robolectric.buildService(type).create().get());
    }

    // ---- location ----

    static final class Geofencing implements GeofencingClient {
        @Override public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            synchronized (PlayServices.class) {
                for (Geofence geofence : request.getGeofences()) state().fences.put(geofence.getRequestId(), new Fence(geofence, intent));
            }
            return Tasks.forResult(null);
        }

        @Override public Task<Void> removeGeofences(PendingIntent intent) {
            synchronized (PlayServices.class) {
                state().fences.values().removeIf(fence -> fence.intent.equals(intent));
            }
            return Tasks.forResult(null);
        }

        @Override public Task<Void> removeGeofences(List<String> requestIds) {
            synchronized (PlayServices.class) {
                state().fences.keySet().removeAll(requestIds);
            }
            return Tasks.forResult(null);
        }

        @Override public ApiKey<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> getApiKey() { throw unsupported(); }
    }

    /** The fused location provider: only getLastLocation() is called. */
    static FusedLocationProviderClient fusedLocation() {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getLastLocation") && args == null) {
                        synchronized (PlayServices.class) { return Tasks.forResult(state().lastLocation); }
                    }
                    if (method.getName().equals("toString") && args == null) return "FusedLocationProviderClient (stand-in)";
                    throw unsupported();
                });
    }

    // ---- the Wear Data Layer ----

    /** A data item as the Data Layer keeps it: its URI names the node that put it. */
    static final class Item implements DataItem {
        private final Uri uri;
        private byte[] data;
        Item(Uri uri, byte[] data) { this.uri = uri; this.data = data; }
        @Override public Uri getUri() { return uri; }
        @Override public byte[] getData() { return data; }
        @Override public DataItem setData(byte[] data) { this.data = data; return this; }
        @Override public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
        @Override public DataItem freeze() { return this; }
        @Override public boolean isDataValid() { return true; }
    }

    static final class Changed implements DataEvent {
        private final DataItem item;
        Changed(DataItem item) { this.item = item; }
        @Override public int getType() { return TYPE_CHANGED; }
        @Override public DataItem getDataItem() { return item; }
        @Override public DataEvent freeze() { return this; }
        @Override public boolean isDataValid() { return true; }
    }

    static final class Data extends DataClient {
        Data(Context context) { super(context, GoogleApi.Settings.DEFAULT_SETTINGS); }

        @Override public Task<DataItem> putDataItem(PutDataRequest request) {
            Item item = new Item(Uri.parse("wear://" + PHONE_NODE + request.getUri().getPath()), request.getData());
            synchronized (PlayServices.class) { state().dataItems.put(item.getUri().toString(), item); }
            return Tasks.forResult(item);
        }

        @Override public Task<Void> addListener(OnDataChangedListener listener) {
            synchronized (PlayServices.class) { state().dataListeners.add(listener); }
            return Tasks.forResult(null);
        }

        @Override public Task<Boolean> removeListener(OnDataChangedListener listener) {
            synchronized (PlayServices.class) { return Tasks.forResult(state().dataListeners.remove(listener)); }
        }

        @Override public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filter) { throw unsupported(); }
        @Override public Task<Integer> deleteDataItems(Uri uri) { throw unsupported(); }
        @Override public Task<Integer> deleteDataItems(Uri uri, int filter) { throw unsupported(); }
        @Override public Task<DataItem> getDataItem(Uri uri) { throw unsupported(); }
        @Override public Task<DataItemBuffer> getDataItems() { throw unsupported(); }
        @Override public Task<DataItemBuffer> getDataItems(Uri uri) { throw unsupported(); }
        @Override public Task<DataItemBuffer> getDataItems(Uri uri, int filter) { throw unsupported(); }
        @Override public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) { throw unsupported(); }
        @Override public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) { throw unsupported(); }
    }

    static final class Messages extends MessageClient {
        Messages(Context context) { super(context, GoogleApi.Settings.DEFAULT_SETTINGS); }

        @Override public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            synchronized (PlayServices.class) {
                state().messages.add(new Message(nodeId, path, data));
                return Tasks.forResult(state().messages.size()); // the request id
            }
        }

        @Override public Task<Void> addListener(OnMessageReceivedListener listener) {
            synchronized (PlayServices.class) { state().messageListeners.add(listener); }
            return Tasks.forResult(null);
        }

        @Override public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
            synchronized (PlayServices.class) { return Tasks.forResult(state().messageListeners.remove(listener)); }
        }

        @Override public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) { throw unsupported(); }
        @Override public Task<Void> addRpcService(RpcService service, String path) { throw unsupported(); }
        @Override public Task<Void> addRpcService(RpcService service, String path, String nodeId) { throw unsupported(); }
        @Override public Task<Boolean> removeRpcService(RpcService service) { throw unsupported(); }
        @Override public Task<byte[]> sendRequest(String nodeId, String path, byte[] data) { throw unsupported(); }
    }

    static final class Capabilities extends CapabilityClient {
        Capabilities(Context context) { super(context, GoogleApi.Settings.DEFAULT_SETTINGS); }

        @Override public Task<CapabilityInfo> getCapability(String name, int filter) {
            return Tasks.forResult(new CapabilityInfo() {
                @Override public String getName() { return name; }
                @Override public Set<Node> getNodes() { return Set.of(WATCH); }
            });
        }

        @Override public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filter) {
            synchronized (PlayServices.class) { state().capabilityListeners.add(listener); }
            return Tasks.forResult(null);
        }

        @Override public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
            synchronized (PlayServices.class) { return Tasks.forResult(state().capabilityListeners.remove(listener)); }
        }

        @Override public Task<Void> addListener(OnCapabilityChangedListener listener, String name) { throw unsupported(); }
        @Override public Task<Void> addLocalCapability(String name) { throw unsupported(); }
        @Override public Task<Map<String, CapabilityInfo>> getAllCapabilities(int filter) { throw unsupported(); }
        @Override public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String name) { throw unsupported(); }
        @Override public Task<Void> removeLocalCapability(String name) { throw unsupported(); }
    }

    static final class Nodes extends NodeClient {
        Nodes(Context context) { super(context, GoogleApi.Settings.DEFAULT_SETTINGS); }

        @Override public Task<List<Node>> getConnectedNodes() { return Tasks.forResult(List.of(WATCH)); }

        @Override public Task<String> getCompanionPackageForNode(String nodeId) { throw unsupported(); }
        @Override public Task<Node> getLocalNode() { throw unsupported(); }
        @Override public Task<String> getNodeId(String path) { throw unsupported(); }
    }
}
