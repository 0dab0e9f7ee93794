/*
 * Static helpers that produce lowercase hex strings: an AES encryption keyed by a password, a
 * SHA-1 digest, and a random non-negative int drawn from one shared SecureRandom. Both encrypt and
 * crypt send their result bytes through asHex, so each returns twice as many characters as there
 * are cipher or digest bytes.
 */
package jp.co.brisarex.android.libs;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化ユーティリティクラス。
 */
public class CryptUtils {

	/**
	 * Created once when the class loads and shared by every getRandamInt call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * pass を鍵 (UTF-8 を16バイトに切り詰め、または0で埋めたもの) として str を AES で暗号化し、16進文字列で返します。
	 */
	public static String encrypt(String str, String pass)
			throws InvalidKeyException, IllegalBlockSizeException,
			NoSuchAlgorithmException, UnsupportedEncodingException,
			BadPaddingException, NoSuchPaddingException {
		byte[] key = Arrays.copyOf(pass.getBytes("UTF-8"), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// PKCS5 padding rounds the plaintext up to the next multiple of 16 bytes, adding a full
		// block when it is already aligned. So 5 UTF-8 bytes give 16 cipher bytes and 32 hex
		// characters, and 16 bytes give 32 cipher bytes and 64 hex characters.
		return asHex(cipher.doFinal(str.getBytes("UTF-8")));
	}

	/**
	 * str の SHA-1 ハッシュを16進文字列で返します。
	 */
	public static String crypt(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// A SHA-1 digest is 20 bytes, so the result is always 40 hex characters.
		return asHex(md.digest(str.getBytes("UTF-8")));
	}

	/**
	 * 0 以上の乱数を返します。
	 */
	public static int getRandamInt() {
		// The bound is exclusive, so results run from 0 to Integer.MAX_VALUE - 1.
		return RANDOM.nextInt(Integer.MAX_VALUE);
	}

	/**
	 * バイト配列を小文字の16進文字列に変換します。
	 */
	public static String asHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask turns the signed byte into 0 to 255, so -1 prints as "ff". %02x pads values
			// below 16, so 10 prints as "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
