package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    @Test
    public void shippedSettingsLeaveBothSdksOff() {
        assertEquals("1", DeviceInfo.af_result);
        assertEquals("0", DeviceInfo.af_success);
        assertEquals("1", DeviceInfo.adj_result);
        assertEquals("0", DeviceInfo.adj_success);
    }

    @Test
    public void keysInTheSettingsFileStartBothSdks() throws Exception {
        // The test classes come first on the class path, so this file stands in for the shipped one.
        File settings = new File(new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile(), "config.properties");
        Files.write(settings.toPath(), "af_key=afkey123\nopen_af=true\nadjust_token=abcdefghijkl\nopen_adjust=true\n".getBytes(StandardCharsets.UTF_8));
        try {
            DeviceInfo.adj_result = "0";
            MyApplication app = new MyApplication();
            shadowOf(app).callAttach(RuntimeEnvironment.getApplication().getBaseContext());
            app.onCreate();
            assertFalse(DeviceInfo.appsflyer_id.isEmpty());
            // Adjust reports through its listener only once it has an id from its server.
            assertEquals("0", DeviceInfo.adj_result);
        } finally {
            Files.delete(settings.toPath());
        }
    }
}
