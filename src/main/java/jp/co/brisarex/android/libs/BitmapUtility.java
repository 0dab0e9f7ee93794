/*
 * Static helpers for bitmaps. They rotate landscape images to portrait, load a size-reduced bitmap
 * from a file or content Uri, and convert between bitmaps and PNG byte arrays. getBitmapForUri
 * opens each file twice: the first decode reads only the image size, and the second decodes it
 * scaled against the screen width.
 */
package jp.co.brisarex.android.libs;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ビットマップユーティリティ。
 */
public class BitmapUtility {

	/**
     * コンストラクタ。外部からの生成は出来ない
     */
	private BitmapUtility() {
		
	}

    /**
     * 回転（横→縦）
     * 
     * @param tempBitmap Bitmapデータ
     * @return 回転後のBitmapデータ
     */
    public static Bitmap rotateBitmap( final Bitmap tempBitmap ){
        Bitmap originalBitmap = tempBitmap;
        // Equal width and height also pass this test, so a square image is rotated too; a portrait
        // image is returned as the same object. For example, a 640x480 bitmap becomes 480x640.
        if ( originalBitmap.getWidth() >= originalBitmap.getHeight() ){
            final int w = originalBitmap.getWidth();
            final int h = originalBitmap.getHeight();
            final Matrix m1 = new Matrix();
            m1.postRotate(90);
            originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, w, h, m1, true);
        }
        return originalBitmap;
    }

    /**
     * 指定したＵｒｉからBitmapを取得する。
     * 
     * @param uri　取得する画像のＵｒｉ（ＦｉｌｅまたはＣｏｎｔｅｎｔ形式）
     * @param objContext　画面幅を取得するコンテキスト
     * @return 取得したBitmap
     */
    public static Bitmap getBitmapForUri( final Uri uri, final Context objContext ){
        // The screen width is the target that the longer side of the image is compared against.
        final int nOutWidth = ( (WindowManager)objContext.getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay().getWidth();
        Bitmap bmp = null;
        Uri tempUri = null;
        String strFilePath = "";
        tempUri = uri;
        if( tempUri != null ){
            // The Uri string is searched for "file:" or "content:" anywhere in it; any other form
            // returns null.
            if( tempUri.toString().indexOf( "file:" ) > -1 ){
                strFilePath = tempUri.getPath();
            }else if( tempUri.toString().indexOf( "content:" ) > -1 ){
                // A content Uri is resolved to a file path through the DATA column. No cursor, no
                // row or a null path gives no bitmap.
                final Cursor c = objContext.getContentResolver().query( tempUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null );
                if( c == null ){
                    return bmp;
                }
                strFilePath = c.moveToFirst() ? c.getString(0) : null;
                c.close();
                if( strFilePath == null ){
                    return bmp;
                }
            }else{
                return bmp;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the first pass fills only outWidth and outHeight and
            // returns no bitmap, so bmp is still null after it.
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            int num = 0;
            try {
                FileInputStream inputStream =new FileInputStream(strFilePath);
                bmp = BitmapFactory.decodeStream(inputStream, null, options);
                final int nImageWidth = options.outWidth;
                final int nImageHeight = options.outHeight;
                final int maxImagePixels = Math.max(nImageWidth, nImageHeight);
                // The sample size is the longer side divided by the screen width, plus one. A
                // 3264x2448 image on a 720-wide screen gives 3264/720 = 4, plus 1, so 5. If the
                // longer side fits the screen, num stays 0 and the image is decoded without
                // reduction.
                if(nOutWidth < maxImagePixels){
                    num = (Math.max(nImageWidth, nImageHeight)) / nOutWidth + 1;
                }
                inputStream.close();
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inSampleSize = num;
                // The stream is opened again because the first decode has already read through it.
                inputStream = new FileInputStream(strFilePath);
                bmp = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            } catch (FileNotFoundException e) {
                // A missing or unreadable file is only logged; the method then returns whatever
                // bmp holds, usually null.
                Log.d(objContext.getClass().getName(), e.getMessage() );
            } catch (IOException e) {
                Log.d(objContext.getClass().getName(), e.getMessage() );
            }
        }
        return bmp;
    }

    /**
     * ビットマップからバイト配列に変換する。
     *
     * @param bitmap ビットマップ
     * @return バイト配列
     */
    public static byte[] bitmapToByteArray( final Bitmap bitmap ) {
        byte[] bytes = null;
        try {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );
            bytes = stream.toByteArray();
            stream.close();
        } catch ( IOException e ) {
        }
        return bytes;
    }

    /**
     * バイト配列からビットマップに変換する
     *
     * @param bytes バイト配列
     * @return ビットマップ
     */
    public static Bitmap byteArrayToBitmap( final byte[] bytes ) {
        // The array must not be null because its length is read; data that cannot be decoded gives
        // null from BitmapFactory.
        return BitmapFactory.decodeByteArray( bytes, 0, bytes.length );
    }

}
