/*
 * Keeps one shared instance that stores small per-install strings (an encryption id, index keys, a
 * unique id, push tokens) as one-line files, and hands out keys decrypted from strings that native
 * code supplies. setContext must run first: it sets the base directory under the app's files dir,
 * reads ANDROID_ID into mId and builds mUId. Every stored file lives in one subfolder, and that
 * subfolder's name and each file's name are the SHA-1 hex of a string from a native method. Each
 * get/set pair first calls checkPath to create that folder. Key getters fetch a Base64 string from
 * native code, decode it and Blowfish-decrypt it with the encrypt_key resource.
 */
package jp.ne.d2c.venusr.libs;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.brisarex.android.libs.CryptUtils;
import jp.ne.d2c.venusr.R;

/**
 * 暗号化ユーティリティ
 */
public class EncryptUtil {

    /**
     * Created lazily by getInstance and shared by every caller, so the context and ids set through
     * setContext apply to all of them.
     */
    private static EncryptUtil sInstance;

    static {
        // Both native libraries load once when the class initializes; every native method below
        // resolves against them.
        System.loadLibrary("Encryption");
        System.loadLibrary("Mongoose");
    }

    // setContext sets this to the app's private files directory.
    private static String sBase = null;

    /**
     * Every path builder and key getter reads string resources through this; it stays null until
     * setContext runs.
     */
    private Context mContext = null;
    /**
     * The device's ANDROID_ID, passed to NativeGetAESKey and NativeGetIndex.
     */
    private String mId = null;
    /**
     * 32 hex characters from makeUniqueId, drawn fresh on each setContext call; a value that must
     * last across runs has to be stored, for example with setUniqueId.
     */
    private String mUId = null;

    /**
     * Creates the instance on the first call and returns that same one afterwards; it has no
     * context until setContext is called.
     */
    public static EncryptUtil getInstance() {
        if (sInstance == null) {
            sInstance = new EncryptUtil();
        }
        return sInstance;
    }

    /**
     * Call this before any other instance method, because checkPath and every key getter
     * dereference mContext. Calling it again replaces the context and draws a new random mUId.
     */
    public void setContext(Context context) {
        mContext = context;
        sBase = context.getFilesDir().getAbsolutePath() + "/";
        mId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Runs after mContext is assigned, because makeUniqueId reads the secret_key resource
        // through it.
        mUId = makeUniqueId();
    }

