/*
 * Static helpers that let the game's script layer reach Android features: clipboard, sharing to
 * WhatsApp, Telegram or the system chooser, SMS, screen orientation, runtime permissions, settings
 * and store pages, APK install, device info and zip extraction. Most methods depend on the
 * activity stored by init, and release clears it again; some methods check for null and return
 * early, while others dereference it directly. Results go back to script as events through
 * callJsFunction, which runs cc.director.emit on the game thread with a payload escaped by
 * escapeForSingleQuoteJs. The system share flow keeps its target count in a static field so that
 * onActivityResult can report the outcome later.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cocos.game.walle.ChannelReader;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class ToolsUtil {

    private static final String TAG = "ToolsUtil";
    /**
     * Name of the script event that receives every JSON share result built by emitShareCallback.
     */
    private static final String SHARE_CALLBACK_FUNC = "onShareResult";
    /**
     * Request code passed to startActivityForResult by shareSysText; onActivityResult ignores
     * results carrying any other code.
     */
    private static final int REQ_SYS_SHARE_TEXT = 49233;

    /**
     * Shared by almost every method. It is null until init runs and again after release; methods
     * without a null check throw NullPointerException in that window.
     */
    private static AppActivity _activity = null;
    /**
     * Written by shareSysText just before the chooser opens, and read back by onActivityResult, so
     * the cancel and picked events can repeat the count that the shown event sent.
     */
    private static int sLastSysShareTargets = 0;

    // 初始化方法，传入Activity实例
    public static void init(AppActivity activity) {
        _activity = activity;
    }

    /**
     * Overload for flows without a stage; it forwards an empty stage string.
     */
    private static void emitShareCallback(String shareType, int opened, int targets, String pkg, int installed, String error) {
        emitShareCallback(shareType, "", opened, targets, pkg, installed, error);
    }

    /**
     * Builds a flat JSON object (type, stage, opened, targets, package, installed, error), turning
     * null strings into "" so every key is present. The opened and installed fields are 0/1 ints.
     * Any exception is swallowed, so a reporting failure never breaks the share flow that called
     * this.
     */
    private static void emitShareCallback(String shareType, String stage, int opened, int targets, String pkg, int installed, String error) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", shareType != null ? shareType : "");
            data.put("stage", stage != null ? stage : "");
            data.put("opened", opened);
            data.put("targets", targets);
            data.put("package", pkg != null ? pkg : "");
            data.put("installed", installed);
            data.put("error", error != null ? error : "");
            callJsFunction(SHARE_CALLBACK_FUNC, escapeForSingleQuoteJs(data.toString()));
        } catch (Exception ignored) {
        }
    }

    /**
     * Makes JSON text safe to embed inside a single-quoted JS literal. Backslashes are doubled
     * first so the backslashes added by later steps are not doubled again. For example, it's
     * becomes it\'s, and a newline becomes the two characters \n. A null input yields "".
     */
    private static String escapeForSingleQuoteJs(String jsonText) {
        if (jsonText == null) {
            return "";
        }
        return jsonText
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    /**
     * Evaluates cc.director.emit('eventName', 'data') on the game thread. The data string is
     * inserted unchanged, so callers must escape it first with escapeForSingleQuoteJs. eventName
     * is not escaped at all.
     */
    public static void callJsFunction(final String eventName, final String data) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                String formatStr = "cc.director.emit('" + eventName + "', '" + data + "')";
                CocosJavascriptJavaBridge.evalString(formatStr);
            }	
        });
    }
    
    /**
     * Reads two bytes starting at offset as a little-endian signed short. For example, bytes 0x34,
     * 0x12 give 0x1234 = 4660. offset + 1 must lie inside the array.
     */
    private static short bytes2Short(byte[] b, int offset) {
        // 小端顺序
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(b[offset]);
        buf.put(b[offset + 1]);
        return buf.getShort(0);
    }

    /**
     * Maps a relative path onto baseDir and creates the intermediate directories. Backslashes are
     * normalised first. For example, base "/d" and "a\b\c.txt" become segments [a, b, c.txt],
     * "/d/a/b" is created, and "/d/a/b/c.txt" is returned. A single-segment name is placed
     * directly under baseDir and no directory is created.
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        absFileName = absFileName.replace("\\", "/");
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);
        String substr = null;
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1;i++) {
                substr = dirs[i];
                ret = new File(ret, substr);
            }
            if (!ret.exists())
                ret.mkdirs();
            substr = dirs[dirs.length-1];
            ret = new File(ret, substr);
        } else
            ret = new File(ret, absFileName);

        return ret;
    }

    /**
     * Sets the text as the primary clip with the label "label". The clipboard call always runs on
     * the main thread: directly when already there, otherwise posted to the main looper and done
     * asynchronously. init must have run first.
     */
    public static void write2Clipboard(final String text) {

        //write the string write in Clipboard
        final Context context = _activity.getApplicationContext();

        if (Looper.myLooper() == Looper.getMainLooper()) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("label", text);
            clipboard.setPrimaryClip(clipData);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run(){
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("label", text);
                    clipboard.setPrimaryClip(clipData);
                }
            });
        }
    }

    /**
     * Gives no return value. The text reaches script later through the onClipboardRead event, as
     * an empty string when there is no clip or no item. coerceToText turns non-text items, such as
     * URIs, into text.
     */
    public static void readFromClipboard() {
        //read the string from Clipboard, onClipboardRead hands it to the game
        final Context context = _activity.getApplicationContext();

        if (Looper.myLooper() == Looper.getMainLooper()) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            String resultString = "";
            if (clipboard.hasPrimaryClip()) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    resultString = clip.getItemAt(0).coerceToText(context).toString();
                }
            }
            onClipboardRead(resultString);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run(){
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    String resultString = "";
                    if (clipboard.hasPrimaryClip()) {
                        ClipData clip = clipboard.getPrimaryClip();
                        if (clip != null && clip.getItemCount() > 0) {
                            resultString = clip.getItemAt(0).coerceToText(context).toString();
                        }
                    }
                    onClipboardRead(resultString);
                }
            });
        }
    }

    /**
     * Logs the text and emits it as the onClipboardRead event after escaping it for the JS
     * literal.
     */
    private static void onClipboardRead(String clipboardString) {
        Log.d("Clipboard", "Clipboard text: " + clipboardString);
        callJsFunction("onClipboardRead", escapeForSingleQuoteJs(clipboardString));
    }


    /**
     * Opens the api.whatsapp.com send URL restricted to the WhatsApp package, so no browser can
     * handle it. The installed flag from isAppInstalled is passed into every callback but does not
     * decide the path; only resolveActivity does. On success, opened=1 and targets=1 are reported.
     */
    public static void shareMessageToWhatsapp(final String message) {
        if (_activity == null) {
            Log.w("Whatsapp", "shareMessageToWhatsapp failed: activity is null");
            emitShareCallback("wa", 0, 0, "com.whatsapp", 0, "Activity is null");
            return;
        }

        String safeMessage = (message != null) ? message : "";
        Log.d("Whatsapp", "try share message: " + safeMessage);

        PackageManager pm = _activity.getPackageManager();
        int installed = isAppInstalled("com.whatsapp");

        String encodedMessage;
        try {
            // URLEncoder uses form encoding, so spaces become "+" in the query text.
            encodedMessage = URLEncoder.encode(safeMessage, "UTF-8");
        } catch (Exception e) {
            Log.w("Whatsapp", "URLEncoder failed, fallback raw message: " + e);
            encodedMessage = safeMessage;
        }

        Intent waIntent = new Intent(Intent.ACTION_VIEW);
        waIntent.setPackage("com.whatsapp");
        waIntent.setData(Uri.parse("https://api.whatsapp.com/send?text=" + encodedMessage));

        try {
            if (waIntent.resolveActivity(pm) != null) {
                _activity.startActivity(waIntent);
                emitShareCallback("wa", 1, 1, "com.whatsapp", installed, "");
                return;
            }
        } catch (Exception e) {
            Log.w("Whatsapp", "startActivity failed: " + e);
            emitShareCallback("wa", 0, 1, "com.whatsapp", installed, String.valueOf(e));
        }

        // Reached whenever no activity resolves the intent or startActivity threw. It reports
        // opened=0 and shows a long toast.
        emitShareCallback("wa", 0, 0, "com.whatsapp", installed, "WhatsApp not installed");
        showNativeToast("It seems that WhatsApp application is not installed on your phone.", true);
    }

    public static void shareMessageToTelegram(final String message) {
        shareMessageToTelegramDirect(message);
    }

    public static void shareMessageToTelegramDirect(final String message) {
        if (_activity == null) {
            Log.w("Telegram", "shareMessageToTelegram failed: activity is null");
            emitShareCallback("tg", 0, 0, "", 0, "Activity is null");
            return;
        }

        final String safeMessage = (message != null) ? message : "";
        Log.d("Telegram", "try share message: " + safeMessage);

        // 按顺序尝试的 Telegram 包名
        final String[] candidatePkgs = new String[] {
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.telegram.messenger.beta"
        };

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = _activity.getPackageManager();
                // Only the first installedCount slots are filled; the rest stay null and the loops
                // never read them.
                String[] installedPkgs = new String[candidatePkgs.length];
                int installedCount = 0;

                for (String pkg : candidatePkgs) {
                    if (isAppInstalled(pkg) == 1) {
                        installedPkgs[installedCount] = pkg;
                        installedCount += 1;
                    }
                }

                // Nothing installed: reports stage "error" with installed=0, naming the main
                // package, and shows a toast.
                if (installedCount <= 0) {
                    String notInstalledMsg = "It seems that Telegram application is not installed on your phone.";
                    emitShareCallback("tg", "error", 0, 0, "org.telegram.messenger", 0, "Telegram not installed");
                    showNativeToast(notInstalledMsg, true);
                    return;
                }

                // 1) 优先深链接：仅分享文本
                for (int i = 0; i < installedCount; i++) {
                    String pkg = installedPkgs[i];
                    Log.d("Telegram", "try deeplink tg://  for " + pkg);
                    try {
                        // Uri.encode turns spaces into %20, unlike the URLEncoder call below,
                        // which produces "+".
                        Uri uri = Uri.parse("tg://msg_url?text=" + Uri.encode(safeMessage));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setPackage(pkg);
                        if (intent.resolveActivity(pm) != null) {
                            _activity.startActivity(intent);
                            emitShareCallback("tg", "deeplink", 1, 1, pkg, 1, "");
                            return;
                        }
                    } catch (Exception e) {
                        Log.w("Telegram", "deeplink tg:// failed for " + pkg + ": " + e);
                    }

                    Log.d("Telegram", "try t.me/share for " + pkg);
                    try {
                        String tmeUrl = "https://t.me/share/url?url=&text=" + URLEncoder.encode(safeMessage, "UTF-8");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tmeUrl));
                        intent.setPackage(pkg);
                        if (intent.resolveActivity(pm) != null) {
                            _activity.startActivity(intent);
                            emitShareCallback("tg", "tme_share", 1, 1, pkg, 1, "");
                            return;
                        }
                    } catch (Exception e) {
                        Log.w("Telegram", "t.me/share failed for " + pkg + ": " + e);
                    }

                    Log.d("Telegram", "try ACTION_SEND for " + pkg);
                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, safeMessage);
                        shareIntent.setPackage(pkg);
                        if (shareIntent.resolveActivity(pm) != null) {
                            _activity.startActivity(shareIntent);
                            emitShareCallback("tg", "share", 1, 1, pkg, 1, "");
                            return;
                        }
                    } catch (Exception e) {
                        Log.w("Telegram", "ACTION_SEND failed for " + pkg + ": " + e);
                        // Only an exception from ACTION_SEND emits an error event, and the loop
                        // then moves on to the next package. Failures of the first two intents are
                        // only logged.
                        emitShareCallback("tg", "error", 0, 1, pkg, 1, String.valueOf(e));
                    }
                }

                // 2) 兜底：已安装但无法直接分享文本时：打开应用并要求先登录
                Log.d("Telegram", "try launch Telegram");
                // Opens the first installed package that has a launcher intent. The event reports
                // opened=1 together with a message asking the user to log in, so script can tell
                // this result apart from a real share.
                for (int i = 0; i < installedCount; i++) {
                    String pkg = installedPkgs[i];
                    try {
                        Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
                        if (launchIntent != null) {
                            _activity.startActivity(launchIntent);
                            String msg = "Please login Telegram then retry share";
                            emitShareCallback("tg", "open_app", 1, 1, pkg, 1, msg);
                            showNativeToast("Telegram 可能未登录/不支持直接分享，请登录后再重试", true);
                            return;
                        }
                    } catch (Exception e) {
                        Log.w("Telegram", "launch Telegram failed for " + pkg + ": " + e);
                    }
                }

                // Reached when no package could be launched. installed=1 is reported because at
                // least one candidate was found.
                String cannotOpenMsg = "Telegram installed but cannot be opened";
                emitShareCallback("tg", "error", 0, 0, "org.telegram.messenger", 1, cannotOpenMsg);
                showNativeToast(cannotOpenMsg, true);
            }
        });
    }

    /**
     * Matches the lower-cased name against the ActivityInfo orientation constants. For example,
     * "Sensor_Landscape" selects SCREEN_ORIENTATION_SENSOR_LANDSCAPE. Unknown names are only
     * logged, and a null name throws NullPointerException.
     */
    public static void changeOrientation(String orientation) {
        if (_activity == null) {
            Log.e("changeOrientation", "Activity reference is null");
            return;
        }

        switch (orientation.toLowerCase()) {
            case "unspecified":
                Log.d("changeOrientation", "SCREEN_ORIENTATION_UNSPECIFIED");
                _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case "landscape":
                Log.d("changeOrientation", "SCREEN_ORIENTATION_LANDSCAPE");
                _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "portrait":
                Log.d("changeOrientation", "SCREEN_ORIENTATION_PORTRAIT");
                _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "sensor":
                Log.d("changeOrientation", "SCREEN_ORIENTATION_SENSOR");
                _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case "sensor_landscape":
                Log.d("changeOrientation", "SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
                _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case "sensor_portrait":
                Log.d("changeOrientation", "SCREEN_ORIENTATION_SENSOR_PORTRAIT");
                _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case "reverse_landscape":
                Log.d("changeOrientation", "SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
                _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case "reverse_portrait":
                Log.d("changeOrientation", "SCREEN_ORIENTATION_REVERSE_PORTRAIT");
                _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            default:
                Log.e("changeOrientation", "Invalid orientation type: " + orientation);
                break;
        }
    }

    /**
     * Switches between sensor portrait and sensor landscape, so the device can still flip within
     * the chosen axis. There is no null check on the activity.
     */
    public static void changeOrientationH(boolean isPortrait) {
        if (isPortrait) {
            Log.d("changeOrientationH", "SCREEN_ORIENTATION_SENSOR_PORTRAIT");
            _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Asks only when needed. Write storage is requested on API 23+ when not granted, notifications
     * on API 33+ when not granted, and read storage is requested unconditionally. The user's
     * answer comes back through the activity's permission-result callback with the matching
     * RequestCodes value, not through this method.
     */
    public static void requestPermission(String permissionName) {
        if (_activity == null) {
            Log.e("requestPermission", "Activity reference is null");
            return;
        }

        Context ctx = _activity.getApplicationContext();

        switch (permissionName) {
            case "WRITE_EXTERNAL_STORAGE":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("ToolsUtil", "No storage permission, try request permission");
                        _activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, RequestCodes.REQUEST_CODE_STORAGE_WRITE);
                    }
                }
                break;

            case "POST_NOTIFICATIONS":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        _activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, RequestCodes.REQUEST_CODE_POST_NOTIFICATIONS);
                    }
                }
                break;

            case "READ_EXTERNAL_STORAGE":
                _activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, RequestCodes.REQUEST_CODE_STORAGE_READ);
                break;

            default:
                Log.e("requestPermission", "Unsupported permission: " + permissionName);
                break;
        }
    }

    /**
     * Returns 1 when the permission is granted or not required on this API level. It returns 0
     * when it is denied and no rationale is shown, and 2 when a rationale should be shown, the
     * name is unsupported, or there is no activity. On Android,
     * shouldShowRequestPermissionRationale is false both before the first request and after a
     * permanent refusal, so 0 covers both cases.
     */
    public static int queryPermissions(String permissionName) {
        if (_activity == null) {
            Log.e("queryPermissions", "Activity reference is null");
            return 2;
        }
        Context ctx = _activity.getApplicationContext();
        String permission = null;
        switch (permissionName) {
            case "WRITE_EXTERNAL_STORAGE":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Log.d("queryPermissions", "WRITE_EXTERNAL_STORAGE permission not required for SDK < 23");
                    return 1;
                }
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;

            case "POST_NOTIFICATIONS":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    return 1;
                }
                permission = Manifest.permission.POST_NOTIFICATIONS;
                break;

            case "READ_EXTERNAL_STORAGE":
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;

            default:
                Log.e("queryPermissions", "Unsupported permission: " + permissionName);
                break;
        }

        if (permission == null) {
            Log.e("queryPermissions", "Permission name is null for: " + permissionName);
            return 2;
        }

        int hasPermission = ctx.checkSelfPermission(permission);
        Log.d("queryPermissions", "POST_NOTIFICATIONS permission: " + hasPermission);

        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            return 1; // granted
        } else {
            if (_activity.shouldShowRequestPermissionRationale(permission)) {
                return 2; // forbidden
            } else {
                return 0; // denied
            }
        }
    }

    /**
     * Opens the app's own notification settings on API 33+, otherwise the app details page.
     * NEW_TASK is required because the activity is started from the application context rather
     * than the activity itself.
     */
    public static void openNotificationSettings() {
        if (_activity == null) {
            Log.e("queryPermissions", "Activity reference is null");
            return;
        }

        Context ctx = _activity.getApplicationContext();
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Shows a modal dialog on the UI thread with one confirm button that cancels it.
     */
    public static void showTextDialog(final String message) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Takes alternating keys and values. For example, ("a", 1, "b", "x") gives {"a":1,"b":"x"}.
     * Keys go through String.valueOf, and a repeated key keeps its last value. An odd count or a
     * null array throws IllegalArgumentException. A JSONException, such as one caused by a NaN
     * double, yields "{}".
     */
    public static String formatToJsonString(Object... params) {
        if (params == null || params.length % 2 != 0) {
            throw new IllegalArgumentException("Parameters must be in key-value pairs.");
        }
        JSONObject jsonObject = new JSONObject();

        try {
            for (int i = 0; i < params.length; i += 2) {
                String key = String.valueOf(params[i]);
                Object value = params[i + 1];
                jsonObject.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
        return jsonObject.toString();
    }

    /**
     * ISO country of the default locale; it can be empty when the locale has no region.
     */
    public static String getCountry() {
        String code = Locale.getDefault().getCountry();
        Log.d(TAG, "Current device country: " + code);
        return code;
    }

    /**
     * Time zone ID of the default zone, such as "Asia/Shanghai".
     */
    public static String getTimeZone() {
        String tz = TimeZone.getDefault().getID();
        Log.d(TAG, "Current device timezone: " + tz);
        return tz;
    }

    /**
     * After this, methods with a null check return early or report "Activity is null", while the
     * others throw.
     */
    public static void release() {
        //release reference
        _activity = null;
    }

    /**
     * Hides the middle of a string. Length 0 gives "" and length 1 or 2 is returned unchanged.
     * Lengths 3 to 6 keep 1 character at each end (2 when longer than 4) and star the rest:
     * "abc"→"a*c", "abcd"→"a**d", "abcde"→"ab*de". Longer strings get exactly six stars centred by
     * floor division: length 10 keeps 2 characters on each side, and length 9 keeps 1 in front and
     * 2 behind.
     */
    public static String maskString(String original) {
        if (original == null || original.isEmpty()) {
            return "";
        }
        int length = original.length();
        // 字符串长度小于等于 2 时，直接返回原字符串
        if (length <= 2) {
            return original;
        }
        // 当字符串长度大于 6 时
        if (original.length() > 6) {
            int start = (original.length() - 6) / 2;
            int end = start + 6;
            StringBuilder mask = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                mask.append("*");
            }
            return original.substring(0, start) + mask.toString() + original.substring(end);
        } else {
            // 当字符串长度大于 2 且小于等于 6 时
            int maskLength = (original.length() > 4) ? 2 : 1;
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < maskLength; i++) {
                result.append(original.charAt(i));
            }
            for (int i = maskLength; i < original.length() - maskLength; i++) {
                result.append("*");
            }
            for (int i = original.length() - maskLength; i < original.length(); i++) {
                result.append(original.charAt(i));
            }
            return result.toString();
        }
    }

    /**
     * Tries ACTION_SENDTO with an smsto: URI, then ACTION_VIEW with an sms: URI if the first start
     * throws. Success only means an activity was started, not that a message was sent. The
     * callback string is used as the script event name.
     */
    public static void openSmsWithCallback(final String phone, final String body, final String callback) {
        if (_activity == null) {
            emitSmsCallback(callback, false, "Activity is null");
            return;
        }

        final Context context = _activity.getApplicationContext();
        final String numberText = phone != null ? phone.trim() : "";
        final String bodyText = body != null ? body : "";
        // The trimmed number is URI-encoded, and an empty number still opens the composer without
        // a recipient. The body goes in the sms_body extra only when it is non-empty.
        final Uri smsUri = Uri.parse("smsto:" + Uri.encode(numberText));

        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
        if (!TextUtils.isEmpty(bodyText)) {
            smsIntent.putExtra("sms_body", bodyText);
        }
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(smsIntent);
            emitSmsCallback(callback, true, "");
        } catch (Exception e1) {
            Log.w("openSmsWithCallback", "ACTION_SENDTO failed: " + e1);
            try {
                Uri fallbackUri = Uri.parse("sms:" + Uri.encode(numberText));
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, fallbackUri);
                if (!TextUtils.isEmpty(bodyText)) {
                    fallbackIntent.putExtra("sms_body", bodyText);
                }
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallbackIntent);
                emitSmsCallback(callback, true, "");
            } catch (Exception e2) {
                Log.w("openSmsWithCallback", "fallback ACTION_VIEW failed: " + e2);
                // Both attempts failed: reports success=0 with the second exception's text and
                // shows a toast.
                emitSmsCallback(callback, false, String.valueOf(e2));
                showNativeToast("No SMS app found", true);
            }
        }
    }

    /**
     * Same composer intent as openSmsWithCallback, but with no fallback and no script event; a
     * failure only logs and shows a toast.
     */
    public static void openSms(String phone, String body) {
        if (_activity == null) {
            Log.e("openSms", "Activity reference is null");
            return;
        }

        final Context context = _activity.getApplicationContext();

        String numberText = (phone != null) ? phone.trim() : "";
        String bodyText = (body != null) ? body : "";

        // 构造短信 intent
        Uri smsUri = Uri.parse("smsto:" + Uri.encode(numberText));
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);

        // 带上短信内容
        if (!TextUtils.isEmpty(bodyText)) {
            smsIntent.putExtra("sms_body", bodyText);
        }

        // 从非 Activity 的 Context 启动，需要 NEW_TASK
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(smsIntent);
        } catch (Exception e) {
            Log.w("openSms", "startActivity failed: " + e);
            showNativeToast("No SMS app found", true);
        }
    }

    /**
     * Does nothing when the callback name is null or empty. Otherwise it emits
     * {"success":1|0,"error":...} under that event name.
     */
    private static void emitSmsCallback(String callback, boolean success, String error) {
        if (TextUtils.isEmpty(callback)) return;
        try {
            JSONObject data = new JSONObject();
            data.put("success", success ? 1 : 0);
            data.put("error", error != null ? error : "");
            // 复用 callJsFunction：cc.director.emit(callback, data)
            callJsFunction(callback, escapeForSingleQuoteJs(data.toString()));
        } catch (Exception ignored) {
        }
    }

    /**
     * An empty name means this app's own package, and a null name throws. The market: URI is tried
     * first; if no activity handles it, the Play Store web URL is opened instead, and that second
     * start is not guarded.
     */
    public static void openMarket(String packagename) {
        Log.d(TAG, "packagename:" + packagename);
        if (packagename.isEmpty()) {
            packagename = _activity.getPackageName();
        }
        try {
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
        } catch (ActivityNotFoundException anfe) {
            Log.d(TAG, "market not found, packagename:" + packagename);
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagename)));
        }
    }

    public static void openChatToTelegram(String userName) {
        Log.d("Telegram", "userName: " + userName);

        try {
            PackageManager packageManager = _activity.getPackageManager();
            Intent sendTeleIntent = new Intent(Intent.ACTION_VIEW);
            sendTeleIntent.setData(Uri.parse("tg://resolve?domain=" + userName));

            List<ResolveInfo> activities = packageManager.queryIntentActivities(sendTeleIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean isIntentSafe = activities.size() > 0;
            if (isIntentSafe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + userName));
                _activity.startActivity(intent);
            }else {
                Log.d("Telegram", "Telegram not installed");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 as soon as any of three checks finds the package: PackageInfo, ApplicationInfo, or
     * a launcher intent that resolves. Otherwise it returns 0, and also returns 0 with no
     * activity. The int result is what the share flows forward as their installed field. On
     * Android 11+, a package the app cannot see is reported as not found by all three checks.
     */
    public static int isAppInstalled(String packageName) {
        if (_activity == null) {
            Log.e("isAppInstalled", "Activity reference is null");
            return 0;
        }

        final PackageManager packageManager = _activity.getPackageManager();
        
        // 通过 PackageInfo 检查
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                Log.d("isAppInstalled", "App is installed based on PackageInfo: " + packageName);
                return 1; // 应用已安装
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("isAppInstalled", "1.Package not found: " + packageName);
        }

        // 通过 ApplicationInfo 检查
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                Log.d("isAppInstalled", "App is installed based on ApplicationInfo: " + packageName);
                return 1; // 应用已安装
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("isAppInstalled", "2.Package not found: " + packageName);
        }

        // 检查是否有可启动的 Activity
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            if (activities != null && !activities.isEmpty()) {
                Log.d("isAppInstalled", "App is installed based on intent: " + packageName);
                return 1; // 应用已安装
            }
        }

        Log.d("isAppInstalled", "3.Package not found: " + packageName);
        return 0; // 应用未安装
    }

    /**
     * Variant that on API 30+ looks for any default activity in the package, and below that relies
     * on getPackageInfo throwing NameNotFoundException. Any other exception also yields 0.
     */
    public static int isAppInstalled1(String packageName) {
        if (_activity == null) {
            Log.e("isAppInstalled", "Activity reference is null");
            return 0;
        }

        final PackageManager packageManager = _activity.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 对于 Android 11 及更高版本，使用 Intent 检查应用是否安装
                Intent intent = new Intent();
                intent.setPackage(packageName);
                List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                
                if (resolveInfos != null && !resolveInfos.isEmpty()) {
                    Log.d("isAppInstalled", "App is installed: " + packageName);
                    return 1; // 应用已安装
                } else {
                    Log.d("isAppInstalled", "App is not installed: " + packageName);
                    return 0; // 应用未安装
                }
            } else {
                // 对于 Android 11 以下版本，使用传统的方式
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                Log.d("isAppInstalled", "App is installed: " + packageName);
                return 1; // 应用已安装
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("isAppInstalled", "App is not installed: " + packageName);
            return 0; // 应用未安装
        } catch (Exception e) {
            Log.e("isAppInstalled", "Error checking app installation: " + e.getMessage());
            return 0; // 发生异常，返回应用未安装
        }
    }

    /**
     * Starts the system installer for an existing file through a content URI. The authority is the
     * package name plus ".provider" and must match a FileProvider declared with that authority, or
     * getUriForFile throws. The read-grant flag lets the installer open the URI. A missing file is
     * only logged.
     */
    public static void installAPK(String filePath) {
        Log.d("apkpath:", filePath);
        File apkFile = new File(filePath);

        if (apkFile.exists()) {
            Log.d("apkFile", "exist," + filePath);

            Uri apkUri = FileProvider.getUriForFile(_activity, _activity.getPackageName() + ".provider", apkFile);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 临时读取权限
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 非Activity环境下启动

            _activity.startActivity(intent);

        } else {
            Log.e("InstallAPK", "文件不存在: " + filePath);
        }
    }

    /**
     * Returns the result of ChannelReader.getRaw on the APK this app is running from, located with
     * getPackageCodePath. There is no null check on the activity.
     */
    public static String readApkComment() {
        Context context = _activity.getApplicationContext();
        String apk_path = context.getPackageCodePath();
        Log.d("ApkComment", "apk_path:" + apk_path);

        File src = new File(apk_path) ;
        final String raw = ChannelReader.getRaw(src);
        Log.d("ApkComment", "Raw:" + raw);
        return raw;
    }

    /**
     * Counts the distinct packages that can receive plain text and stores that count for
     * onActivityResult. It then opens a chooser for a result under REQ_SYS_SHARE_TEXT and emits
     * stage "shown". A blank title falls back to "Share". If the count query fails, the count
     * stays 0 and the chooser still opens.
     */
    public static void shareSysText(final String text, final String title) {
        if (_activity == null) {
            Log.w("Share", "shareText failed: activity is null");
            emitShareCallback("sys", "error", 0, 0, "", 0, "Activity is null");
            return;
        }

        final String shareText = text != null ? text : "";
        final String chooserTitle = (title == null || title.trim().isEmpty()) ? "Share" : title;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);

                    int targetCount = 0;
                    try {
                        List<ResolveInfo> resInfo = _activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (resInfo != null) {
                            Set<String> pkgs = new HashSet<String>();
                            // A set is used because one package can expose several share
                            // activities; for example, two activities in one app count as one
                            // target.
                            for (ResolveInfo info : resInfo) {
                                if (info == null || info.activityInfo == null) {
                                    continue;
                                }
                                if (info.activityInfo.packageName != null) {
                                    pkgs.add(info.activityInfo.packageName);
                                }
                            }
                            targetCount = pkgs.size();
                        }
                    } catch (Exception ignored) {
                    }

                    sLastSysShareTargets = targetCount;

                    final Intent chooser = Intent.createChooser(intent, chooserTitle);
                    _activity.startActivityForResult(chooser, REQ_SYS_SHARE_TEXT);
                    // "shown" only means the chooser opened; the user's choice arrives later
                    // through onActivityResult.
                    emitShareCallback("sys", "shown", 1, targetCount, "", 0, "");
                } catch (Exception e) {
                    Log.w("Share", "shareText startActivity failed: " + e);
                    showNativeToast("Unable to open share panel", true);
                    emitShareCallback("sys", "error", 0, 0, "", 0, String.valueOf(e));
                }
            }
        });
    }

    /**
     * Reports only when it receives the activity's results carrying REQ_SYS_SHARE_TEXT.
     * RESULT_CANCELED maps to stage "cancel", and any other code maps to "picked". Both reuse the
     * count stored by the last shareSysText call.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_SYS_SHARE_TEXT) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            emitShareCallback("sys", "cancel", 1, sLastSysShareTargets, "", 0, "");
            return;
        }
        emitShareCallback("sys", "picked", 1, sLastSysShareTargets, "", 0, "");
    }

    /**
     * Shows the toast directly when already on the main thread, otherwise posts it with
     * runOnUiThread. It is skipped with a log when there is no activity.
     */
    public static void showNativeToast(final String message, final boolean longDuration) {
        if (_activity == null) {
            Log.w("Toast", "showNativeToast skipped: activity is null, message=" + message);
            return;}

        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(_activity, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            return;
        }

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_activity, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Blocking lookup that returns the textual form of the first address found, or "" for an
     * unknown host; a literal IP comes back unchanged. On Android a network call on the main
     * thread throws a runtime exception that this method does not catch, so call it from another
     * thread.
     */
    public static String resolveDomain(String domain) {
        try {
            InetAddress address = InetAddress.getByName(domain);
            return address.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * True when armeabi-v7a appears anywhere in the supported ABI list, even if 64-bit ABIs come
     * first.
     */
    public static boolean isArmV7a() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("armeabi-v7a".equalsIgnoreCase(abi)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when armeabi-v7a is supported and arm64-v8a is not. For example, [arm64-v8a,
     * armeabi-v7a] gives false, [armeabi-v7a, armeabi] gives true, and an x86-only list gives
     * false.
     */
    public static boolean isOnlyArmV7a() {
        boolean hasArmV7a = false;
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equalsIgnoreCase(abi)) {
                return false;
            }
            if ("armeabi-v7a".equalsIgnoreCase(abi)) {
                hasArmV7a = true;
            }
        }
        return hasArmV7a;
    }


    /**
     * Extracts every entry under destDirectory, overwriting existing files, and deletes the zip
     * only after all entries succeed. The first failure returns false; files already written stay
     * on disk and the zip is kept. A failure to delete the zip is only logged, and true is still
     * returned.
     */
    public static boolean unzipFile(String zipFilePath, String destDirectory) {
        Log.d("unzipFile", "zipFile=" + zipFilePath + ",folderPath=" + destDirectory);
        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buffer = new byte[8192];
            // The canonical destination resolves symlinks and "..", so the prefix test below
            // compares real paths.
            String destCanonical = new File(destDirectory).getCanonicalPath();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File entryFile = new File(destDirectory, entry.getName());

                // 拒绝落在目标目录之外的条目
                String entryCanonical = entryFile.getCanonicalPath();
                // Appending the separator stops a sibling such as /d/outx from passing as a child
                // of /d/out. An entry named "../x" resolves outside the destination and stops the
                // whole extraction with false.
                if (!entryCanonical.equals(destCanonical) && !entryCanonical.startsWith(destCanonical + File.separator)) {
                    Log.e("unzipFile", "Entry is outside of target dir: " + entry.getName());
                    return false;
                }

                if (entry.isDirectory()) {
                    // 创建目录
                    if (!entryFile.exists() && !entryFile.mkdirs()) {
                        Log.e("unzipFile", "Failed to create directory: " + entryFile.getAbsolutePath());
                        return false;
                    }
                } else {
                    // 确保文件的父目录存在
                    File parentDir = entryFile.getParentFile();
                    // Parent directories are created here because a zip may list a file before, or
                    // without, its directory entry.
                    if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                        Log.e("unzipFile", "Failed to create directory: " + parentDir.getAbsolutePath());
                        return false;
                    }

                    // 解压文件
                    try (InputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
                         OutputStream os = new BufferedOutputStream(new FileOutputStream(entryFile))) {
                        // The 8 KB buffer is shared by all entries; each entry's streams are
                        // closed by try-with-resources, even when a write fails.
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                    } catch (IOException e) {
                        Log.e("unzipFile", "Failed to extract file: " + entryFile.getAbsolutePath(), e);
                        return false;
                    }
                }
            }
            // 解压完成后删除zip文件
            File zipToDelete = new File(zipFilePath);
            if (!zipToDelete.delete()) {
                Log.e("unzipFile", "Failed to delete zip file: " + zipFilePath);
            }
            Log.d("unzipFile", "解压成功");
            return true;
        } catch (IOException e) {
            Log.e("unzipFile", "解压失败", e);
            return false;
        }
    }
}
