/*
 * Registers a handler activity with the Robolectric package manager, so that intent queries and
 * starts in the code under test find an app.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Installs apps that handle an intent, as the package manager sees them. */
final class Apps {
    private Apps() {
    }

    static void add(String pkg, String action, String scheme, String mimeType) throws Exception {
        // The class name carries the action's hash, so one package can hold one handler per
        // action, as the Telegram test adds two.
        ComponentName handler = new ComponentName(pkg, pkg + ".Handler" + action.hashCode());
        IntentFilter filter = new IntentFilter(action);
        // ACTION_MAIN filters get the launcher category so launch lookups find the package; the
        // rest get DEFAULT, which implicit intents need in order to match.
        filter.addCategory(Intent.ACTION_MAIN.equals(action) ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(handler);
        pm.addIntentFilterForActivity(handler, filter);
    }
}
