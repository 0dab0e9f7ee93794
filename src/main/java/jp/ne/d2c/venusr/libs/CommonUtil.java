/*
 * Gathers device identifiers, builds the user agent, hashes strings to hex and encrypts
 * identifiers with AES. Each Context-only make* method reads its plaintext and key from the
 * EncryptUtil singleton and encrypts with getAES256String_new. It then Base64-encodes the result
 * in URL-safe form and caches it in EncryptUtil, so later calls return the stored string. makeUgdi
 * tries the Wi-Fi MAC, then the IMEI, then the serial, and returns the MD5 hex of the first one
 * found. The MAC formatting methods share one static StringBuilder.
 */
package jp.ne.d2c.venusr.libs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.brisarex.android.libs.AccessUtils;
import jp.co.brisarex.android.libs.CryptUtils;
import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UtilsLog;

/**
 * 共通ロジッククラス
 *
 */
public class CommonUtil {
    private static String TAG = "CommonUtil";

    /**
     * getMacAddressString calls getMacAddress, which fills this builder through getMacString,
     * before clearing it with setLength(0). So the per-MAC text does not leak into the listing.
     */
    static private StringBuilder mStringBuilder = new StringBuilder();

    /**
     * 端末内のMACアドレスを文字列に変換して返します。
     *
     * @return Mac Address
     * */
    public static String getMacAddressString() {
        // Keys are interface names. Values are lowercase hex MACs or null. The order of lines
        // follows HashMap iteration and is not fixed.
        Map<String, String> macInfo = CommonUtil.getMacAddress();

        mStringBuilder.setLength(0);
        for (Map.Entry<String, String> entry : macInfo.entrySet()) {
            mStringBuilder.append("intf name:" + entry.getKey());
            mStringBuilder.append(", mac:" + entry.getValue());
            mStringBuilder.append("\n");
        }

        return new String(mStringBuilder.toString());
    }

