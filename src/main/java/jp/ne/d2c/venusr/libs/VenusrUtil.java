/*
 * Static helpers: one returns the Venus folder on mounted external storage with a trailing slash,
 * creating the folder if needed, or null; the other builds a browser-check header from a fixed key
 * plus today's Tokyo date, hashed through CommonUtil.
 */
package jp.ne.d2c.venusr.libs;

import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import jp.ne.d2c.venusr.UtilsLog;

public class VenusrUtil {
	private static final String TAG = "VenusrUtil";

	public static String GetStoragePath(){
		String ret = null;
		String state = Environment.getExternalStorageState();

		String outputdir = Environment.getExternalStorageDirectory()
				.toString();
		outputdir += "/Venus";
		// If external storage is not mounted, the method returns null without checking or creating
		// the folder.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File outFile = new File(outputdir);
			if (!outFile.exists()) {
				if( outFile.mkdir()){
					UtilsLog.printdLog(TAG, outputdir + "is created");
				}
				else{
					return ret;
				}
			}

			ret = outputdir + "/";

		}
		return ret;
	}

  
  
  /**
   * ブラウザチェック
   */
  public static String getBrowserCheckHeader() {
    String seedkey = "t2c0t29-6r0ws2r-ch2ck_";
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
    // Both the formatter and the calendar use Tokyo time, so the value changes at Tokyo midnight
    // whatever the device's time zone.
    String sdfj = sdf.format(Calendar.getInstance(TimeZone.getTimeZone ("Asia/Tokyo")).getTime());
    String headerString = seedkey + sdfj;
    try {
      // If hashing throws, the method returns the unhashed key-plus-date string.
      headerString = CommonUtil.md5String(headerString);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    
    return headerString;
  }  
}
