/*
 * Test helper that registers one local receiver for the given actions and keeps every matching
 * intent in arrival order. Each read first idles the main looper, so broadcasts still queued there
 * are recorded before the test looks at them.
 */
package com.garbevia.down;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Records the local broadcasts of the given actions, in order. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent without categories matches any filter. Adding DEFAULT also admits intents that
        // carry it, such as the simulated DOWNLOADED broadcast in the service test.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received so far, after the main looper has delivered what is queued. */
    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            result.add(intent.getAction());
        }
        return result;
    }

    /**
     * Returns the newest intent with that action, or null if none arrived; actions() is called
     * only so that queued broadcasts are delivered first.
     */
    Intent last(String action) {
        actions();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }
}
