// Stand-in for Google Play services (the device's system app): see PlayServices.
package gms;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

/**
 * Data events as the Wear Data Layer hands them to its listeners. Play services backs a buffer with
 * a DataHolder, which Robolectric cannot load; this one is made without its constructor and
 * iterates over the given events.
 */
final class ChangedDataItems extends DataEventBuffer {
    private List<DataEvent> events;

    private ChangedDataItems() {
        super(null);
    }

    static ChangedDataItems of(List<DataEvent> events) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        ChangedDataItems buffer = (ChangedDataItems) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, ChangedDataItems.class);
        buffer.events = events;
        return buffer;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
