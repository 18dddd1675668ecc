/*
 * Hosts the game on the Cocos activity and passes its lifecycle on to the helpers: on create it
 * initializes ToolsUtil and ImagePicker with itself and creates the notification channel, it hands
 * activity and permission results on, and on destroy it releases both helpers.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this super call, and it runs before the helpers are given this
        // activity.
        super.onCreate(savedInstanceState);
        ToolsUtil.init(this);
        ImagePicker.init(this);
        MyFirebaseMessagingService.createNotificationChannel(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both helpers get every result whatever its request code, ImagePicker first.
        ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
        ToolsUtil.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ImagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ToolsUtil.release();
        ImagePicker.release();
    }
}
