/*
 * Turns images from content URIs, files and raw bytes into the forms the app needs.
 * uri2ResizeBitmap reads a URI's bytes with uri2data, measures the longer side with getBmpSizeMax,
 * and decodes with a sample size that keeps uploads near POST_MAX_SIZE. The other helpers report
 * dimensions, encode a bitmap as JPEG and then hex text, save downloaded image bytes to external
 * storage or the cache and register them with MediaStore, and decode a downsampled thumbnail that
 * is turned upright when it is wider than tall.
 */
package jp.co.brisarex.android.libs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * イメージユーティリティクラス。
 *
 */
public class ImageUtils {

	private static final int BUF_SIZE = 1024;

	/**
	 * ポストする画像の最大長。
	 */
	private static final int POST_MAX_SIZE = 640;

	/**
	 * 指定のUrlより画像を取得する
	 */
	public static Bitmap uri2ResizeBitmap(Context context, Uri uriPict) {

		Bitmap ret = null;
		// 画像取得 uriからbyte[]形式にする
		byte[] buff = uri2data(context, uriPict);

		if (buff != null && buff.length > 0) {

			BitmapFactory.Options options = new BitmapFactory.Options();

			// 最大辺を取得
			int maxSize = ImageUtils.getBmpSizeMax(buff);
			int sampleSize = 1;

			if (ImageUtils.POST_MAX_SIZE < maxSize) {
				// For a 2000 px side: 2000 / 640 + 2 = 5; the decoder may round this down to a
				// power of two, 4, giving 500 px. A side just over the limit, 641 px, gives 3.
				sampleSize = maxSize / ImageUtils.POST_MAX_SIZE + 2;
				// 最大長を超える場合は縮小率を設定する
				options.inSampleSize = sampleSize;
			}
			// アップロードに最適なサイズに縮小して取得
			options.inJustDecodeBounds = false;
			// Returns null when the bytes are not a decodable image; the whole method also returns
			// null when uri2data fails or yields no bytes.
			ret = BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
		}
		return ret;
	}

	/**
	 * 画像の最大辺の長さを返す。
	 */
	public static int getBmpSizeMax(final byte[] buff) {

		int ret = 0;

		// サイズ取得
		if (buff.length > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A bounds-only decode fills outWidth and outHeight without allocating pixels; for
			// undecodable bytes both are -1, so the method returns -1, and it returns 0 for an
			// empty array.
			BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
			Map<String, Integer> maps = new HashMap<String, Integer>();
			maps.put("width", options.outWidth);
			maps.put("height", options.outHeight);

			ret = Math.max(maps.get("width"), maps.get("height"));
		}
		return ret;
	}

	/**
	 * 画像の幅と高さをmapに設定して返します。
	 */
	public static Map<String, Integer> getWidthHeight(final byte[] buff) {

		// An empty array yields an empty map, so callers must check for the keys; a null array
		// throws NullPointerException.
		Map<String, Integer> ret = new HashMap<String, Integer>();

		// サイズ取得
		if (buff.length > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
			ret.put("width", options.outWidth);
			ret.put("height", options.outHeight);
		}
		return ret;
	}

