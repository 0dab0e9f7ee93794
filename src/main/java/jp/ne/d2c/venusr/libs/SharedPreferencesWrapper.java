/*
 * Stores app preferences in one private preferences file, with every entry name encrypted and
 * string values encrypted as well, using a single AES key kept in that same file. The constructor
 * must run first. On first use it creates the key and moves older plain entries (the launch flag,
 * login id and password) into encrypted form. On later runs it rebuilds the key from its stored
 * Base64 text. The set, get and remove methods all find entries by encrypting the caller's name
 * with that key, so a name written through one method is found by the others.
 */
package jp.ne.d2c.venusr.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UtilsLog;

public class SharedPreferencesWrapper
{
	private Context _context;
	private SharedPreferences _shared_preference;
	/**
	 * AES key used for all name and value encryption. Both constructor branches set it, and
	 * nothing changes it afterwards.
	 */
	private Key _key;

	public SharedPreferencesWrapper(Context context)
	{
		UtilsLog.printdLog("# SharedPreferencesWrapper.constructor", "start");
		_context = context;
		_shared_preference = _context.getSharedPreferences(_context.getString(R.string.preference_prefix) + _context.getString(R.string.app_name), Context.MODE_PRIVATE);
		// The empty default means a missing key entry sends the constructor into the first-run
		// branch below.
		String keyStr = getPreference().getString(_context.getString(R.string.seqlet_key3), "");

		if (keyStr.length() == 0)
		{
			UtilsLog.printdLog("# SharedPreferencesWrapper.constructor", "initial");
			// The key is assigned and saved before the migration steps, because setBoolean and
			// setString below encrypt with _key.
			_key = Encryptor.generateKey();
			String base64key = Base64.encodeToString(_key.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE);

			SharedPreferences.Editor editor = getPreference().edit();
			editor.putString(_context.getString(R.string.seqlet_key3), base64key);
			editor.commit();

			UtilsLog.printdLog("# SharedPreferencesWrapper.constructor", "key - [" +  _key.getEncoded() + "]");

			// The plain "launch" flag is copied under its encrypted name only when it is true,
			// since false is already the read default. The plain entry itself is left in place.
			boolean launch = _shared_preference.getBoolean("launch", false);
			UtilsLog.printdLog("# SharedPreferencesWrapper.constructor", "launch - " + launch);
			if (launch)
			{
				setBoolean("launch", launch);
			}

			String preUser = _shared_preference.getString(_context.getString(R.string.save_key_login_id), "");
			String prePass = _shared_preference.getString(_context.getString(R.string.save_key_password), "");

			UtilsLog.printdLog("# SharedPreferencesWrapper.constructor", "save_key_login_id - " + preUser);
			UtilsLog.printdLog("# SharedPreferencesWrapper.constructor", "save_key_password - " + (prePass.length() > 0 ? "****" : ""));
			// Both values must be non-empty. Only then are they rewritten as encrypted entries and
			// the plain entries removed; if just one is set, both plain entries stay as they are.
			if (preUser.length() > 0 && prePass.length() > 0)
			{
				setString(_context.getString(R.string.save_key_login_id), preUser);
				setString(_context.getString(R.string.save_key_password), prePass);
				getPreference().edit().remove(_context.getString(R.string.save_key_login_id)).remove(_context.getString(R.string.save_key_password)).commit();
			}
		}
		else
		{
			UtilsLog.printdLog("# SharedPreferencesWrapper.constructor", "retry");
			// Decoded with the same NO_WRAP | URL_SAFE flags used when the key was stored in the
			// first-run branch.
			byte key[] = Base64.decode(keyStr, Base64.NO_WRAP | Base64.URL_SAFE);
			_key = new SecretKeySpec(key, "AES");
			UtilsLog.printdLog("# SharedPreferencesWrapper.constructor", "key - [" +  _key + "]");
		}

		UtilsLog.printdLog("# SharedPreferencesWrapper.constructor", "end");
	}

	public Context getContext()
	{
		return _context;
	}

	public SharedPreferences getPreference()
	{
		return _shared_preference;
	}

	public void setString(String key, String value)
	{
		UtilsLog.printdLog("# SharedPreferencesWrapper.setString", "start");
		SharedPreferences.Editor editor = getPreference().edit();
		// The entry name is encrypted too. A later getString or remove only finds this entry if
		// Encryptor.encrypt gives the same text for the same name and key each time.
		String encode_key = Encryptor.encrypt(_context, key, _key);
		UtilsLog.printdLog("# SharedPreferencesWrapper.setString", "key - [" +  key + "] [" + encode_key + "]");
		String encode_value = Encryptor.encrypt(_context, value, _key);
		UtilsLog.printdLog("# SharedPreferencesWrapper.setString", "value - [" + encode_value + "]");
		editor.putString(encode_key, encode_value);
		editor.commit();
		UtilsLog.printdLog("# SharedPreferencesWrapper.setString", "end");
	}

	public void setBoolean(String key, boolean value)
	{
		SharedPreferences.Editor editor = getPreference().edit();
		String encode_key = Encryptor.encrypt(_context, key, _key);
		// Only the name is encrypted; the boolean is stored as is. The same holds for setInt.
		editor.putBoolean(encode_key, value);
		editor.commit();
	}


	public void setInt(String key, int value)
	{
		SharedPreferences.Editor editor = getPreference().edit();
		String encode_key = Encryptor.encrypt(_context, key, _key);
		editor.putInt(encode_key, value);
		editor.commit();
	}

	public String getString(String key, String defValue)
	{
		UtilsLog.printdLog("# SharedPreferencesWrapper.getString", "start");

		String encode_key = Encryptor.encrypt(_context, key, _key);
		UtilsLog.printdLog("# SharedPreferencesWrapper.getString", "key - [" +  key + "] [" + encode_key + "]");
		String value = getPreference().getString(encode_key, defValue);

		String result = defValue;
		// A missing entry comes back as defValue and is returned without decryption. A stored text
		// equal to defValue also skips decryption. With a null defValue and no entry, the result
		// is null.
		if (value != null && !value.equals(defValue))
		{
			result = Encryptor.decrypt(_context, value, _key);
		}

		UtilsLog.printdLog("# SharedPreferencesWrapper.getString", "value - [" +  value + "]");

		return result;
	}

	public boolean getBoolean(String key, boolean defValue)
	{
		String encode_key = Encryptor.encrypt(_context, key, _key);
		return getPreference().getBoolean(encode_key, defValue);
	}

	public int getInt(String key, int defValue)
	{
		String encode_key = Encryptor.encrypt(_context, key, _key);
		return getPreference().getInt(encode_key, defValue);
	}

	public void remove(String key)
	{
		SharedPreferences.Editor editor = getPreference().edit();
		// Removes the entry under its encrypted name. Entries stored under plain names are not
		// touched.
		editor.remove(Encryptor.encrypt(_context, key, _key));
		editor.commit();
	}
}
