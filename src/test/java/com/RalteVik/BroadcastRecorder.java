package com.RalteVik;

import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Records local broadcasts of the given actions; await runs the main looper until they come. */
final class BroadcastRecorder extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    BroadcastRecorder(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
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
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            List<Intent> found = all(action);
            if (found.size() >= count) {
                return found.get(count - 1);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("No broadcast " + action + " (#" + count + "); got " + received);
        return null;
    }
}
