/*
 * Drives one AppActivity through its whole life under Robolectric and checks that it sets things
 * up, forwards results to ToolsUtil and ImagePicker, and lets go of itself on destroy. The order
 * matters: results are delivered while the activity lives, and the last checks run only after
 * destroy.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startsWithTheApplicationHandsItselfOnAndLetsGo() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The channel exists only because onCreate created it.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("channel_high").getImportance());

        // A chooser result reaches ToolsUtil.
        ToolsUtil.shareSysText("hi", "Share");
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // A cancelled chooser result must come back to the game as a share event with stage
        // cancel.
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        List<String> share = Engine.await("onShareResult", "cancel");
        assertTrue(share.get(share.size() - 1).contains("\"stage\":\"cancel\""));

        // A granted 102 result reaches ImagePicker, which starts the picker.
        activity.onRequestPermissionsResult(102, new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(ImagePicker.PHOTORESOULT, picker.requestCode);

        // After destroy the helpers are released, so openPhoto starts nothing and the test expects
        // 2 from the permission query instead of an answer from the dead activity.
        controller.pause().stop().destroy();
        ImagePicker.openPhoto(100, 100, 75, false);
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(2, ToolsUtil.queryPermissions("POST_NOTIFICATIONS"));
    }
}
