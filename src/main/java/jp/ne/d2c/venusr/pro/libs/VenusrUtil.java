package jp.ne.d2c.venusr.pro.libs;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class VenusrUtil {

  
  
  /**
   * ブラウザチェック
   */
  public static String getBrowserCheckHeader() {
    String seedkey = "t2c0t29-6r0ws2r-ch2ck_";
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
    String sdfj = sdf.format(Calendar.getInstance(TimeZone.getTimeZone ("Asia/Tokyo")).getTime());
    String headerString = seedkey + sdfj;
    try {
      headerString = CommonUtil.md5String(headerString);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    
    return headerString;
  }  
}
