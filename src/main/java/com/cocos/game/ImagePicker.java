/*
 * Lets the game take a photo or pick one from the gallery, optionally crop it, then downscale it,
 * compress it to JPEG and pass it to JavaScript as Base64 chunks through
 * ToolsUtil.callJsFunction("uploadPhoto"). init must run first to store the activity and the
 * FileProvider authority. openPhoto and openCamera keep the target size and quality in static
 * fields and start a system activity under PHOTOZOOM, PHOTORESOULT or PHOTOHRAPH. The results are
 * expected back in onActivityResult and onRequestPermissionsResult. onActivityResult either routes
 * through startPhotoZoom, which reuses PHOTORESOULT, or goes straight to startGetBitmapFromUri.
 * That method decodes and sends on a worker thread, then clears the static crop and capture state
 * it used.
 */
package com.cocos.game;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImagePicker {

	private static ImagePicker instance = null;
	private static String AUTHORITY = null;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; any
	 * other code is ignored there.
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	private static Uri tempCaptureUri = null;
	private static File tempFile = null;
	/**
	 * Target box for decoding and cropping; openPhoto and openCamera overwrite these defaults on
	 * every call.
	 */
	private static int mScreenWidth = 128;
	private static int mScreenHeight = 128;
	/**
	 * Lowest JPEG quality compressBitmapToJpeg may step down to.
	 */
	private static int mScreenQuality = 75;
	/**
	 * Byte cap for the JPEG; a non-positive value makes compressBitmapToJpeg use 400 KiB.
	 */
	private static int mCompressedSize;
	/**
	 * Decides whether a picked or captured image goes through the crop activity. Only openPhoto
	 * sets it, so a camera capture follows the last gallery call.
	 */
	private static boolean bZoom = false;
	private static String tempImg = null;
	/**
	 * Crop output of the pending crop; the worker in startGetBitmapFromUri clears these when they
	 * still refer to its own pick.
	 */
	private static Uri cropImgUri = null;
	private static File cropImgFile = null;

	/**
	 * Lazy singleton; init calls it so that getInstance() already has an instance when results
	 * arrive.
	 */
	public static ImagePicker getInstance() {
		if (instance == null) {
			instance = new ImagePicker();
		}
		return instance;
	}

	/**
	 * openPhoto, openCamera, startPhotoZoom and startGetBitmapFromUri check it for null, so after
	 * release they return without starting anything.
	 */
	private static AppActivity activity = null;

	public static void init(AppActivity _activity) {
		getInstance();
		activity = _activity;

		// The authority is only set on the first init, so a later init keeps the first package's
		// value.
		tempImg = activity.getPackageName() + "_temp_crop.jpg";
		if (AUTHORITY == null) {
			AUTHORITY = activity.getPackageName() + ".provider";
		}
	}

	public ImagePicker() {
	}

	public static void release() {
		activity = null;
	}

	/**
	 * 打开相册
	 */
	public static void openPhoto(int maxWidth, int maxHeight, int compressedQuality, boolean zoom) {
		// Stored before the activity check, so these values stay in effect even if the call is
		// then ignored.
		mScreenWidth = maxWidth;
		mScreenHeight = maxHeight;
		mScreenQuality = compressedQuality;
		bZoom = zoom;
		System.out.println("打开相册 ---- zoom:" + zoom + ",mScreenWidth:" + mScreenWidth + ",mScreenHeight:" + mScreenHeight);
		if (activity == null) {
			Log.w("pickImg", "openPhoto ignored: activity is null");
			return;
		}
		// From API 29 the system document picker is used and no storage permission is requested.
		// On API 23–28, picking resumes in onRequestPermissionsResult under REQUEST_CODE_PHOTO_ALBUM
		// once access is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getInstance().StartPickupPicture();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int result = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

			if (result != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, RequestCodes.REQUEST_CODE_PHOTO_ALBUM);
			} else {
				getInstance().StartPickupPicture();
			}
		} else {
			getInstance().StartPickupPicture();
		}
	}

	/**
	 * On API 29 and above, uses ACTION_OPEN_DOCUMENT, which needs no storage permission. Below
	 * that, uses ACTION_PICK on MediaStore images. With bZoom, the result comes back as PHOTOZOOM
	 * so it can be cropped next; otherwise as PHOTORESOULT, where it is decoded directly.
	 */
	private void StartPickupPicture() {
		Intent innerIntent;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			innerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
		} else {
			innerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
			innerIntent.setType(IMAGE_UNSPECIFIED);
		}

		if (bZoom) {
			activity.startActivityForResult(innerIntent, PHOTOZOOM);
		} else {
			activity.startActivityForResult(innerIntent, PHOTORESOULT);
		}
	}

	/**
	 * Assumes init has run, because activity is dereferenced without a check. Its result code is
	 * not handled by onRequestPermissionsResult below.
	 */
	public static void applyStoragePermission() {
		Log.d("pickImg", "xxxxxxxxxxxxxxxxxxxxx");
		Context context = activity.getApplicationContext();

		String[] permissions = new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		List<String> mPermissionList = new ArrayList<>();
		for (String permission : permissions) {
			if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, permission)) {
				mPermissionList.add(permission);
			}
		}

		Log.d("pickImg", "xxxxxxxxxxxxxxxxxxxxx:" + mPermissionList.size());

		// Only permissions not yet granted are requested, under REQUEST_CODE_STORAGE.
		if (mPermissionList.size() != 0) {
			Log.d("pickImg", "开始申请仅限");
			String[] rets = mPermissionList.toArray(new String[mPermissionList.size()]);
			ActivityCompat.requestPermissions(activity, rets, RequestCodes.REQUEST_CODE_STORAGE);
		}
	}

	/**
	 * 权限回调
	 */
	public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == RequestCodes.REQUEST_CODE_PHOTO_ALBUM) {
			// Only one permission is requested under this code, so only the first grant result is
			// checked; an empty array counts as denied.
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Log.i("pickImg", "相册权限开启失败," + grantResults.toString());
				Toast.makeText(activity, "No permission to access the photo gallery", Toast.LENGTH_LONG).show();
			} else {
				Log.i("pickImg", "相册权限开启成功");
				getInstance().StartPickupPicture();
			}
		}
	}

	/**
	 * 打开相机
	 *
	 * @param compressedQuality 压缩时允许降到的最低 JPEG 质量
	 */
	public static void openCamera(int maxWidth, int maxHeight, int compressedQuality) {
		// The compressedQuality floor feeds compressBitmapToJpeg; bZoom is left unchanged here.
		System.out.println("使用相机 ---- ");
		mScreenWidth = maxWidth;
		mScreenHeight = maxHeight;
		mScreenQuality = compressedQuality;
		if (activity == null) {
			Log.w("pickImg", "openCamera ignored: activity is null");
			return;
		}
		Context appContext = activity.getApplicationContext();
		// The previous capture's file, whether used or cancelled, is no longer needed.
		if (tempFile != null) tempFile.delete();
		tempFile = createImageFile(appContext);
		if (tempFile == null) {
			Toast.makeText(activity, "Open camera failed", Toast.LENGTH_LONG).show();
			return;
		}
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The capture file is created before this check, so it remains on disk when no camera app
		// exists. The next openCamera deletes it.
		if (capture.resolveActivity(activity.getPackageManager()) == null) {
			Toast.makeText(activity, "No camera app found", Toast.LENGTH_LONG).show();
			return;
		}

		tempCaptureUri = getUriForFile(appContext, tempFile);
		if (tempCaptureUri == null) {
			Toast.makeText(activity, "Open camera failed", Toast.LENGTH_LONG).show();
			return;
		}
		// The camera app writes into tempCaptureUri through EXTRA_OUTPUT, so onActivityResult
		// reads that URI rather than the result intent.
		capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, tempCaptureUri);
		activity.startActivityForResult(capture, PHOTOHRAPH);
	}

	private static Uri getUriForFile(Context context, File file) {
		Log.i("getUriForFile", "begin getUriForFile " + AUTHORITY);
		if (file == null)
			return null;
		Uri uri = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				uri = FileProvider.getUriForFile(context, AUTHORITY, file);
			} catch (Exception e) {
				Log.w("getUriForFile", "FileProvider failed:" + e.toString() + ",file_exist:" + file.exists());
				e.printStackTrace();
			}
		} else {
			try {
				uri = Uri.fromFile(file);
			} catch (Exception e) {
				Log.w("getUriForFile", "fromFile failed:" + e.toString());
				e.printStackTrace();
			}
		}

		Log.i("getUriForFile", "finish getUriForFile " + uri);
		return uri;
	}

	private static File createImageFile(Context context) {
		Log.i("createImageFile", "begin createImageFile");
		// App-specific Pictures directory. It is null when external storage is unavailable, hence
		// the fallback to internal storage.
		File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (storageDir == null) {
			storageDir = context.getFilesDir();
		}

		File imgFile = null;
		try {
			// createTempFile adds a unique middle part, so repeated captures and crops never
			// overwrite each other's file.
			imgFile = File.createTempFile("crop_", ".jpg", storageDir);
		} catch (IOException e) {
			Log.w("createImageFile", e.toString());
			e.printStackTrace();
			imgFile = null;
		}
		if (imgFile != null) {
			Log.i("createImageFile", "finish createImageFile, " + imgFile.getName() + ",storageDir:" + storageDir);
		} else {
			Log.w("createImageFile", "Image file creation failed");
		}
		return imgFile;
	}

	private static Uri insertFileIntoMediaStore(String fileName, String mimeType, String dirType) {
		// Returns the inserted Downloads row's URI, or null below API 29, where the RELATIVE_PATH
		// column does not exist.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;

		ContentResolver resolver = activity.getApplicationContext().getContentResolver();
		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
		contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
		contentValues.put(MediaStore.Downloads.RELATIVE_PATH, dirType);
		return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
	}

	/**
	 * 获取文件大小
	 *
	 * @param paths 文件位置
	 */
	public static long getFileSize(String paths) {
		// File.length gives 0 for a missing file.
		File file = new File(paths);
		return file.length();
	}

	/**
	 * Content URIs use the provider's SIZE column and file URIs use the file length. Other
	 * schemes, a missing row or a query failure give 0.
	 */
	public static long getFileSizeByUri(Context mContext, Uri uri) {
		long result = 0;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			try (Cursor cursor = mContext.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.SIZE}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
					if (!cursor.isNull(columnIndex)) {
						result = cursor.getLong(columnIndex);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.w("getFileSizeByUri", e.toString());
			}
		} else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			result = new File(uri.getPath()).length();
		}
		return result;
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("回调 requestCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data);
		// A cancelled activity or an unknown request code ends here with no callback to
		// JavaScript.
		if (resultCode != AppActivity.RESULT_OK
				|| (requestCode != PHOTORESOULT
				&& requestCode != PHOTOHRAPH && requestCode != PHOTOZOOM)) {
			System.out.println("回调失败返回 requestCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data);
			return;
		}

		if (requestCode == PHOTOHRAPH) {// 相机
			System.out.println("拍照 ---- ");
			// Falls back to the raw file when tempCaptureUri has been cleared but the capture file
			// is still known.
			Uri input = tempCaptureUri;
			if (input == null && tempFile != null) {
				input = Uri.fromFile(tempFile);
			}
			if (input == null) {
				Toast.makeText(activity, "Read picture data failed", Toast.LENGTH_LONG).show();
				return;
			}
			if (bZoom) {
				startPhotoZoom(input);
			} else {
				startGetBitmapFromUri(input, null);
			}
			return;
		}

		if (requestCode == PHOTOZOOM) {// 相册选择并缩放
			System.out.println("读取相册图片 ---- ");
			Uri input = data == null ? null : data.getData();
			if (input == null) {
				Toast.makeText(activity, "Read picture data failed", Toast.LENGTH_LONG).show();
				return;
			}
			if (bZoom) {
				startPhotoZoom(input);
			} else {
				startGetBitmapFromUri(input, null);
			}
			return;
		}

		if (requestCode == PHOTORESOULT) {
			// After a crop, the crop file is tried first and the cropper's own returned URI is the
			// second choice. For a plain gallery pick cropImgUri is normally null, so the picked
			// URI from data is used.
			Uri output = cropImgUri;
			Uri fallback = (data == null) ? null : data.getData();
			if (output == null) output = fallback;
			startGetBitmapFromUri(output, fallback);
		}
	}

	/**
	 * Returns the largest power of two that keeps the image's long side at or above the display's
	 * long side. Example: long side 4000 and display 1920 gives 4000/2 = 2000 ≥ 1920, so 2 is
	 * kept. 4000/4 = 1000 < 1920 stops the loop, so the result is 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options) {
		final int originalHeight = Math.max(options.outHeight, options.outWidth);
		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final int displayHeight = Math.max(metrics.heightPixels, metrics.widthPixels);
		int inSampleSize = 1;
		if (originalHeight > displayHeight) {
			while (true) {
				int next = inSampleSize * 2;
				if ((originalHeight / next) < displayHeight) break;
				inSampleSize = next;
			}
		}
		return inSampleSize;
	}

	/**
	 * Decodes srcPath and rewrites it to destPath as a JPEG at fixed quality 80; an IOException is
	 * only logged.
	 */
	private void compressAndWriteImage(String srcPath, String destPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateInSampleSize(options);
		System.out.println("inSampleSize:" + options.inSampleSize);
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		try {
			FileOutputStream out = new FileOutputStream(destPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two passes: the first reads only the dimensions, and the second decodes with a power-of-two
	 * sample that brings the long side to at most max(mScreenWidth, mScreenHeight). If both are 0
	 * or less, the limit is 2048. Example: 4032×3024 with a 128×128 target doubles the sample to
	 * 32, since 4032/32 = 126 ≤ 128. Returns null for a null URI or unreadable dimensions.
	 */
	private static Bitmap decodeBitmapWithSampling(Context context, Uri uri) throws IOException {
		if (uri == null) return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, bounds);
		}
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

		int targetW = mScreenWidth;
		int targetH = mScreenHeight;
		if (targetW <= 0) targetW = 0;
		if (targetH <= 0) targetH = 0;
		int targetMax = Math.max(targetW, targetH);
		if (targetMax <= 0) targetMax = 2048;

		int sample = 1;
		int maxDim = Math.max(bounds.outWidth, bounds.outHeight);
		while ((maxDim / sample) > targetMax) {
			sample *= 2;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = Math.max(1, sample);
		// RGB_565 needs half the memory of ARGB_8888 but drops alpha; the output is JPEG anyway.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inDither = true;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, opts);
		}
	}

	private static byte[] compressBitmapToJpeg(Bitmap bitmap) {
		if (bitmap == null) return new byte[0];
		int maxBytes = mCompressedSize;
		if (maxBytes <= 0) maxBytes = 400 * 1024;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 95;
		Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
		// Quality steps 95, 85, 75, … but never below mScreenQuality, and stops once the JPEG fits
		// maxBytes or quality has reached mScreenQuality. With the default floor of 75, at most
		// three encodings are tried, and the last one is returned even if it is still too large.
		while (true) {
			baos.reset();
			bitmap.compress(fmt, quality, baos);
			byte[] out = baos.toByteArray();
			if (out.length <= maxBytes || quality <= mScreenQuality) {
				return out;
			}
			quality = Math.max(quality - 10, mScreenQuality);
		}
	}

	private void startGetBitmapFromUri(Uri first, Uri second) {
		if (activity == null || first == null) {
			if (activity != null) {
				Toast.makeText(activity, "Read picture data failed", Toast.LENGTH_LONG).show();
			}
			return;
		}

		Context appContext = activity.getApplicationContext();
		// Taken now, so that the cleanup below clears only this pick's crop and capture, not
		// those of a pick started while the worker still runs.
		final Uri ownCropUri = cropImgUri;
		final Uri ownCaptureUri = tempCaptureUri;
		final File ownCropFile = cropImgFile;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Uri usedUri = first;
					Bitmap bitmap = decodeBitmapWithSampling(appContext, first);
					// The second URI is tried only when the first cannot be decoded and is a
					// different URI.
					if (bitmap == null && second != null && !second.equals(first)) {
						usedUri = second;
						bitmap = decodeBitmapWithSampling(appContext, second);
					}
					if (bitmap == null) {
						throw new RuntimeException("decode bitmap failed: " + usedUri);
					}

					byte[] bytes = compressBitmapToJpeg(bitmap);
					// These are the sampled bitmap's dimensions, which are what is sent to
					// JavaScript.
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					try {
						bitmap.recycle();
					} catch (Exception ignored) {
					}

					// The Base64 text is sent in 102400-character slices. Each slice carries the
					// full text length as "size" and the decoded width and height. Only the first
					// slice has "start" and only the last has "end", so a single slice carries
					// both. Example: 250000 characters give slices at 0, 102400 and 204800, and
					// the third one has "end".
					String png = Base64.encodeToString(bytes, Base64.NO_WRAP);
					int total = png.length();
					int len = 102400; // 100 * 1024
					for (int i = 0; i < total; i += len) {
						int end = Math.min(total, i + len);
						String data = png.substring(i, end);
						JSONObject obj = new JSONObject();
						obj.put("size", total);
						obj.put("width", w);
						obj.put("height", h);
						obj.put("data", data);
						if (i == 0) {
							obj.put("start", 1);
						}
						if (end == total) {
							obj.put("end", 1);
						}
						ToolsUtil.callJsFunction("uploadPhoto", obj.toString());
						try {
							Thread.sleep(5);
						} catch (Exception ignored) {
						}
					}
				} catch (OutOfMemoryError e) {
					Log.w("startGetBitmap", "OOM: " + e);
					ToolsUtil.showNativeToast("Read picture data failed", true);
				} catch (Exception e) {
					Log.w("startGetBitmap", "failed: " + e);
					ToolsUtil.showNativeToast("Read picture data failed", true);
				} finally {
					// Shared fields are cleared only while they still hold this pick's values. The
					// crop file is deleted in every case, whereas the camera file is left for
					// openCamera to remove.
					if (cropImgUri == ownCropUri) cropImgUri = null;
					if (tempCaptureUri == ownCaptureUri) tempCaptureUri = null;
					try {
						if (ownCropFile != null) ownCropFile.delete();
					} catch (Exception ignored) {
					}
					if (cropImgFile == ownCropFile) cropImgFile = null;
				}
			}
		}, "img_picker_worker").start();
	}

	/**
	 * Starts the crop action that many gallery and camera apps handle. It writes into a new file
	 * under cropImgUri and reports back as PHOTORESOULT. If no output URI or no crop handler is
	 * available, the original image is decoded instead.
	 */
	private void startPhotoZoom(Uri uri) {
		if (activity == null || uri == null) return;
		Log.i("pickImg", "in uri=" + uri.toString());

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra("crop", "true");
		// Aspect ratio is the size reduced by its gcd. Example: 640×480 has gcd 160, so the aspect
		// is 4:3 and the output is 640×480. If either side is 0, no ratio or output size is
		// imposed.
		if (mScreenWidth != 0 && mScreenHeight != 0) {
			BigInteger biWidth = BigInteger.valueOf(mScreenWidth);
			BigInteger biHeight = BigInteger.valueOf(mScreenHeight);
			BigInteger scale = biWidth.gcd(biHeight);
			int x = scale.intValue();
			intent.putExtra("aspectX", mScreenWidth / x);
			intent.putExtra("aspectY", mScreenHeight / x);
			intent.putExtra("outputX", mScreenWidth);
			intent.putExtra("outputY", mScreenHeight);
		}
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);//不用人脸识别
		Context appContext = activity.getApplicationContext();
		intent.putExtra("return-data", false);
		File cropOut = createImageFile(appContext);
		cropImgFile = cropOut;
		cropImgUri = getUriForFile(appContext, cropOut);
		if (cropImgUri == null) {
			Log.w("pickImg", "create crop output failed, fallback to process original");
			startGetBitmapFromUri(uri, null);
			return;
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImgUri);

		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			Log.w("pickImg", "No crop activity found, fallback to process original");
			startGetBitmapFromUri(uri, null);
			return;
		}

		// Each app that can handle the crop gets read access to the source and read and write
		// access to the output. The intent flags alone may not reach every handler; failures here
		// are ignored.
		try {
			List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resInfoList != null) {
				for (ResolveInfo r : resInfoList) {
					String pkg = r.activityInfo.packageName;
					activity.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					activity.grantUriPermission(pkg, cropImgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			}
		} catch (Exception ignored) {
		}

		activity.startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * Looks up the MediaStore row whose _data path matches the file and builds its content URI
	 * from the row id. If there is no row but the file exists, a new row is inserted and its URI
	 * returned. Otherwise it returns null.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, "_data=? ", new String[]{filePath}, null);

		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = Uri.parse("content://media/external/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (cursor != null) cursor.close();
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						values);
			} else {
				return null;
			}
		}
	}

	/**
	 * A URI without a scheme or with file: gives its path. For content: the result is a path in
	 * this app's Pictures directory with the content's display name, not the content's own
	 * location. Other schemes give null.
	 */
	public static String getRealFilePath(Context context, Uri uri) {
		if (null == uri) {
			return null;
		}

		String ret = null;
		final String scheme = uri.getScheme();
		if (null == scheme) {
			ret = uri.getPath();
			Log.i("getRealFilePath1", ret);
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			ret = uri.getPath();
			Log.i("getRealFilePath2", ret);
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					ret = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), cursor.getString(index)).getAbsolutePath();
					Log.i("getRealFilePath3", ret);
				}
			}
		}
		return ret;
	}

}
