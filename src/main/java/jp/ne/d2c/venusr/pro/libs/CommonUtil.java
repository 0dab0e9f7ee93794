/*
 * Gathers device and crypto helpers. Interface MAC addresses are read through NetworkInterface
 * into a map and formatted as text. Device identifiers come from the Wi-Fi MAC, IMEI or serial and
 * are hashed with MD5. Several ids are AES-encrypted and Base64-encoded, and four of those methods
 * cache their result in the EncryptUtil singleton. md5String and sha1String share
 * bytesToHexString.
 */
package jp.ne.d2c.venusr.pro.libs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.brisarex.android.libs.AccessUtils;
import jp.co.brisarex.android.libs.CryptUtils;
import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.UtilsLog;

/**
 * 共通処理です
 */
public class CommonUtil {

    /**
     * Shared, reused buffer: getMacString and getMacAddressString both reset and fill it, so text
     * built here is valid only until the next call to either.
     */
    private static StringBuilder mStringBuilder = new StringBuilder();

	private static String TAG = "CommonUtil";

    public static String getMacAddressString(){
        Map<String, String> macs = getMacAddress();
        // Reset only after getMacAddress returns, because getMacString has filled this same buffer
        // for each interface.
        mStringBuilder.setLength(0);
        for (Map.Entry<String,String> e : macs.entrySet()) {
            mStringBuilder.append("intf name:"+e.getKey());
            mStringBuilder.append(", mac:"+e.getValue());
            mStringBuilder.append("\n");
        }
        return mStringBuilder.toString();
    }
    /**
     * Maps each named interface to its hex hardware address, or to null when it has none; on any
     * exception it logs and returns null instead of a map.
     */
    private static Map<String,String> getMacAddress() {
        HashMap<String,String> macs = new HashMap<String,String>();
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            UtilsLog.printdLog(TAG, "intf num:"+interfaces.size());
            for (NetworkInterface intf : interfaces) {

                String name = intf.getName();
                if(name==null) continue;

                byte[] raw = intf.getHardwareAddress();
                if(raw!=null) {
                    String mac = getMacString(raw);
                    macs.put(name,mac);
                    UtilsLog.printdLog(TAG, "intf name:"+name+", mac:"+mac);
                } else {
                    macs.put(name,null);
                    UtilsLog.printdLog(TAG, "intf name:"+name+", mac: null");
                }
            }
            return macs;
        } catch (Exception e) {
            Log.d(TAG, "exception occured:", e);
        }
        return null;
    }
    private static String getMacString(byte[] raw) {
        mStringBuilder.setLength(0);
        for( int i=0; i<raw.length; i++) {
            // Two lowercase hex digits per byte with no separators, so a 6-byte address gives 12
            // characters.
            mStringBuilder.append(String.format("%02x", raw[i]));
        }
        return mStringBuilder.toString();
    }

	/**
	 *  ネットワーク接続チェック
	 *  @param context　コンテキスト
	 *  @return <code> true </code> 正常、<code> false </code> 異常
	 */
	public static boolean reachable(Activity context) {
		return AccessUtils.isConnected(context);
	}

	/**
	 *  UserAgentを取得します
	 *  @param context　コンテキスト
	 *  @return UserAgent文字列
	 */
	public static String getUserAgent(Activity context) throws PackageManager.NameNotFoundException {
		PackageManager pManager = context.getPackageManager();
        PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

		// Builds e.g. "NBAAPP/1.0.0 (Name/12; Model; Android/4.4)" from the app name resource,
		// versionCode, Build.MODEL and Build.VERSION.RELEASE.
		StringBuffer sb = new StringBuffer();
		sb.append("NBAAPP/1.0.0 ");
		sb.append("("+context.getText(R.string.app_name)+"/"+pInfo.versionCode+"; ");
		sb.append(Build.MODEL+"; ");
		sb.append("Android/"+Build.VERSION.RELEASE+")");
		return sb.toString();
	}

	/**
	 *  基本ユニークIDを暗号化したIDを作成
	 *  @param context　コンテキスト
	 */
	public static void makeUniqueId(String uniqueid_base, Context context, StringBuffer hashedUnique, StringBuffer desUnique) throws Exception {
		// Results are appended after any existing buffer content: desUnique gets the base
		// encrypted with a resource key, and hashedUnique gets the SHA-1 hex of the salt resource
		// followed by the base.
		desUnique.append(encodeString(uniqueid_base, context.getString(R.string.seqlet_key1)));
    
		String hashStr = context.getString(R.string.security_salt) + uniqueid_base;
		hashedUnique.append(sha1String(hashStr));
	}

	
	/**
	 *  基本ユニークIDを暗号化したIDを作成
	 *  @param context　コンテキスト
	 *  @return m_did設定
	 */
	public static String makeUuid(Context context) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		
		// A new random UUID each call, so the result always differs; it is encrypted with
		// getAES256String_old and Base64-encoded with the standard alphabet and no line breaks.
		String uuid = UUID.randomUUID().toString();
		
		String retdata = Base64.encodeToString(CommonUtil.getAES256String_old(uuid, context.getString(R.string.pass_aes_uiid)), Base64.NO_WRAP);
		
		return retdata;
	}

	
	
	/**
	 *  基本ユニークIDを暗号化したIDを作成
	 *  @param context　コンテキスト
	 *  @return m_did設定
	 */
	public static String makeEncryptId(Context context){
		
		EncryptUtil util = EncryptUtil.getInstance();

		// Computed only when EncryptUtil returns null, then stored there. On any exception null is
		// returned and nothing is stored, so the next call tries again. URL_SAFE uses '-' and '_',
		// and NO_WRAP omits line breaks.
		String uuid = util.getEncryptId();
		if(uuid == null){
			String retdata = null;
			try {
				retdata = Base64.encodeToString(CommonUtil.getAES256String_new(util.getId(), util.getEncryptKey()), Base64.URL_SAFE | Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			util.setEncryptId(retdata);
			return retdata;
		}else{
			return uuid;
		}
	}
	
	/**
	 *  暗号化しているint
	 *  @param context　コンテキスト
	 *  @return Index
	 */
	public static String makeEncryptIndex(Context context){
		
		EncryptUtil util = EncryptUtil.getInstance();

		// Same cache-or-compute pattern as makeEncryptId, using the index value and its key.
		String index = util.getIndexKey();
		if(index == null){
			String retdata = null;
			try {
				retdata = Base64.encodeToString(CommonUtil.getAES256String_new(util.getIndex(), util.getIndexEncryptKey()), Base64.URL_SAFE | Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			util.setIndexKey(retdata);
			return retdata;
		}else{
			return index;
		}
	}

	/**
	 *  暗号化しているプリファレンスの名称
	 *  @param context　コンテキスト
	 *  @return Index
	 */
	public static String makeUniqueId(Context context){
		
		EncryptUtil util = EncryptUtil.getInstance();

		// Same cache-or-compute pattern, using the UId value and its own key.
		String uniqueId = util.getUniqueId();
		if(uniqueId == null){
			String retdata = null;
			try {
				retdata = Base64.encodeToString(CommonUtil.getAES256String_new(util.getUId(), util.getUniqueIdEncryptKey()), Base64.URL_SAFE | Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			util.setUniqueId(retdata);
			return retdata;
		}else{
			return uniqueId;
		}
	}

	
	/**
	 *  暗号化しているプリファレンスの名称
	 *  @param context　コンテキスト
	 *  @return Index
	 */
	public static String makeEncryptUniqueIdIndex(Context context){
		
		EncryptUtil util = EncryptUtil.getInstance();

		// Same cache-or-compute pattern, encrypting the unique index with the same key getter as
		// makeEncryptIndex.
		String index = util.getUniqueIdIndexKey();
		if(index == null){
			String retdata = null;
			try {
				retdata = Base64.encodeToString(CommonUtil.getAES256String_new(util.getUniqueIndex(), util.getIndexEncryptKey()), Base64.URL_SAFE | Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			util.setUniqueIdIndexKey(retdata);
			return retdata;
		}else{
			return index;
		}
	}

	
	/**
	 *  UGDI(Universal unique device id)を暗号化し作成
	 *  @param context　コンテキスト
	 *  @return
	 */
	public static String makeUgdi(Context context) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		//wifiのステータス取得
		//wifiOFFの状態ではmacアドレスが取れないのでwifiをONにする
		boolean onWifi = false;
		// When Wi-Fi is off it is switched on only long enough to read the MAC address, and
		// switched off again after getConnectionInfo.
		if(!wifiManager.isWifiEnabled()) {
			onWifi = true;
			wifiManager.setWifiEnabled(true);
		}
		
		// 認証されたネットワークに接続すると、MACアドレスが取得できます。
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String ugdi_base = wifiInfo.getMacAddress();
		if(onWifi) {
			wifiManager.setWifiEnabled(false);
		}
		
		// macaddressがnullの場合
		if(StringUtils.isEmpty(ugdi_base)) {
			// IMEIを取得
			TelephonyManager telephoneManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// Fallback order is the Wi-Fi MAC, then "I-" plus the IMEI, then "S-" plus
			// Build.SERIAL unless that is "unknown".
			String imei = telephoneManager.getDeviceId();
			if(!StringUtils.isEmpty(imei)) {
				ugdi_base = "I-" + imei;
			}
		}
		
		if(StringUtils.isEmpty(ugdi_base)) {
			// IMEIがない端末の場合(アプリキャッシュが可能な端末と思われる)
			String serial = Build.SERIAL;
			if(!StringUtils.isEmpty(serial) && !"unknown".equals(serial)) {
				ugdi_base = "S-" + serial;
			}
		}
		
		// If every source is empty, md5String throws IllegalArgumentException to the caller;
		// otherwise the result is 32 hex characters.
		String retdata = CommonUtil.md5String(ugdi_base);

		return retdata;
	}

	/**
	 *  アラート表示
	 *  @param title　タイトル
	 *  @param text　アラートテキスト
	 */
	public static void showAlert(String title, String text) {
	}

	/**
	 *  テキストの位置を調べる
	 *  @param str 検索文字
	 *  @param c   検索対象文字
	 *  @return 見つかった位置
	 */
	public static int indexOf(String str, String c) {
		return str.indexOf(c);
	}

	/**
	 *  バイト列を文字列に変換
	 *  @param data 変換対象バイト列
	 *  @return 文字列
	 */
	public static String data2str(byte[] data) {
		// Decodes with the platform default charset.
		return new String(data);
	}

	/**
	 *  MD5変換されたtext作成
	 *  @param base 変換対象文字
	 *  @return MD5ハッシュ
	 */
	public static String md5String(String base) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Null or empty input throws instead of hashing; the 16-byte digest becomes 32 hex
        // characters.
        if(StringUtils.isEmpty(base)) {
            throw new IllegalArgumentException("String base cannot be null or zero length");
        }
        
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(base.getBytes("UTF-8"));
        byte[] hash = digest.digest();
        return bytesToHexString(hash);
    }

	/**
	 *  SHA-1変換されたtext作成
	 *  @param base 変換対象文字
	 *  @return SHA-1ハッシュ
	 */
	public static String sha1String(String base) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Same guard as md5String; the 20-byte SHA-1 digest becomes 40 hex characters.
		if (StringUtils.isEmpty(base)) {
			throw new IllegalArgumentException("String base cannot be null or zero length");
		}
		
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.update(base.getBytes("UTF-8"));
		byte[] hash = digest.digest();
		return bytesToHexString(hash);
	}
	
	public static String encodeString(String base, String key)
			throws InvalidKeyException, IllegalBlockSizeException,
			NoSuchAlgorithmException, UnsupportedEncodingException, BadPaddingException, NoSuchPaddingException {
		// Delegates to CryptUtils, which chooses the cipher.
		return CryptUtils.encrypt(base, key);
	}

	public static byte[] getAES256String_old(String base, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		byte[] src = base.getBytes("UTF-8");
		
		byte[] key_byte = key.getBytes("UTF-8");
		// The UTF-8 key is copied into 32 zero bytes, so a shorter key is zero-padded and a key
		// over 32 bytes makes arraycopy throw.
		byte[] key_data = new byte[32];
		
		System.arraycopy(key_byte, 0, key_data, 0, key_byte.length);
		
		SecretKey secretkey = new SecretKeySpec(key_data, "AES");

		// The bare "AES" transformation leaves mode and padding to the provider default, and no IV
		// is passed.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, secretkey);
		return cipher.doFinal(src);
	}
	
	public static byte[] getAES256String_new(String base, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        final byte[] src = base.getBytes("UTF-8");
        
		byte[] key_byte = key.getBytes("UTF-8");
		byte[] key_data = new byte[32];
		
		// Key handling matches getAES256String_old: zero-padded to 32 bytes, throwing above 32.
		System.arraycopy(key_byte, 0, key_data, 0, key_byte.length);
		
		SecretKey secretkey = new SecretKeySpec(key_data, "AES");
		final SecureRandom instance = SecureRandom.getInstance("SHA1PRNG");
		
	    try {
	        // A fresh 16-byte IV on each call, so the same input encrypts differently each time.
	        final byte[] iv = instance.generateSeed(16);
	        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, secretkey, new IvParameterSpec(iv));
	        final byte[] enc = cipher.doFinal(src);

	        // Output is the IV followed by the ciphertext: a 5-byte input pads to one 16-byte
	        // block, giving 32 bytes.
	        final byte[] ret = new byte[iv.length + enc.length];
	        System.arraycopy(iv, 0, ret, 0, iv.length);
	        System.arraycopy(enc, 0, ret, iv.length, enc.length);
	        return ret;
	    } catch (final Exception e) {
	        // Any cipher failure is rethrown as an unchecked exception.
	        throw new RuntimeException(e);
	    }
	}

	private static String bytesToHexString(byte[] fromByte) {
		StringBuilder hexStrBuilder = new StringBuilder();
        for (int i = 0; i < fromByte.length; i++) {
            // Values below 0x10 get a leading zero so each byte is two characters: 0x0a gives
            // "0a", not "a".
            if((fromByte[i] & 0xFF) < 0x10) {
                hexStrBuilder.append("0");
            }
            
            hexStrBuilder.append(Integer.toHexString(fromByte[i] & 0xFF));
        }
        return hexStrBuilder.toString();
	}

}