	/**
	 * uri から byte[]形式にするメソッド
	 *
	 * @return バイト配列。
	 */
	public static byte[] uri2data(Context context, Uri uriPict) {

		InputStream is = null;
		ByteArrayOutputStream baos = null;
		byte[] outputByteArray = null;

		try {
			is = context.getContentResolver().openInputStream(uriPict);
			baos = new ByteArrayOutputStream();
			byte[] byteArray = new byte[BUF_SIZE];
			int length;

			while ((length = is.read(byteArray)) > 0) {
				baos.write(byteArray, 0, length);
			}
			baos.close();
			is.close();

			// ByteArrayOutputStream keeps its contents after close, so reading them here is valid;
			// an empty source gives an empty array.
			outputByteArray = baos.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
				/* Nop */
			}
		}
		return outputByteArray;
	}

	/**
	 * Bitmapデータを文字列に変換します。
	 */
	public static String bitmap2HexData(Bitmap bitmap) {

		String ret = "";
		byte[] byteArray;

		if (bitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The bitmap is recompressed as JPEG at quality 80 before the bytes go to
			// CryptUtils.asHex; a null bitmap yields an empty string.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			byteArray = stream.toByteArray();
			ret = CryptUtils.asHex(byteArray);
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * 対象の画像を保存します
	 *
	 * @return 保存したファイルのパス。
	 * @throws Exception 対象画像が壊れている場合、または保存に失敗した場合。
	 */
	public static String saveDownloadFile(Context context, String sourcePath, byte[] data, String appName)
			throws Exception {

		String ret = "";
		Uri uri = null;

		// error チェック
		if (data == null || data.length <= 0) {
			// Null or empty data is rejected before any path is built or file opened.
			throw new Exception(context.getString(R.string.msg_destroy_image));
		}
		uri = Uri.parse(sourcePath);
		// If the URI has no path segment, fileNameOf returns null and the path built below ends in
		// "/null".
		String fileName = fileNameOf(uri);

		// アドレスを取得し、ファイルパスの作成
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// SDカードがマウントされていない場合はキャッシュに保存する
			ret = context.getCacheDir() + "/" + fileName;
		} else {
			// With external storage mounted, files go in a folder named by appName; mkdir creates
			// only that last level, and its result is ignored.
			ret = Environment.getExternalStorageDirectory().toString() + "/" + appName;
			if (!new File(ret).exists()) {
				new File(ret).mkdir();
			}
			ret += "/" + fileName;
		}
		File fwrite = new File(ret);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;

		try {
			fos = new FileOutputStream(fwrite, false);
			bos = new BufferedOutputStream(fos,BUF_SIZE);

			ContentValues values = new ContentValues();

			values.put(MediaColumns.TITLE, fileName);
			values.put(MediaColumns.DATA, ret);
			values.put(MediaColumns.DATE_MODIFIED,(System.currentTimeMillis() / 1000));

			if (ret.endsWith(".jpg")
					|| ret.endsWith(".JPG")
					|| ret.endsWith(".jpeg")
					|| ret.endsWith(".JPEG")) {
				values.put(MediaColumns.MIME_TYPE, "image/jpeg");
				// JPEG and PNG data are decoded and re-encoded at quality 100 through bos; if the
				// data does not decode, decodeByteArray returns null and compress throws a
				// NullPointerException, which leaves the method unwrapped.
				BitmapFactory.decodeByteArray(data,0,data.length)
						.compress(Bitmap.CompressFormat.JPEG,100,bos);
			} else if (ret.endsWith(".png")
					|| ret.endsWith(".PNG")) {
				values.put(MediaColumns.MIME_TYPE, "image/png");
				BitmapFactory.decodeByteArray(data,0,data.length)
						.compress(Bitmap.CompressFormat.PNG,100,bos);
			} else if (ret.endsWith(".gif")
					|| ret.endsWith(".GIF")) {
				values.put(MediaColumns.MIME_TYPE, "image/gif");
				// GIF and other bytes are written unchanged straight to fos, leaving bos empty, so
				// closing it adds nothing.
				fos.write(data);
			} else {
				// その他なら強制的にbmpとする
				values.put(MediaColumns.MIME_TYPE, "image/bmp");
				fos.write(data);
			}
			// Closing before the MediaStore insert ensures the file is complete when it is
			// registered; the repeat closes in finally swallow any exception.
			bos.close();
			fos.close();

			// ファイル保存後の後処理
			Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			context.getContentResolver().insert(contentUri, values);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			throw new Exception(
					String.format(context.getString(
							R.string.msg_application_failure_string), ex.getLocalizedMessage()));
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new Exception(context.getString(R.string.msg_failure_save_image));
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception ex) {
					/* Nop */
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
					/* Nop */
				}
			}
		}
		return ret;
	}

	/**
	 * URIの最後のパスセグメントからファイル名部分のみを返します。
	 */
	private static String fileNameOf(Uri uri) {
		// getLastPathSegment returns null for a URI without a path; getName drops any directory
		// part left in the decoded segment, so "a/b.jpg" becomes "b.jpg".
		String segment = uri.getLastPathSegment();
		if (segment == null) {
			return null;
		}
		return new File(segment).getName();
	}

	/**
	 * サムネイルを取得して返します。
	 *
	 * @param strUri ベースとなるURL
	 * @return サムネイルのビットマップイメージ
	 */
	public static Bitmap getThumbnail(Context context, String strUri) {

		Uri uri = Uri.parse(strUri);
		Cursor cursor = context.getContentResolver().query(uri,
				new String[]{MediaStore.Images.ImageColumns.DATA},null,null,null);
		// 行が無い（削除済み）またはパスが無い場合はサムネイルなし
		if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
			return null;
		}

		File file = new File(cursor.getString(0));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int width = options.outWidth;
		int height = options.outHeight;

		options.inJustDecodeBounds = false;

		if (Math.max(width, height) > 340) {

			// For 3000 x 2000: 3000 / 150 + 1 = 21, about 143 px before the decoder may round down
			// to a power of two. Images of 340 px or less decode at full size.
			int sampleSize = Math.max(width, height) / 150 + 1;

			options.inSampleSize = sampleSize;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		Matrix matrix = new Matrix();
		// If the file does not decode, bitmap is null and getWidth throws NullPointerException.
		int outWidth = bitmap.getWidth();
		int outHeight = bitmap.getHeight();

		// Landscape results are rotated 90 degrees, so the returned bitmap is never wider than
		// tall.
		if (outWidth > outHeight) {
			matrix.postRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, outWidth, outHeight
					, matrix, true);
		}

		return bitmap;
	}
}
