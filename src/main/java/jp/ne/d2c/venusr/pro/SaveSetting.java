/*
 * Holds string settings in memory and mirrors them to the SaveSetting preferences. Load replaces
 * the map with every stored entry, Set adds or replaces one, and Save writes all map entries and
 * commits. Save only puts keys, so a stored key stays until it is overwritten.
 */
package jp.ne.d2c.venusr.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SaveSetting {
	public static final String SAVE_PREFERENCE="SaveSetting";
	private static String TAG = SAVE_PREFERENCE;
	private Activity m_Activity = null;
	private HashMap<String,String>  m_SaveList = null;


	public SaveSetting(Context context) {
		m_Activity = (Activity) context;
		m_SaveList = new HashMap<String,String>();
	}


	/*
	 * 設定ファイルから保存済みの全キーを読み込みメンバ変数へセットする。
	 * **/
	public void Load() {
		Set<String> AllKeySet = null;

		m_SaveList.clear();
		SharedPreferences settings = m_Activity.getSharedPreferences(
				SAVE_PREFERENCE, Activity.MODE_PRIVATE);

		Map<String, ?> all_setting_map = settings.getAll();
		AllKeySet = all_setting_map.keySet();
		Iterator<String> AllKeyIte = AllKeySet.iterator();
		while (AllKeyIte.hasNext()) {
			String name = AllKeyIte.next();
			// Each stored value is cast to String, so a preference of another type throws
			// ClassCastException here.
			Set(name, (String) all_setting_map.get(name));

			UtilsLog.printdLog(TAG, "Load Setting:" + name + ":"
					+ all_setting_map.get(name));
		}
	}

	/**
	 * Leaves one entry per name holding the last param given; put alone would already replace an
	 * existing value.
	 */
	public void Set(String name, String param ){
		if( m_SaveList.get(name) != null ){
			m_SaveList.remove(name);
		}
		m_SaveList.put(name, param);
	}

	/*
	 * メンバー変数を保存する
	 * **/
	public void Save(){
		SharedPreferences settings = m_Activity.getSharedPreferences(
				SAVE_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		Set<String> AllKeySet = m_SaveList.keySet();
		Iterator<String> AllKeyIte = AllKeySet.iterator();
		while (AllKeyIte.hasNext()) {
			String name = AllKeyIte.next();
			editor.putString(name,  m_SaveList.get(name));
			UtilsLog.printdLog(TAG, "Save Setting:" + name + ":"
					+ m_SaveList.get(name));
		}

		// Nothing is logged when commit returns false.
		if( editor.commit() ){
			UtilsLog.printdLog(TAG, "Save is successful");
		}
	}

}