    /**
     * 端末内のMACアドレスを取得します。
     *
     * @return Mac Address
     */
    private static Map<String, String> getMacAddress() {
        Map<String, String> macMap = new HashMap<String, String>();

        try {
            List<NetworkInterface> intfList = Collections
                    .list(NetworkInterface.getNetworkInterfaces());

            UtilsLog.printdLog(TAG, "intf num:" + intfList.size());
            for (NetworkInterface intf : intfList) {
                // インタフェース名
                String intfName = intf.getName();
                if (intfName != null) {
                    byte[] macBytes = intf.getHardwareAddress();

                    if (macBytes != null) {
                        String macStr = CommonUtil.getMacString(macBytes);
                        macMap.put(intfName, macStr);
                        UtilsLog.printdLog(TAG, "intf name:" + intfName
                                + ", mac:" + macStr);
                    } else {
                        // An interface with no hardware address is kept with a null value, which
                        // getMacAddressString prints as "mac:null".
                        macMap.put(intfName, null);
                        UtilsLog.printdLog(TAG, "intf name:" + intfName
                                + ", mac: null");
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "exception occured:", ex);
            // Any exception while listing interfaces returns null, not a partial map.
            return null;
        }

        return macMap;
    }

    /**
     * byteの配列から文字列に変換して返します。
     *
     * @return string
     * */
    private static String getMacString(byte[] mac) {
        mStringBuilder.setLength(0);
        for (int iIdx = 0; iIdx < mac.length; iIdx++) {
            // Each byte becomes two lowercase hex digits with no separator, e.g. {0x0a,
            // (byte)0xff} gives "0aff". A negative byte prints as its unsigned value.
            mStringBuilder.append(String.format("%02x", mac[iIdx]));
        }

        return mStringBuilder.toString();
    }

    /**
     * ネットワークに接続されているか判定します。<br>
     *
     * @param activity
     * @return 接続できた場合はtrue,そうでない場合はfalse
     */
    public static boolean reachable(Activity activity) {
        return AccessUtils.isConnected(activity);
    }

    /**
     * UserAgentを生成して返します。
     *
     * @param activity
     * @return UserAgent
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    public static String getUserAgent(Activity activity)
            throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo;
        packageInfo = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        StringBuffer strUserAgent = new StringBuffer();

        // With DBG_UA false the result reads "NBAAPP/1.0.0 (<app name>/<versionCode>; <model>;
        // Android/<release>)", e.g. "NBAAPP/1.0.0 (App/12; Model; Android/13)". With DBG_UA true
        // there is no parenthesis, and a fixed browser-style tail replaces the Android part.
        strUserAgent
                .append((!CommonDefine.DBG_UA) ? "NBAAPP/1.0.0 " : "HTTPREQTEST/1.2 ")
                .append((!CommonDefine.DBG_UA) ? "(" : "")
                .append(activity.getText(R.string.app_name) + "/"
                        + packageInfo.versionCode + "; ")
                .append(android.os.Build.MODEL + "; ")
                .append((!CommonDefine.DBG_UA) ? "Android/"
                        + android.os.Build.VERSION.RELEASE + ")"
                        : "M/62.5M Mobile Safari/537.4");

        return strUserAgent.toString();
    }

    /**
     * uniqueIdを生成します。<br>
     *
     * @param baseUniqueId
     * @param context
     * @param hashedUniqueId
     * @param desUniqueId
     * @throws Exception
     */
    public static void makeUniqueId(String baseUniqueId, Context context,
                                    StringBuffer hashedUniqueId, StringBuffer desUniqueId) throws Exception {

            // Results go into the caller's buffers. desUniqueId gets the CryptUtils encryption
            // first, so if that throws, neither buffer changes. hashedUniqueId gets the SHA-1 hex
            // of a resource salt followed by the base ID.
            desUniqueId.append(encodeString(baseUniqueId,
                    context.getString(R.string.seqlet_key1)));
            hashedUniqueId.append(CommonUtil.sha1String(context
                    .getString(R.string.security_salt) + baseUniqueId));

    }

    public static String makeUuid(Context context)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        // A new random UUID on each call, encrypted with a resource key and Base64-encoded without
        // line wraps.
        String uuid = UUID.randomUUID().toString();
        byte[] encrypted = getAES256String_old(uuid,
                context.getString(R.string.pass_aes_uiid));
        String encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        return encoded;
    }

    /**
     * 暗号化IDを生成します。
     *
     * @param context
     * @return 暗号化ID
     */
    public static String makeEncryptId(Context context) {

        // A non-null cached value is returned at once. The IV is random, so re-encrypting would
        // give a different string; the cache keeps the ID stable for later calls.
        EncryptUtil enUtil = EncryptUtil.getInstance();
        String strId = enUtil.getEncryptId();
        if (strId != null) {
            return strId;
        }
        byte[] encrypted;
        try {
            encrypted = getAES256String_new(enUtil.getId(),
                    enUtil.getEncryptKey());
        } catch (Exception e) {
            e.printStackTrace();
            // On failure nothing is cached, so the next call tries again.
            return null;
        }
        String encoded = Base64.encodeToString(encrypted, Base64.URL_SAFE
                | Base64.NO_WRAP);
        enUtil.setEncryptId(encoded);
        return encoded;
    }

    /**
     * Same flow as makeEncryptId, using the index value, the index key and the index cache slot.
     */
    public static String makeEncryptIndex(Context context) {

        EncryptUtil enUtil = EncryptUtil.getInstance();
        String indexKey = enUtil.getIndexKey();
        if (indexKey != null) {
            return indexKey;
        }
        byte[] encrypted;
        try {
            encrypted = getAES256String_new(enUtil.getIndex(),
                    enUtil.getIndexEncryptKey());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String encoded = Base64.encodeToString(encrypted, Base64.URL_SAFE
                | Base64.NO_WRAP);
        enUtil.setIndexKey(encoded);
        return encoded;
    }

    /**
     * Same flow, using the UId value, its own key and the unique-ID cache slot.
     */
    public static String makeUniqueId(Context context) {

        EncryptUtil enUtil = EncryptUtil.getInstance();
        String uniqueId = enUtil.getUniqueId();
        if (uniqueId != null) {
            return uniqueId;
        }
        byte[] encrypted;
        try {
            encrypted = getAES256String_new(enUtil.getUId(),
                    enUtil.getUniqueIdEncryptKey());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String encoded = Base64.encodeToString(encrypted, Base64.URL_SAFE
                | Base64.NO_WRAP);
        enUtil.setUniqueId(encoded);
        return encoded;
    }

    /**
     * Uses the same index encryption key as makeEncryptIndex but caches in a separate slot.
     */
    public static String makeEncryptUniqueIdIndex(Context context) {

        EncryptUtil enUtil = EncryptUtil.getInstance();
        String indexKey = enUtil.getUniqueIdIndexKey();
        if (indexKey != null) {
            return indexKey;
        }
        byte[] encrypted;
        try {
            encrypted = getAES256String_new(enUtil.getUniqueIndex(),
                    enUtil.getIndexEncryptKey());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String encoded = Base64.encodeToString(encrypted, Base64.URL_SAFE
                | Base64.NO_WRAP);
        enUtil.setUniqueIdIndexKey(encoded);
        return encoded;
    }

    /**
     * 文字列から指定した文字列の位置を返します。
     *
     * @param str
     * @param rep
     * @return index
     */
    public static int indexOf(String str, String rep) {
        return str.indexOf(rep);
    }

    /**
     * byteの配列から文字列に変換して返します。
     *
     * @param bArr
     * @return string
     */
    public static String data2str(byte[] bArr) {
        return new String(bArr);
    }

    /**
     * 文字列のMD5ハッシュを16進表記の文字列で返します。
     *
     * @param str
     * @return string
     */
    public static String md5String(String str) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        // Input that StringUtils.isEmpty reports as empty is rejected before hashing.
        if (StringUtils.isEmpty(str)) {
            throw new IllegalArgumentException(
                    "String base cannot be null or zero length");
        }

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(str.getBytes("UTF-8"));
        // MD5 gives 16 bytes, so the result is 32 hex characters.
        return CommonUtil.bytesToHexString(md.digest());
    }

    public static void showAlert(String title ,String msg) {
    }

    /**
     * 20バイトのハッシュを16進表記の文字列に変換して返します。
     *
     * @param str
     * @return string
     */
    public static String sha1String(String str)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        if (StringUtils.isEmpty(str)) {
            throw new IllegalArgumentException(
                    "String base cannot be null or zero length");
        }

        // SHA-1 gives 20 bytes, so the result is 40 hex characters.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(str.getBytes("UTF-8"));
        return CommonUtil.bytesToHexString(md.digest());
    }

    /**
     * 暗号化処理を行います。
     *
     * @param str
     * @param pass
     * @return String
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static String encodeString(String str, String pass)
            throws InvalidKeyException, IllegalBlockSizeException,
            NoSuchAlgorithmException, UnsupportedEncodingException,
            BadPaddingException, NoSuchPaddingException {

        // The cipher, mode and output format are whatever CryptUtils.encrypt uses.
        return CryptUtils.encrypt(str, pass);
    }

    /**
     * 暗号化処理を行います。
     *
     * @param str
     * @param pass
     * @return byte[]
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static byte[] getAES256String_old(String str, String pass)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        byte[] cipherBytes = null;

        // The key is pass as UTF-8, zero-padded to 32 bytes. A 5-byte pass leaves 27 zero bytes. A
        // pass longer than 32 bytes makes arraycopy throw.
        byte[] bytes = str.getBytes("UTF-8");
        byte[] keybyte = pass.getBytes("UTF-8");
        byte[] key = new byte[32];
        System.arraycopy(keybyte, 0, key, 0, keybyte.length);
        SecretKeySpec secureKey = new SecretKeySpec(key, "AES");
        // Plain "AES" takes the provider's default mode and padding with no IV, so the same input
        // and key give the same bytes on every call.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secureKey);
        cipherBytes = cipher.doFinal(bytes);
        return cipherBytes;
    }

    /**
     * AES256暗号化処理を行います。
     *
     * @param str
     * @param pass
     * @return byte[]
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static byte[] getAES256String_new(String str, String pass)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        byte[] cipherBytes = null;

        byte[] bytes = str.getBytes("UTF-8");
        byte[] keybyte = pass.getBytes("UTF-8");
        // Key derivation is the same as in getAES256String_old: zero-padded to 32 bytes, and a
        // pass over 32 bytes throws.
        byte[] key = new byte[32];
        System.arraycopy(keybyte, 0, key, 0, keybyte.length);
        SecretKeySpec secureKey = new SecretKeySpec(key, "AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        try {
            // 16 random bytes, the AES block size, become the CBC IV, so the same plaintext
            // encrypts differently on each call.
            byte[] iv = sr.generateSeed(16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secureKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(bytes);
            // The output is the IV followed by the ciphertext. A 36-byte input pads to 48 bytes,
            // giving 64 in total, and a decryptor must take the first 16 bytes as the IV.
            cipherBytes = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, cipherBytes, 0, iv.length);
            System.arraycopy(encrypted, 0, cipherBytes, iv.length,
                    encrypted.length);
            return cipherBytes;
        } catch (Exception e) {
            // Failures after the key setup come back unchecked. The make* callers catch them as
            // Exception and return null.
            throw new RuntimeException(e);
        }
    }

    /**
     * byteの配列を16進表記の文字列に変換します。
     *
     * @param fromByte
     * @return string
     */
    private static String bytesToHexString(byte[] fromByte) {
        StringBuilder strBuilder = new StringBuilder();
        for (int iIdx = 0; iIdx < fromByte.length; iIdx++) {
            // Integer.toHexString drops leading zeros, so bytes below 0x10 get a "0" added: 0x0a
            // becomes "0a", not "a".
            if ((fromByte[iIdx] & 0xff) < 0x10) {
                strBuilder.append("0");
            }
            // bits(1byte)に対しAND演算し、上位24bitを削除
            strBuilder.append(Integer.toHexString(fromByte[iIdx] & 0xFF)); // 00000000 00000000 00000000
            // 11111111 -> 11111111
        }

        return strBuilder.toString();
    }

    /**
     * ugdiを生成します。
     *
     * @param context
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidKeyException
     */
    public static String makeUgdi(Context context)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException {
        String ugdi;
        String wifiMacAddr;
        String deviceId;
        String serial;
        // デバイス情報を取得しているオブジェクトを生成
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        // 無線LANが有効かどうかチェック
        boolean mWifiPreviouslyEnabled = wifiManager.isWifiEnabled();
        // Wi-Fi is switched on only when it was off, and switched back off after the MAC is read,
        // so its earlier state is restored.
        if (!mWifiPreviouslyEnabled) {
            wifiManager.setWifiEnabled(true); // 有効化
        }

        // MACアドレス取得
        wifiMacAddr = wifiManager.getConnectionInfo().getMacAddress();
        // A null or empty MAC leaves ugdi empty, which moves on to the IMEI below.
        ugdi = wifiMacAddr;

        // 無線LANを有効化していた場合
        if (!mWifiPreviouslyEnabled) {
            wifiManager.setWifiEnabled(false); // 元の状態に戻す
        }

        // The "I-" and "S-" prefixes keep IMEI-based and serial-based values apart from a MAC and
        // from each other before hashing.
        if (StringUtils.isEmpty(ugdi)) {
            // IMEI取得
            deviceId = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

            // 判定
            if (!StringUtils.isEmpty(deviceId)) {
                // The IMEI is used only when it is non-empty.
                ugdi = "I-" + deviceId;
            }
        }

        // A serial of "unknown" counts as missing. If all three sources are empty, md5String
        // throws IllegalArgumentException, so the caller gets no ID.
        if (StringUtils.isEmpty(ugdi)) {
            // シリアル番号取得
            serial = android.os.Build.SERIAL;
            // 判定
            if (!StringUtils.isEmpty(serial) && !"unknown".equals(serial))
                ugdi = "S-" + serial;
        }

        // MD5を返す
        return CommonUtil.md5String(ugdi);
    }

}
