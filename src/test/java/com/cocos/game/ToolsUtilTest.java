/*
 * Exercises ToolsUtil, JsonBuilder and RootChecker against a Robolectric-hosted AppActivity and
 * checks what each call leaves behind. The evidence is the intent the shadow application saw
 * started, the permission request code, the dialog or toast, the files on disk, or the results the
 * game callback collected through Engine.await. A fresh activity is built before every test, and
 * the shadow application records its started intents and granted permissions. Calls made off the
 * main thread go through onWorker, so that work posted to the main looper has run before anything
 * is asserted.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ToolsUtilTest {
    private AppActivity activity;
    private ShadowApplication app;

    @Before
    public void start() {
        // setup() drives the activity through create, start and resume, so every test starts from
        // a visible activity.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        app = shadowOf(activity.getApplication());
    }

    /**
     * Runs the task on a separate thread and waits for it, then drains the paused main looper so a
     * toast or callback posted from that thread exists before the assertions read it.
     */
    private static void onWorker(Runnable runnable) throws Exception {
        Thread worker = new Thread(runnable);
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clipboardTextReachesTheGameFromAnyThread() throws Exception {
        // Mixed quotes, a backslash and a newline check how the text is escaped before it reaches
        // the game.
        ToolsUtil.write2Clipboard("it's \"q\" \\ \n x");
        ToolsUtil.readFromClipboard();
        onWorker(() -> {
            ToolsUtil.write2Clipboard("from a worker");
            ToolsUtil.readFromClipboard();
        });
        // The expected first result shows the escaping: the single quote gains a backslash, the
        // backslash is doubled, the newline becomes backslash-n, and double quotes pass unchanged.
        assertEquals(Arrays.asList("it\\'s \"q\" \\\\ \\n x", "from a worker"), Engine.await("onClipboardRead", "worker"));
    }

    @Test
    public void orientationIsRequestedFromTheActivity() {
        ToolsUtil.changeOrientation("Landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ToolsUtil.changeOrientation("sideways");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ToolsUtil.changeOrientationH(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void permissionsAreRequestedQueriedAndSettingsOpened() {
        String[] names = {"POST_NOTIFICATIONS", "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"};
        for (int i = 0; i < names.length; i++) {
            ToolsUtil.requestPermission(names[i]);
            // Request codes follow the order of the names, so the three names give 105, 106 and
            // 107.
            assertEquals(105 + i, shadowOf(activity).getLastRequestedPermission().requestCode);
        }
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The query answers 1 once granted, 0 when neither granted nor due a rationale, and 2 once
        // a rationale should be shown; CAMERA is also expected to give 2.
        assertEquals(1, ToolsUtil.queryPermissions("WRITE_EXTERNAL_STORAGE"));
        assertEquals(0, ToolsUtil.queryPermissions("POST_NOTIFICATIONS"));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals(2, ToolsUtil.queryPermissions("POST_NOTIFICATIONS"));
        assertEquals(2, ToolsUtil.queryPermissions("CAMERA"));

        // The settings intent must name the app's own package so the screen opens on its
        // notification page.
        ToolsUtil.openNotificationSettings();
        Intent settings = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.cocos.game", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void dialogAndToastAreShown() throws Exception {
        ToolsUtil.showTextDialog("Saved");
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A toast raised on a worker thread is still expected to be shown.
        onWorker(() -> ToolsUtil.showNativeToast("From a worker", false));
        assertEquals("From a worker", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsonIsBuiltFromPairsOrPuts() {
        assertEquals("{\"a\":1,\"b\":\"x\"}", ToolsUtil.formatToJsonString("a", 1, "b", "x"));
        // A NaN value is left out, so a single NaN pair gives an empty object, and an odd argument
        // count throws.
        assertEquals("{}", ToolsUtil.formatToJsonString("a", Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> ToolsUtil.formatToJsonString("a"));
        // The builder skips the NaN entry and keeps the pairs on either side of it in the order
        // they were put.
        assertEquals("{\"k\":\"v\",\"n\":2}", new JsonBuilder().put("k", "v").put("bad", Double.NaN).put("n", 2).build());
    }

    @Test
    public void deviceFacts() {
        // Country comes from the default locale, so Canadian French gives CA.
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("CA", ToolsUtil.getCountry());
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals("Asia/Tokyo", ToolsUtil.getTimeZone());
        // The zone is restored so later tests in the same run see the original default.
        TimeZone.setDefault(zone);

        // The ABI list decides both checks: v7a with only plain armeabi counts as only-v7a, while
        // a 64-bit entry alongside it makes it v7a but not only-v7a.
        ShadowBuild.setSupportedAbis(new String[]{"armeabi-v7a", "armeabi"});
        assertTrue(ToolsUtil.isArmV7a() && ToolsUtil.isOnlyArmV7a());
        ShadowBuild.setSupportedAbis(new String[]{"armeabi-v7a", "arm64-v8a"});
        assertTrue(ToolsUtil.isArmV7a() && !ToolsUtil.isOnlyArmV7a());
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        assertFalse(ToolsUtil.isArmV7a() || ToolsUtil.isOnlyArmV7a());

        // Worked masks: nine characters keep one at the front and two at the end, seven keep only
        // the last, five keep two at each end, four keep one at each end, two stay as they are,
        // and null gives an empty string.
        String[][] masks = {{"abcdefghi", "a******hi"}, {"abcdefg", "******g"}, {"abcde", "ab*de"}, {"abcd", "a**d"}, {"ab", "ab"}, {null, ""}};
        for (String[] mask : masks) {
            assertEquals(mask[1], ToolsUtil.maskString(mask[0]));
        }
    }

    @Test
    public void smsComposerOpensWithNumberAndBody() throws Exception {
        // The number is trimmed before it goes into the smsto URI, and the text travels as the
        // sms_body extra.
        ToolsUtil.openSms(" 123 ", "hi");
        Intent sms = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:123", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        ToolsUtil.openSmsWithCallback("123", "hi", "onSms");
        assertEquals(List.of("{\"success\":1,\"error\":\"\"}"), Engine.await("onSms", ""));
        // From here, starting an activity that nothing resolves throws, so the next callback
        // reports success 0 and a toast tells the player no messaging app was found.
        app.checkActivities(true);
        ToolsUtil.openSmsWithCallback("123", "hi", "onSms");
        // Two results are expected by this point.
        assertTrue(Engine.await("onSms", "\"success\":0").size() == 2);
        assertEquals("No SMS app found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeAndTelegramPagesOpenWhenSomethingHandlesThem() throws Exception {
        ToolsUtil.openMarket("com.example.game");
        assertEquals("market://details?id=com.example.game", app.getNextStartedActivity().getDataString());
        // Once unresolvable intents throw, the market scheme has no handler, so the call falls
        // back to the https store page; an empty package name uses the app's own.
        app.checkActivities(true);
        Apps.add("com.example.browser", Intent.ACTION_VIEW, "https", null);
        ToolsUtil.openMarket("");
        assertEquals("https://play.google.com/store/apps/details?id=com.cocos.game", app.getNextStartedActivity().getDataString());

        ToolsUtil.openChatToTelegram("gamebot");
        // Nothing handles the tg scheme yet, so no intent is started and nothing throws.
        assertNull(app.getNextStartedActivity());
        Apps.add("org.telegram.messenger", Intent.ACTION_VIEW, "tg", null);
        ToolsUtil.openChatToTelegram("gamebot");
        assertEquals("tg://resolve?domain=gamebot", app.getNextStartedActivity().getDataString());
    }

    @Test
    public void installedAppsAreFound() throws Exception {
        assertEquals(0, ToolsUtil.isAppInstalled("com.whatsapp"));
        assertEquals(0, ToolsUtil.isAppInstalled1("com.whatsapp"));
        Apps.add("com.whatsapp", Intent.ACTION_SEND, null, null);
        assertEquals(1, ToolsUtil.isAppInstalled("com.whatsapp"));
        assertEquals(1, ToolsUtil.isAppInstalled1("com.whatsapp"));
    }

    @Test
    public void apkIsHandedToTheInstaller() throws Exception {
        // Acquiring and closing a client for the provider authority sets that provider up, so
        // installAPK can turn the file path into a content URI.
        activity.getContentResolver().acquireContentProviderClient("com.cocos.game.provider").close();
        File apk = new File(activity.getFilesDir(), "update.apk");
        new FileOutputStream(apk).close();
        // A path with no file behind it starts nothing.
        ToolsUtil.installAPK(new File(activity.getFilesDir(), "missing.apk").getPath());
        assertNull(app.getNextStartedActivity());
        ToolsUtil.installAPK(apk.getPath());
        Intent install = app.getNextStartedActivity();
        // A file in the files directory maps to the files path of the provider, and the read-grant
        // flag lets the installer open that URI.
        assertEquals("content://com.cocos.game.provider/files/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void domainsResolveOrGiveEmpty() {
        assertTrue(Arrays.asList("127.0.0.1", "0:0:0:0:0:0:0:1").contains(ToolsUtil.resolveDomain("localhost")));
        assertEquals("", ToolsUtil.resolveDomain("no-such-host.invalid"));
    }

    /**
     * Each entry's content is its own name, so an extracted file can be checked against the name
     * it was stored under.
     */
    private File zip(String... names) throws Exception {
        File zip = File.createTempFile("pack", ".zip", activity.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    @Test
    public void unzipExtractsAndRefusesEntriesOutsideTheTarget() throws Exception {
        File target = new File(activity.getCacheDir(), "out");
        File good = zip("a/b.txt", "c.txt");
        assertTrue(ToolsUtil.unzipFile(good.getPath(), target.getPath()));
        assertEquals("a/b.txt", new String(Files.readAllBytes(new File(target, "a/b.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(target, "c.txt").exists());
        // A successful extraction deletes the source archive.
        assertFalse(good.exists());

        // An entry named with a leading ../ would land outside the target, so the whole unzip
        // fails, nothing is written beside the target, and the archive is kept.
        File evil = zip("../evil.txt");
        assertFalse(ToolsUtil.unzipFile(evil.getPath(), target.getPath()));
        assertFalse(new File(activity.getCacheDir(), "evil.txt").exists());
        assertTrue(evil.exists());

        // Backslashes count as separators and the parent folders are created, but the file itself
        // is not.
        File real = ToolsUtil.getRealFileName(target.getPath(), "x\\y/z.txt");
        assertEquals(new File(target, "x/y/z.txt"), real);
        assertTrue(real.getParentFile().isDirectory() && !real.exists());
    }

    @Test
    public void rootSignalsAddUp() {
        ShadowBuild.setTags("test-keys");
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(activity.getPackageManager()).installPackage(magisk);
        RootChecker.Result result = RootChecker.check(activity.getPackageManager());
        // Test-keys build tags plus one installed package from the list push the score to at least
        // 4 and mark the device rooted; each signal adds its own reason.
        assertTrue(result.rooted && result.score >= 4);
        assertTrue(result.reasons.containsAll(List.of("build_tags:test-keys", "pkg:com.topjohnwu.magisk")));
        // With a null package manager the package check is skipped, not failed.
        assertFalse(RootChecker.check(null).reasons.contains("pkg:com.topjohnwu.magisk"));
    }

    @Test
    public void aCommandStillRunningAfterItsWaitIsStopped() throws Exception {
        // The private method is reached by reflection so its timeout can be tested directly.
        Method run = RootChecker.class.getDeclaredMethod("runCommandForFirstLine", String[].class);
        run.setAccessible(true);
        long begin = System.nanoTime();
        // A ten-second sleep must return an empty string within five seconds, so the wait stops
        // the process rather than waiting for it.
        assertEquals("", run.invoke(null, (Object) new String[] {"sleep", "10"}));
        assertTrue(System.nanoTime() - begin < 5_000_000_000L);
        // echo prints " hi " and the first line is trimmed to "hi".
        assertEquals("hi", run.invoke(null, (Object) new String[] {"echo", " hi "}));
    }
}
