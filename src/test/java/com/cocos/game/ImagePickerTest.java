/*
 * Tests ImagePicker end to end under Robolectric. Each test starts an AppActivity, asks for a
 * photo, camera shot or crop, answers the started activity with a result, and then reads the
 * uploadPhoto events the game received through Engine. Pictures are noisy PNGs written to files or
 * provider URIs, so the JPEG sent back is large enough to be split into chunks. uploaded() checks
 * the chunk framing and decodes the joined base64 to compare its size with what the scaling should
 * give. The last tests call the file and URI helpers and the sample-size calculation directly.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    private AppActivity activity;
    private ShadowActivity shadow;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadow = shadowOf(activity);
        // FileProvider caches its roots; attaching it again drops the folders of the last test.
        activity.getContentResolver().acquireContentProviderClient("com.cocos.game.provider").close();
    }

    /** A noisy picture, so that its JPEG takes several chunks. */
    private static void writeImage(OutputStream out, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        // Seeding with the width gives the same picture on every run, and random colours defeat
        // compression.
        Random random = new Random(width);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        // PNG at quality 100 is lossless, so the noise survives into the file the picker reads.
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private Uri picture(int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), "picked.png");
        writeImage(new FileOutputStream(file), width, height);
        return Uri.fromFile(file);
    }

    /** Checks the "uploadPhoto" chunks and the JPEG they carry. */
    private static void uploaded(int width, int height) throws Exception {
        // Waits until the latest uploadPhoto event carries the end flag, then checks every chunk
        // sent.
        List<String> chunks = Engine.await("uploadPhoto", "\"end\":1");
        StringBuilder base64 = new StringBuilder();
        int[] sizes = new int[chunks.size()];
        for (int i = 0; i < chunks.size(); i++) {
            JSONObject chunk = new JSONObject(chunks.get(i));
            // Only the first chunk has start and only the last has end, and every chunk repeats
            // the final width and height.
            assertEquals(i == 0, chunk.has("start"));
            assertEquals(i == chunks.size() - 1, chunk.has("end"));
            assertEquals(width, chunk.getInt("width"));
            assertEquals(height, chunk.getInt("height"));
            base64.append(chunk.getString("data"));
            sizes[i] = chunk.getInt("size");
        }
        assertTrue(chunks.size() > 1);
        // Each chunk's size is the length of the whole base64 text, not of its own part.
        for (int size : sizes) {
            assertEquals(base64.length(), size);
        }
        byte[] jpeg = Base64.decode(base64.toString(), Base64.DEFAULT);
        // Every JPEG opens with 0xFF 0xD8, so the joined chunks must decode to one.
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    private static void awaitToast(String text) throws Exception {
        // The loop sleeps and drains the main looper between checks, up to 500 tries of 10 ms, so
        // a toast posted later still shows up.
        for (int tries = 0; tries < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickSendsTheScaledPicture() throws Exception {
        ImagePicker.openPhoto(400, 400, 75, false);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture(800, 600)));
        // The 800x600 picture is fitted into 400x400 keeping its ratio, so 400 by 300 is expected.
        uploaded(400, 300);
    }

    @Test
    public void pickAndCropAsksTheCropperForTheAspect() throws Exception {
        // Installing a cropper lets the crop intent resolve; the next test shows what happens
        // without one.
        Apps.add("com.example.crop", "com.android.camera.action.CROP", null, "image/*");
        ImagePicker.openPhoto(1280, 720, 75, true);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(ImagePicker.PHOTOZOOM, picker.requestCode);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture(800, 600)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // 1280x720 reduces to 16:9, the aspect the cropper is asked for.
        assertEquals(16, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(9, crop.intent.getIntExtra("aspectY", 0));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the cropper by writing a 640x360 picture to the output URI it was given;
        // that fits within 1280x720, so it is sent at its own size.
        writeImage(activity.getContentResolver().openOutputStream(output), 640, 360);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        uploaded(640, 360);
    }

    @Test
    public void pickAndCropWithoutCropperSendsTheOriginal() throws Exception {
        ImagePicker.openPhoto(1000, 1000, 75, true);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture(500, 400)));
        // No cropper is installed, so no crop activity follows the pick.
        assertNull(shadow.getNextStartedActivityForResult());
        // 500x400 already fits in 1000x1000 and is sent unscaled.
        uploaded(500, 400);
    }

    @Test
    public void cameraWritesToAFileProviderFile() throws Exception {
        ImagePicker.openCamera(300, 300, 75);
        // With no camera app installed the call only shows a toast.
        awaitToast("No camera app found");

        Apps.add("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null, null);
        ImagePicker.openCamera(300, 300, 75);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(ImagePicker.PHOTOHRAPH, camera.requestCode);
        // The camera app must get write access to the provider URI it is asked to fill.
        assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cocos.game.provider", output.getAuthority());
        writeImage(activity.getContentResolver().openOutputStream(output), 600, 450);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        // 600x450 fitted into 300x300 gives 300 by 225.
        uploaded(300, 225);
    }

    @Test
    public void failuresSendNothingAndTellTheUser() throws Exception {
        // A denied result for request 102 must start nothing and tell the user.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals("No permission to access the photo gallery", ShadowToast.getTextOfLatestToast());

        ImagePicker.openPhoto(400, 400, 75, false);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // A cancelled pick sends nothing; the next pick points at a file that does not exist, so
        // reading it fails.
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        ImagePicker.openPhoto(400, 400, 75, false);
        picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.png"))));
        awaitToast("Read picture data failed");
        // Neither failure may have sent any script to the game.
        assertTrue(Engine.scripts().isEmpty());
    }

    @Test
    public void storagePermissionAsksOnlyForWhatIsMissing() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Read access is already granted, so request 103 should list only write.
        ImagePicker.applyStoragePermission();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(103, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void fileHelpersGiveSizesUrisAndPaths() throws Exception {
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(pictures, "shot.png");
        writeImage(new FileOutputStream(file), 20, 10);
        Uri content = FileProvider.getUriForFile(activity, "com.cocos.game.provider", file);

        assertEquals(file.length(), ImagePicker.getFileSize(file.getPath()));
        // A missing file gives size 0, as does the https URI below.
        assertEquals(0, ImagePicker.getFileSize(new File(pictures, "none").getPath()));
        assertEquals(file.length(), ImagePicker.getFileSizeByUri(activity, Uri.fromFile(file)));
        assertEquals(file.length(), ImagePicker.getFileSizeByUri(activity, content));
        assertEquals(0, ImagePicker.getFileSizeByUri(activity, Uri.parse("https://example.com/a.png")));

        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "indexed.png");
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/");
        // Inserting a MediaStore row gives an indexed file whose DATA path getImageContentUri must
        // map back to the row's content URI, while an unindexed file gives null.
        Uri indexed = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        String indexedPath;
        try (Cursor cursor = activity.getContentResolver().query(indexed, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            indexedPath = cursor.getString(0);
        }
        assertEquals("content://media/external/images/media/" + ContentUris.parseId(indexed),
                ImagePicker.getImageContentUri(activity, new File(indexedPath)).toString());
        assertNull(ImagePicker.getImageContentUri(activity, new File(pictures, "none")));
        assertEquals(file.getPath(), ImagePicker.getRealFilePath(activity, Uri.fromFile(file)));
        // A file URI gives its path as is, and a provider URI resolves to the file's absolute
        // path.
        assertEquals(file.getAbsolutePath(), ImagePicker.getRealFilePath(activity, content));
        assertNull(ImagePicker.getRealFilePath(activity, null));

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int display = Math.max(metrics.widthPixels, metrics.heightPixels);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The test expects 4 for a width five times the larger display side and 1 for a width
        // equal to it, with the height kept at 10.
        options.outWidth = display * 5;
        options.outHeight = 10;
        assertEquals(4, ImagePicker.calculateInSampleSize(options));
        options.outWidth = display;
        assertEquals(1, ImagePicker.calculateInSampleSize(options));
    }
}
