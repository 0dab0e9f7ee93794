/*
 * Holds per-install identifiers and keys for the app in small one-line files under the app's
 * private files directory. The directory and file names are SHA-1 hex digests of names returned by
 * native methods from the loaded libraries. setContext must be called on the shared instance
 * before any other method: it fixes the base path, the device ANDROID_ID (mId) and a freshly
 * generated unique id (mUId). Each getter/setter pair checks or creates the folder, then reads or
 * overwrites one file. The key getters take Base64 text from native code, decode it, and decrypt
 * it with Blowfish using the encrypt_key string resource.
 */
package jp.ne.d2c.venusr.pro.libs;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.brisarex.android.libs.CryptUtils;
import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.pro.R;

public class EncryptUtil {
    // SINGLETON
    private static EncryptUtil sInstance = null;

    /**
     * Created on the first call and reused afterwards. No locking is done, so first calls are
     * expected from one thread.
     */
    public static EncryptUtil getInstance() {
        if (sInstance == null) {
            sInstance = new EncryptUtil();
        }
        return sInstance;
    }

    /* ************************************* */
    /* ************** NATIVE ***************
   ************************************* */
    static {
        // Runs when the class loads, so both libraries are loaded before any native method below
        // can be called.
        System.loadLibrary("Encryption");
        System.loadLibrary("Mongoose");
    }

    public native boolean startMongoose(int port, String documentRoot);

    public native void stopMongoose();

    public native String NativeGetFolderName();

    public native String NativeGetEncryptFileName();

    public native String NativeGetIndexFileName();

    /**
     * getIndex and getUniqueIndex treat a return of -1 as failure.
     */
    public native int NativeGetIndex(String id);

    public native String NativeGetAESKey(String id);

    public native String NativeGetIndexEncryptKey();

    public native String NativeGetUniqueIdFileName();

    public native String NativeGetUniqueIdIndexFileName();

    public native int NativeGetUniqueIdIndex(String uid);

    public native String NativeGetGcmFileName();

    public native String NativeGetUpdateFlagFileName();

    public native byte[] loadFromJNI(String fname);

    public native boolean saveFromJNI(String fname, byte[] buf);

    /* ************************************* */
    /* ************** PUBLIC ***************
   ************************************* */
    // setContext sets this to the app's private files directory.
    private static String sBase = null;

    private Context mContext = null;
    private String mId = null;
    private String mUId = null;

    /**
     * mContext must be set before makeUniqueId runs, because that method reads a string resource.
     * Each call makes a new mUId, so the value differs between calls. It is not read back from the
     * unique-id file here.
     */
    public void setContext(Context context) {
        mContext = context;
        sBase = context.getFilesDir().getAbsolutePath() + "/";
        mId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mUId = makeUniqueId();
    }