    // 暗号化キー取得
    public String getEncryptId(){
        // Makes sure the base directory and the hashed subfolder exist; if mkdirs fails, nothing
        // is read and null is returned.
        if (!checkPath()) {
            return null;
        }
        File key = getKeyFile();
        if (key == null) {
            return null;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(key));
            // Only the first line is returned. A missing file raises FileNotFoundException, which
            // the catch turns into null, so null means both never set and unreadable.
            return br.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 暗号化キーセット
    public void setEncryptId(String uuid) {
        if (!checkPath()) {
            return;
        }
        File key = getKeyFile();
        if (key == null) {
            return;
        }
        FileWriter fw = null;
        try {
            // FileWriter truncates the file, so each call replaces the previous value. Write
            // errors are ignored, so the caller cannot tell whether the value was stored.
            fw = new FileWriter(key);
            // No newline is written, so the matching getter's readLine returns the whole value; a
            // value that contains a line break would come back cut at that break.
            fw.write(uuid);
        } catch (Exception e) {
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // インデックスキー取得
    public String getIndexKey(){
        if (!checkPath()) {
            return null;
        }
        File key = getIndexFile();
        if (key == null) {
            return null;
        }
        BufferedReader br = null;
        try {
            // Same read path as getEncryptId, against the index-key file; null covers a missing
            // folder, a missing file and a read error.
            br = new BufferedReader(new FileReader(key));
            return br.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // インデックスセット
    public void setIndexKey(String indexkey) {
        if (!checkPath()) {
            return;
        }
        File key = getIndexFile();
        if (key == null) {
            return;
        }
        FileWriter fw = null;
        try {
            // Overwrites the index-key file; like setEncryptId, failures are silent.
            fw = new FileWriter(key);
            fw.write(indexkey);
        } catch (Exception e) {
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // ユニークID取得
    public String getUniqueId(){
        if (!checkPath()) {
            return null;
        }
        File key = getUniqueIdFile();
        if (key == null) {
            return null;
        }
        BufferedReader br = null;
        try {
            // Reads the stored unique id, which is independent of the mUId freshly generated in
            // setContext.
            br = new BufferedReader(new FileReader(key));
            return br.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ユニークIDセット
    public void setUniqueId(String uniqueId) {
        if (!checkPath()) {
            return;
        }
        File key = getUniqueIdFile();
        if (key == null) {
            return;
        }
        FileWriter fw = null;
        try {
            // Persists a unique id so it outlives the process; mUId itself is not changed by this
            // call.
            fw = new FileWriter(key);
            fw.write(uniqueId);
        } catch (Exception e) {
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // インデックスキー取得
    public String getUniqueIdIndexKey(){
        if (!checkPath()) {
            return null;
        }
        File key = getUniqueIdIndexFile();
        if (key == null) {
            return null;
        }
        BufferedReader br = null;
        try {
            // Same single-line read as the others, against the unique-id index file.
            br = new BufferedReader(new FileReader(key));
            return br.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // インデックスセット
    public void setUniqueIdIndexKey(String indexkey) {
        if (!checkPath()) {
            return;
        }
        File key = getUniqueIdIndexFile();
        if (key == null) {
            return;
        }
        FileWriter fw = null;
        try {
            // Overwrites the unique-id index file; failures are silent.
            fw = new FileWriter(key);
            fw.write(indexkey);
        } catch (Exception e) {
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // GCM登録IDゲッター
    public String getGcmId(){
        if (!checkPath()) {
            return null;
        }
        File key = getGcmFile();
        if (key == null) {
            return null;
        }
        BufferedReader br = null;
        try {
            // Returns the stored GCM registration id, or null when it was never written or cannot
            // be read.
            br = new BufferedReader(new FileReader(key));
            return br.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // GCM登録IDセッター
    public void setGcmId(String indexkey) {
        if (!checkPath()) {
            return;
        }
        File key = getGcmFile();
        if (key == null) {
            return;
        }
        
        // Unlike the first four setters, a failed write here is logged under the GCM tag instead
        // of being dropped.
        FileWriter fw = null;
        try {
            fw = new FileWriter(key);
            fw.write(indexkey);
        } catch (Exception e) {
            Log.e("GCM", "Can't write Gcm ID.", e);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // FCMトークン取得
    public String getFcmToken(){
        if (!checkPath()) {
            return null;
        }
        File key = getFcmFile();
        if (key == null) {
            return null;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(key));
            // Returns the stored FCM token, or null when it was never written or cannot be read.
            return br.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // FCMトークンセット
    public void setFcmToken(String indexkey) {
        if (!checkPath()) {
            return;
        }
        File key = getFcmFile();
        if (key == null) {
            return;
        }
        
        // Overwrites any earlier token; failures are logged under the FCM tag.
        FileWriter fw = null;
        try {
            fw = new FileWriter(key);
            fw.write(indexkey);
        } catch (Exception e) {
            Log.e("FCM", "Can't write FCM Token.", e);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public String getId(){
        return mId;
    }
    
    public String getUId(){
        return mUId;
    }

    // キー取得
    public String getEncryptKey() {
        // Native code returns an encoded key for the device id; a null from native code is passed
        // straight back to the caller.
        String cryptKey = NativeGetAESKey(mId);
        if (cryptKey == null) {
            return null;
        }
        // The native string is URL-safe Base64 with no line wrapping. It is decoded to bytes and
        // Blowfish-decrypted with the encrypt_key resource, and a decrypt failure also yields
        // null.
        return decrypt(mContext.getString(R.string.encrypt_key), decodeBase64(cryptKey));
    }

    // インデックスキー取得
    public String getIndexEncryptKey() {
        // Takes no id, unlike getEncryptKey, but follows the same decode-and-decrypt path.
        String cryptKey = NativeGetIndexEncryptKey();
        if (cryptKey == null) {
            return null;
        }
        return decrypt(mContext.getString(R.string.encrypt_key), decodeBase64(cryptKey));
    }

    // ユニークIDキー取得
    public String getUniqueIdEncryptKey() {
        // Same as getEncryptKey except that mUId, not mId, goes to the native call.
        String cryptKey = NativeGetAESKey(mUId);
        if (cryptKey == null) {
            return null;
        }
        return decrypt(mContext.getString(R.string.encrypt_key), decodeBase64(cryptKey));
    }

    // インデックス取得
    public String getIndex() {
        // Only -1 from native code counts as no index and maps to null; any other int becomes its
        // decimal string, so 7 gives "7" and -2 gives "-2".
        int index = NativeGetIndex(mId);
        if (index == -1) {
            return null;
        }
        return String.valueOf(index);
    }

    // ユニークインデックス取得
    public String getUniqueIndex() {
        // Same mapping as getIndex, using mUId and the unique-id native lookup.
        int index = NativeGetUniqueIdIndex(mUId);
        if (index == -1) {
            return null;
        }
        return String.valueOf(index);
    }

    // 新規インストールフラグ所得
    public boolean isUpdate() {
        // Returns true while the flag file is absent, that is, until setUpdate has run. This
        // method skips checkPath, so a missing subfolder also makes it return true.
        File key = getUpdateFlagFile();
        return !key.exists();
    }

    // アップデートフラグを立てる
    public void setUpdate() {
        File key = getUpdateFlagFile();
        try {
            // createNewFile returns false and changes nothing when the file already exists, so
            // repeated calls leave one flag. An IOException, such as a missing subfolder, is
            // ignored and the flag stays unset.
            key.createNewFile();
        } catch (IOException e) {
        }
    }

    // ランダム文字列を生成
    public String getRandomString(int cnt) {
        Random cRandom = new SecureRandom();// 乱数生成器
        StringBuffer sb = new StringBuffer();
        // Each of the cnt characters is drawn from the 62-character alphabet; nextInt(62) returns
        // 0 to 61, exactly its valid indexes. A cnt of 0 or less gives an empty string.
        for (int i = 0; i < cnt; i++) {
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(cRandom
                    .nextInt(62)));
        }
        return sb.toString();
    }

    // ディレクトリ準備
    private boolean checkPath() {
        // The base directory is checked first and then the subfolder inside it.
        String[] path = new String[2];
        path[0] = sBase;
        // The subfolder name is the SHA-1 hex of a native string derived from the compare_name
        // resource. Every file getter recomputes the same name, so checkPath and those getters
        // must stay in step.
        String folderName = NativeGetFolderName(mContext.getString(R.string.compare_name));
        path[1] = sBase + sha1String(folderName);

        for (String p : path) {
            File f = new File(p);
            if (!f.exists()) {
                // An existing directory is left alone; only a failed mkdirs on a missing one
                // returns false.
                if (!f.mkdirs()) {
                    return false;
                }
            }
        }
        return true;
    }

    // キー読み込み用ファイル
    private File getKeyFile() {
        // Builds sBase + sha1(folder name) + "/" + sha1(native file name), inside the folder
        // checkPath creates. The File is returned whether or not anything exists at that path.
        StringBuilder builder = new StringBuilder();
        builder.append(sBase);

        String folderName = NativeGetFolderName(mContext.getString(R.string.compare_name));
        builder.append(sha1String(folderName));
        builder.append("/");
        builder.append(sha1String(NativeGetEncryptFileName()));

        return new File(builder.toString());
    }

    // インデックスキー読み込み用ファイル
    private File getIndexFile() {
        // Same layout as getKeyFile, hashing the native index file name.
        StringBuilder builder = new StringBuilder();
        builder.append(sBase);

        String folderName = NativeGetFolderName(mContext.getString(R.string.compare_name));
        builder.append(sha1String(folderName));
        builder.append("/");
        builder.append(sha1String(NativeGetIndexFileName()));

        return new File(builder.toString());
    }

    // ユニークID読み込み用ファイル
    private File getUniqueIdFile() {
        // Same layout as getKeyFile, hashing the native unique-id file name.
        StringBuilder builder = new StringBuilder();
        builder.append(sBase);
        

        String folderName = NativeGetFolderName(mContext.getString(R.string.compare_name));
        builder.append(sha1String(folderName));
        builder.append("/");
        builder.append(sha1String(NativeGetUniqueIdFileName()));
        

        return new File(builder.toString());
    }

    // インデックスキー読み込み用ファイル
    private File getUniqueIdIndexFile() {
        // Same layout, hashing the native unique-id index file name.
        StringBuilder builder = new StringBuilder();
        builder.append(sBase);
        String folderName = NativeGetFolderName(mContext.getString(R.string.compare_name));
        builder.append(sha1String(folderName));
        builder.append("/");
        builder.append(sha1String(NativeGetUniqueIdIndexFileName()));
        return new File(builder.toString());
    }

    // GCM登録ID読み込み用ファイル
    private File getGcmFile() {
        // Same layout, hashing the native GCM file name.
        StringBuilder builder = new StringBuilder();
        builder.append(sBase);
        String folderName = NativeGetFolderName(mContext.getString(R.string.compare_name));
        builder.append(sha1String(folderName));
        builder.append("/");
        builder.append(sha1String(NativeGetGcmFileName()));
        return new File(builder.toString());
    }
    
    // FCMトークン読み込み用ファイル
    private File getFcmFile() {
        // Same layout, hashing the native FCM file name.
        StringBuilder builder = new StringBuilder();
        builder.append(sBase);
        String folderName = NativeGetFolderName(mContext.getString(R.string.compare_name));
        builder.append(sha1String(folderName));
        builder.append("/");
        builder.append(sha1String(NativeGetFcmFileName()));
        return new File(builder.toString());
    }

    // アップデートフラグ用ファイル
    private File getUpdateFlagFile() {
        // Same layout, hashing the native update-flag file name; isUpdate and setUpdate test only
        // whether this file exists.
        StringBuilder builder = new StringBuilder();
        builder.append(sBase);

        String folderName = NativeGetFolderName(mContext.getString(R.string.compare_name));
        builder.append(sha1String(folderName));
        builder.append("/");
        builder.append(sha1String(NativeGetUpdateFlagFileName()));

        return new File(builder.toString());
    }

    // ユニークID生成
    private String makeUniqueId() {
        // Hashes 16 random characters followed by the secret_key resource and keeps the first 32
        // hex characters of the digest. The input is never empty, so sha1String's empty check
        // never fires here.
        StringBuffer idStr = new StringBuffer();
        idStr.append(sha1String(getRandomString(16) + mContext.getString(R.string.secret_key)));
        return idStr.toString().substring(0, 32);
    }

// JNIラッパー----------------------------------------------------------------------------
    public String encodeString(String base, String key) {
        // Any exception from CryptUtils.encrypt is printed and null is returned, so null signals
        // failure.
        String encrypt = null;
        try {
            encrypt = CryptUtils.encrypt(base, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypt;
    }

    public String sha1String(String base) {
        // Null or empty input is rejected before hashing, so a path builder throws if a native
        // name comes back empty.
        if (jp.co.brisarex.android.libs.StringUtils.isEmpty(base)) {
            throw new IllegalArgumentException("String base cannot be null or zero length");
        }
        String sha1 = null;
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.update(base.getBytes("UTF-8"));
            byte[] digest = crypt.digest();
            // The digest is read as a non-negative integer (signum 1) and printed in base 16.
            // Leading zero digits are dropped, so the result has 40 characters only when the first
            // digest byte is 0x10 or more. Any exception leaves null.
            BigInteger hash = new BigInteger(1, digest);
            sha1 = hash.toString(16);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sha1;
    }

    /**
     * Each native name getter supplies a raw string that is SHA-1 hashed into a file name; only
     * the hash appears on disk.
     */
    public native String NativeGetEncryptFileName();

    public native String NativeGetIndexFileName();

    public native String NativeGetUniqueIdFileName();
    
    public native String NativeGetUniqueIdIndexFileName();
    
    public native String NativeGetGcmFileName();
    
    public native String NativeGetFcmFileName();

    public native String NativeGetUpdateFlagFileName();

    /**
     * Receives the compare_name resource and returns the string hashed into the subfolder name.
     */
    public native String NativeGetFolderName(String name);

    /**
     * Returns a URL-safe Base64 string for the given id, or null, which the key getters pass
     * through.
     */
    public native String NativeGetAESKey(String mId);

    public native String NativeGetIndexEncryptKey();

    /**
     * Callers treat -1 as no index.
     */
    public native int NativeGetIndex(String mId);
    
    public native int NativeGetUniqueIdIndex(String uniqueId);

    private byte[] decodeBase64(String encoded) {
        // URL_SAFE expects '-' and '_' in place of '+' and '/', and NO_WRAP expects no line
        // breaks. Malformed input makes Base64.decode throw IllegalArgumentException, which the
        // key getters do not catch.
        return Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private String decrypt(String key, byte[] str) {
        Cipher cipher = null;
        String decrypt = null;
        // The key bytes come from the platform default charset, and the plaintext is decoded with
        // that same charset.
        SecretKeySpec newKey = new SecretKeySpec(key.getBytes(), "Blowfish");
        // BlowfishのCipherを取得
        try {
            // Cipher.getInstance("Blowfish") uses the provider's default mode and padding. Any
            // failure, including a wrong key that breaks the padding, is printed and null is
            // returned.
            cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, newKey);
            // 暗号文を復号
            byte[] decryptString = cipher.doFinal(str);
            // 復号した文字列
            decrypt = new String(decryptString);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypt;
    }

    /**
     * mongoose http server
     */
    public native boolean startMongoose(int port, String documentRoot);

    /**
     * Native counterpart to startMongoose, which takes a port and a document root for the embedded
     * HTTP server.
     */
    public native void stopMongoose();
}
