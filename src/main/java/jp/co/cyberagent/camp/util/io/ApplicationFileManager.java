/*
 * Reads, checks and writes small text files whose names come from TrackingConst.FILE_MAP, keyed by
 * a code. Reads and existence checks go either to the app's bundled assets or to its private
 * internal storage, chosen by the kind value passed to the private helpers, while writes only
 * target internal storage. Reads return just the first line and give null on any failure,
 * existence is decided by whether the file can be opened, and a failed write is raised as
 * ApplicationFileWriteException.
 */
package jp.co.cyberagent.camp.util.io;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import jp.co.cyberagent.camp.constant.TrackingConst;
import jp.co.cyberagent.camp.util.io.exception.ApplicationFileWriteException;

/**
 *  アプリケーション内のファイル入出力インタフェースクラスです。
 */
public final class ApplicationFileManager{

	/** アセットフォルダを表す値。 */
	private static int FILE_DEST_ASSETS = 1;
	/** アプリコンテキストを表す値。 */
	private static int FILE_DEST_CONTEXT = 2;

    /**
     * インスタンスの生成を禁止する。
     */
    private ApplicationFileManager(){
        super();
    }

    /**
     *  アプリケーションコンテキストのファイルの内容を取得する。
     *  @param context   コンテキストです。
     *  @param appliCode ファイルを特定するコードです。
     *  @return ファイルの1行目の値。
     */
    public static final String getApplicationContextValue(
    		final Context context, final String appliCode){

    	// Returns null both when the file is missing and when it is empty, since readLine gives
    	// null for an empty stream.
    	return getValue(context, appliCode, FILE_DEST_CONTEXT);

    }

    /**
     * アセットファイルの内容を取得する。
	 * @param context     UIアクティビティーです。
	 * @param attribute   取得する属性です。
     * @return 属性に紐づくバリュー
     */
    public static final String getAssetsValue(final Context context, final String attribute){

    	return getValue(context, attribute, FILE_DEST_ASSETS);

    }

    /**
     * ファイルの内容を取得する。
	 * @param context UIアクティビティーです。
	 * @param appliCode ファイルを特定するコードです。
	 * @param kind ファイルの種別です。
     * @return 属性に紐づくバリュー
     */
    private static String getValue(final Context context, final String appliCode, int kind){

        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String str = null;

        try {
            // Any kind other than FILE_DEST_ASSETS reads from internal storage; the code becomes a
            // file name through FILE_MAP.
            if(kind == FILE_DEST_ASSETS){
                is = context.getAssets().open(TrackingConst.FILE_MAP.get(appliCode));
            } else{
                is = context.openFileInput(TrackingConst.FILE_MAP.get(appliCode));
            }

            // The reader uses the platform default charset, as does the writer in saveValue, so
            // saved text reads back with the same decoding.
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            // Only the first line is returned: saving "abc\ndef" reads back "abc", and saving an
            // empty string reads back null.
            str = br.readLine();

        } catch (Exception e) {
            // 読み込めない場合はnullを返す
            str = null;
        } finally {
            try {
                if (br != null) {
					br.close();
				}
                if (isr != null) {
					isr.close();
				}
                if (is != null) {
					is.close();
				}
            } catch (IOException e) {
                // A close failure discards a line that was already read, so the caller sees null.
                str = null;
            }
        }
        return str;
    }

    /**
     * ファイルの存在チェックを行います。
     * @param context     UIアクティビティーです。
     * @param attribute   取得する属性です。
     * @return ファイルの有無。
     */
    public static final boolean isExistsApplicationContextFile(final Context context, final String attribute){
    	// Unlike the asset check, this passes the application context rather than the given one.
    	return isExistsFile(context.getApplicationContext(), attribute, FILE_DEST_CONTEXT);

    }

    /**
     * ファイルの存在チェックを行います。
     * @param context     UIアクティビティーです。
     * @param attribute   取得する属性です。
     * @return ファイルの有無。
     */
    public static final boolean isExistsAssetsFile(final Context context, final String attribute){
    	return isExistsFile(context, attribute, FILE_DEST_ASSETS);

    }

    /**
     * ファイルの存在チェックを行います。
     * @param context UIアクティビティーです。
     * @param code ファイルを特定するコードです。
     * @param kind ファイルの種別です。
     * @return ファイルの有無。
     */
    private static final boolean isExistsFile(final Context context, final String code, final int kind){

        InputStream is = null;
        boolean isExists = false;

        try {
            if (kind == FILE_DEST_ASSETS) {
				is = context.getAssets().open(TrackingConst.FILE_MAP.get(code));
            } else {
				is = context.openFileInput(TrackingConst.FILE_MAP.get(code));
            }

            // Opening either returns a stream or throws, so reaching this line means the file
            // exists.
            isExists = (is != null);

        } catch (IOException e) {
            // 開けない場合はファイルなしとする
        } finally {
        	try {
	            if (is != null) {
					is.close();
				}
        	} catch (IOException e) {
        		// A failed close turns an opened file into false.
        		isExists = false;
        	}
        }

        return isExists;

    }

    /**
     * アプリケーションコンテキストに値を保存する。
     * @param context     ファイルを保存する対象のコンテキストです。
     * @param code        ファイルを特定するためのコードです。
     * @param value       保存する文字列です。
	 * @throws ApplicationFileWriteException 書き込みの失敗を表す例外です。
     */
    public static final void saveApplicationContext(
    		final Context context,  final String code, final String value)
    				throws ApplicationFileWriteException {

    	saveValue(context, code, value);

    }

    /**
     * ファイルに保存する。
     * @param context 対象のコンテキストです。
     * @param code ファイルを特定するコードです。
     * @param value 属性値です。
	 * @throws ApplicationFileWriteException 書き込みの失敗を表す例外です。
     */
    private static void saveValue(final Context context, final String code, final String value)
    		throws ApplicationFileWriteException {

        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        FileOutputStream fos = null;

        try {
            // MODE_PRIVATE creates the file or truncates an existing one, so each save replaces
            // the earlier value rather than appending.
            fos = context.openFileOutput(TrackingConst.FILE_MAP.get(code), Context.MODE_PRIVATE);
            osw = new OutputStreamWriter(fos);
            bw = new BufferedWriter(osw);

            // No line terminator is written, matching getValue reading back one line.
            bw.write(value);

        } catch (Exception e) {
            // Every exception from opening or writing becomes the same
            // ApplicationFileWriteException, without the cause.
            throw new ApplicationFileWriteException();
        } finally {
            // Closing bw flushes its buffer, and a value shorter than the default 8192-character
            // buffer reaches the file only then, so a close failure also counts as a failed save.
            try {
                if (bw != null) {
					bw.close();
				}
                if (osw != null) {
					osw.close();
				}
                if (fos != null) {
					fos.close();
				}
            } catch (IOException e) {
                throw new ApplicationFileWriteException();
            }
        }
    }

}
