/*
 * Checks that a value SharedPreferencesWrapper stores is read back by a second instance on the
 * same context while neither the value nor its key appears in plain form, and that a login id and
 * password written as cleartext into the app's preferences file are taken over and removed from it
 * when a wrapper is constructed.
 */
package jp.ne.d2c.venusr.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.d2c.venusr.R;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesWrapperTest {

    @Test
    public void valueSetByOneInstanceIsReadByTheNextAndStoredEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        String idKey = context.getString(R.string.save_key_login_id);
        new SharedPreferencesWrapper(context).setString(idKey, "player-01");

        SharedPreferencesWrapper again = new SharedPreferencesWrapper(context);
        assertEquals("player-01", again.getString(idKey, ""));
        // A missing key gives the default passed in.
        assertEquals("", again.getString("no-such-key", ""));

        String stored = again.getPreference().getAll().toString();
        assertFalse(stored, stored.contains("player-01"));
        // Neither the value nor the plain key followed by = appears among the stored entries.
        assertFalse(stored, stored.contains(idKey + "="));
    }

    @Test
    public void aLoginStoredInPlainTextIsMovedToEncryptedEntriesAndTheCleartextRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        String idKey = context.getString(R.string.save_key_login_id);
        String passKey = context.getString(R.string.save_key_password);
        // The preferences file named by the prefix and the app name is written directly, so it
        // holds both login values as cleartext.
        SharedPreferences file = context.getSharedPreferences(context.getString(R.string.preference_prefix) + context.getString(R.string.app_name), Context.MODE_PRIVATE);
        file.edit().putString(idKey, "player-01").putString(passKey, "secret-pw").commit();

        SharedPreferencesWrapper prefs = new SharedPreferencesWrapper(context);
        assertEquals("player-01", prefs.getString(idKey, ""));
        assertEquals("secret-pw", prefs.getString(passKey, ""));
        String stored = file.getAll().toString();
        // After construction the file holds neither cleartext value.
        assertFalse(stored, stored.contains("player-01") || stored.contains("secret-pw"));
    }
}
