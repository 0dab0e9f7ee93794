/*
 * AES helpers with a generated 128-bit key. encrypt returns the cipher bytes as unwrapped,
 * URL-safe Base64, and decrypt reverses that with the same flags. Both log any exception and
 * return null instead of throwing. generateKey wraps its failures in an IllegalStateException.
 */
package jp.ne.d2c.venusr.libs;

import android.content.Context;
import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import jp.ne.d2c.venusr.UtilsLog;

/**
 * SharedPreferencesWrapper の名前と値の暗号化。
 * 同じ入力には同じ暗号文を返す (暗号化した名前で値を引くため)。
 */
public class Encryptor
{
	private static final String TAG = "Encryptor";
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	/**
	 * URL_SAFE writes - and _ in place of + and /, and NO_WRAP leaves out line breaks, so the
	 * result is one line. decrypt must decode with the same flags.
	 */
	private static final int FLAGS = Base64.NO_WRAP | Base64.URL_SAFE;

	public static Key generateKey()
	{
		try
		{
			KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
			// 128 bits gives a 16-byte AES key.
			generator.init(128);
			return generator.generateKey();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String encrypt(Context context, String text, Key key)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// For example, 5 UTF-8 bytes pad to 16 cipher bytes, which encode to 24 Base64
			// characters including padding.
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), FLAGS);
		}
		catch (Exception e)
		{
			UtilsLog.printLog(e);
			return null;
		}
	}

	public static String decrypt(Context context, String text, Key key)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Text that does not decode or decrypt with this key ends in the catch and yields
			// null.
			return new String(cipher.doFinal(Base64.decode(text, FLAGS)), "UTF-8");
		}
		catch (Exception e)
		{
			UtilsLog.printLog(e);
			return null;
		}
	}
}
