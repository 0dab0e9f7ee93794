package jp.ne.d2c.venusr.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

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
        assertEquals("", again.getString("no-such-key", ""));

        String stored = again.getPreference().getAll().toString();
        assertFalse(stored, stored.contains("player-01"));
        assertFalse(stored, stored.contains(idKey + "="));
    }
}