    /**
     * Returns the first line of the key file. It returns null if the folder can't be created, if
     * the file is missing (the FileReader throws), or if the file is empty (readLine returns
     * null).
     */
    public String getEncryptId() {
        if (!checkPath()) {
            return null;
        }

        File file = getKeyFile();
        if (file == null) {
            return null;
        }

        BufferedReader br = null;
        String result = null;
        try {
            br = new BufferedReader(new FileReader(file));
            result = br.readLine();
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

        return result;
    }

    public void setEncryptId(String uuid) {
        if (!checkPath()) {
            return;
        }

        File file = getKeyFile();
        if (file == null) {
            return;
        }

        FileWriter filewriter = null;
        try {
            // FileWriter without append replaces the whole file. No line break is written, so the
            // matching getter's readLine returns the same string as long as it has no line breaks
            // of its own.
            filewriter = new FileWriter(file);
            filewriter.write(uuid);
        } catch (Exception e) {
            return;
        } finally {
            if (filewriter != null) {
                try {
                    filewriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same read pattern as getEncryptId, applied to the index file.
     */
    public String getIndexKey() {
        if (!checkPath()) {
            return null;
        }

        File file = getIndexFile();
        if (file == null) {
            return null;
        }

        BufferedReader br = null;
        String result = null;
        try {
            br = new BufferedReader(new FileReader(file));
            result = br.readLine();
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

        return result;
    }

    public void setIndexKey(String indexkey) {
        if (!checkPath()) {
            return;
        }

        File file = getIndexFile();
        if (file == null) {
            return;
        }

        FileWriter filewriter = null;
        try {
            filewriter = new FileWriter(file);
            filewriter.write(indexkey);
        } catch (Exception e) {
            return;
        } finally {
            if (filewriter != null) {
                try {
                    filewriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same read pattern, applied to the unique-id file. The result is not tied to mUId, which
     * setContext regenerates.
     */
    public String getUniqueId() {
        if (!checkPath()) {
            return null;
        }

        File file = getUniqueIdFile();
        if (file == null) {
            return null;
        }

        BufferedReader br = null;
        String result = null;
        try {
            br = new BufferedReader(new FileReader(file));
            result = br.readLine();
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

        return result;
    }

    public void setUniqueId(String uniqueId) {
        if (!checkPath()) {
            return;
        }

        File file = getUniqueIdFile();
        if (file == null) {
            return;
        }

        FileWriter filewriter = null;
        try {
            filewriter = new FileWriter(file);
            filewriter.write(uniqueId);
        } catch (Exception e) {
            return;
        } finally {
            if (filewriter != null) {
                try {
                    filewriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same read pattern, applied to the unique-id index file.
     */
    public String getUniqueIdIndexKey() {
        if (!checkPath()) {
            return null;
        }

        File file = getUniqueIdIndexFile();
        if (file == null) {
            return null;
        }

        BufferedReader br = null;
        String result = null;
        try {
            br = new BufferedReader(new FileReader(file));
            result = br.readLine();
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

        return result;
    }

    public void setUniqueIdIndexKey(String indexkey) {
        if (!checkPath()) {
            return;
        }

        File file = getUniqueIdIndexFile();
        if (file == null) {
            return;
        }

        FileWriter filewriter = null;
        try {
            filewriter = new FileWriter(file);
            filewriter.write(indexkey);
        } catch (Exception e) {
            return;
        } finally {
            if (filewriter != null) {
                try {
                    filewriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same read pattern, applied to the GCM file.
     */
    public String getGcmId() {
        if (!checkPath()) {
            return null;
        }

        File file = getGcmFile();
        if (file == null) {
            return null;
        }

        BufferedReader br = null;
        String result = null;
        try {
            br = new BufferedReader(new FileReader(file));
            result = br.readLine();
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

        return result;
    }

    public void setGcmId(String indexkey) {
        if (!checkPath()) {
            return;
        }

        File file = getGcmFile();
        if (file == null) {
            return;
        }

        FileWriter filewriter = null;
        try {
            filewriter = new FileWriter(file);
            filewriter.write(indexkey);
        } catch (Exception e) {
            return;
        } finally {
            if (filewriter != null) {
                try {
                    filewriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getId() {
        return mId;
    }

    public String getUId() {
        return mUId;
    }

    /**
     * Asks native code for Base64 text for mId, then decodes and decrypts it. The result is null
     * if native returns null or decryption throws. Malformed Base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here.
     */
    public String getEncryptKey() {
        String data = NativeGetAESKey(mId);
        if (data == null) {
            return null;
        }

        return decrypt(mContext.getString(R.string.encrypt_key), decodeBase64(data));
    }

    public String getIndexEncryptKey() {
        String data = NativeGetIndexEncryptKey();
        if (data == null) {
            return null;
        }

        // All three key getters use the same encrypt_key resource as the Blowfish key and differ
        // only in where the native text comes from.
        return decrypt(mContext.getString(R.string.encrypt_key), decodeBase64(data));
    }

    public String getUniqueIdEncryptKey() {
        // Uses mUId, which is random per setContext call, so the native lookup gets a different id
        // after each setContext.
        String data = NativeGetAESKey(mUId);
        if (data == null) {
            return null;
        }

        return decrypt(mContext.getString(R.string.encrypt_key), decodeBase64(data));
    }

    public String getIndex() {
        int index = NativeGetIndex(mId);
        // Example: a native return of 7 gives "7", and -1 gives null.
        if (index == -1) { // エラー
            return null;
        }
        return String.valueOf(index);
    }

    public String getUniqueIndex() {
        int index = NativeGetUniqueIdIndex(mUId);
        if (index == -1) { // エラー
            return null;
        }
        return String.valueOf(index);
    }

    /**
     * True while the flag file does not exist, so it stays true until setUpdate has created it
     * once.
     */
    public boolean isUpdate() {
        File file = getUpdateFlagFile();
        return !file.exists();
    }

    public void setUpdate() {
        File file = getUpdateFlagFile();
        // No checkPath call here. If the hashed folder does not exist yet, createNewFile throws
        // IOException, which is ignored, and isUpdate keeps returning true.
        try {
            file.createNewFile();
        } catch (IOException e) {
            // Nothing do.
        }
    }

    public String getRandomString(int cnt) {
        SecureRandom rnd = new SecureRandom();
        StringBuffer buf = new StringBuffer();

        // Each character is drawn uniformly from the 62 letters and digits. A cnt of 0 or less
        // gives "".
        for (int i = 0; i < cnt; i++) {
            int val = rnd.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".length());
            buf.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(val));
        }

        return buf.toString();
    }

    /* ************************************* */
    /* ************** PRIVATE **************
   ************************************* */
    private boolean checkPath() {
        boolean result = false;

        // The base directory must exist before the hashed subfolder, which is why it is first in
        // the array. mkdirs would create both at once anyway. Returns false as soon as a missing
        // directory cannot be made.
        String path[] = {sBase, sBase + sha1String(NativeGetFolderName())};
        for (String aPath : path) {
            File file = new File(aPath);
            if (!file.exists() && !file.mkdirs()) {
                return false;
            }
        }

        result = true;
        return result;
    }

    private File getKeyFile() {
        // Resulting path: base dir + sha1(folder name) + "/" + sha1(file name). All six file
        // helpers use the same folder hash and differ only in the native name they hash.
        // sha1String throws if a native name is null or empty.
        String path = sBase
                + sha1String(NativeGetFolderName())
                + "/"
                + sha1String(NativeGetEncryptFileName());
        return new File(path);
    }

    private File getIndexFile() {
        String path = sBase
                + sha1String(NativeGetFolderName())
                + "/"
                + sha1String(NativeGetIndexFileName());
        return new File(path);
    }

    private File getUniqueIdFile() {
        String path = sBase
                + sha1String(NativeGetFolderName())
                + "/"
                + sha1String(NativeGetUniqueIdFileName());
        return new File(path);
    }

    private File getUniqueIdIndexFile() {
        String path = sBase
                + sha1String(NativeGetFolderName())
                + "/"
                + sha1String(NativeGetUniqueIdIndexFileName());
        return new File(path);
    }

    private File getGcmFile() {
        String path = sBase
                + sha1String(NativeGetFolderName())
                + "/"
                + sha1String(NativeGetGcmFileName());
        return new File(path);
    }

    private File getUpdateFlagFile() {
        String path = sBase
                + sha1String(NativeGetFolderName())
                + "/"
                + sha1String(NativeGetUpdateFlagFileName());
        return new File(path);
    }

    private String makeUniqueId() {
        StringBuffer hashedUnique = new StringBuffer();
        // The input is 16 random characters followed by the secret_key resource. The first 32 hex
        // digits of its SHA-1 digest become mUId.
        String hashStr = getRandomString(16) + mContext.getString(R.string.secret_key);
        hashedUnique.append(sha1String(hashStr));
        return hashedUnique.toString().substring(0, 32);
    }

    public String encodeString(String base, String key) {
        String result = null;
        try {
            // Delegates to CryptUtils.encrypt and returns null if it throws.
            result = CryptUtils.encrypt(base, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String sha1String(String base) {
        String result = null;

        // This check runs before any hashing, so a null or empty input always throws instead of
        // returning null.
        if (StringUtils.isEmpty(base)) {
            throw new IllegalArgumentException("String base cannot be null or zero length");
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(base.getBytes("UTF-8"));
            byte[] hash = digest.digest();
            // BigInteger drops leading zero digits: a digest starting with byte 0x0a gives 39 hex
            // digits instead of 40. Callers always get the same text for the same input, so file
            // names stay stable. The method returns null only if the digest or UTF-8 encoding step
            // throws.
            result = new BigInteger(1, hash).toString(16);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private byte[] decodeBase64(String str) {
        // Uses the same NO_WRAP | URL_SAFE flags as SharedPreferencesWrapper uses for its stored
        // key.
        return Base64.decode(str, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private String decrypt(String key, final byte[] encrypted) {
        String result = null;
        // The key bytes come from key.getBytes() with the platform default charset. The plain text
        // is built the same way. Any cipher failure returns null instead of throwing.
        final SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
        try {
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, sksSpec);
            final byte[] decryptedBlock = cipher.doFinal(encrypted);
            result = new String(decryptedBlock);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
