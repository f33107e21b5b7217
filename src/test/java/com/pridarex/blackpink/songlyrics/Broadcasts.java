/*
 * Collects local broadcasts for tests. The constructor registers the instance with
 * LocalBroadcastManager for the given actions, and onReceive appends each intent in arrival order.
 * last and extras then search that list by action, and worker reaches an IntentService's worker
 * looper so a test can pause it and hold requests.
 */
package com.pridarex.blackpink.songlyrics;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions. */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent's categories must all be listed in the filter, so intents carrying
        // CATEGORY_DEFAULT match only with this line; intents with no categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Scans from the newest intent backwards, so a repeated action gives its latest broadcast;
     * gives null when none arrived.
     */
    Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) return received.get(i);
        }
        return null;
    }

    List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            // An intent without the extra adds null, so the list has one entry per matching
            // broadcast.
            if (intent.getAction().equals(action)) values.add(intent.getStringExtra(extra));
        }
        return values;
    }

    /** The worker thread's looper of a running IntentService, to hold requests back with pause(). */
    static ShadowLooper worker(IntentService service) {
        // IntentService sets this field in onCreate, so the service must already be created.
        return shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
    }
}
