/*
 * Collects every local broadcast that matches the given actions into a list, in arrival order, so
 * a test can look back at what was sent or wait until enough of one action has come. Waiting goes
 * through the shared ServiceRunner's runUntil with a condition over that list, so services keep
 * running while the test waits. The constructor registers the receiver and unregister must undo
 * it.
 */
package com.RalteVik;

import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records local broadcasts of the given actions; await runs the main looper until they come. */
final class BroadcastRecorder extends BroadcastReceiver {
    /**
     * Kept in arrival order; all filters it by action and await indexes into that filtered order.
     */
    final List<Intent> received = new ArrayList<>();
    private final Context context;
    private final ServiceRunner services;

    /** services delivers the starts the app makes while waiting. */
    BroadcastRecorder(Context context, ServiceRunner services, String... actions) {
        this.context = context;
        this.services = services;
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adds the default category so broadcasts that carry it still match, since a filter must
        // hold every category an intent names.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    Intent await(String action) {
        return await(action, 1);
    }

    /** Returns the count-th broadcast of the action. */
    Intent await(String action, int count) {
        try {
            // count is 1-based: await(a, 2) waits until two broadcasts of a are recorded and
            // returns the second one, at index 1.
            services.runUntil(() -> all(action).size() >= count);
        } catch (AssertionError e) {
            // A failing runUntil becomes a message that lists everything received, which shows
            // what came instead of the awaited action.
            fail("No broadcast " + action + " (#" + count + "); got " + received);
        }
        return all(action).get(count - 1);
    }

    void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
