/*
 * Keeps a list of text tips and picks one at random. Load first reads the default tips from the
 * asset txt/defaultTips.txt and then appends the user tips stored in the SaveTips preferences
 * under the keys "0", "1" and so on. m_DefaultTipsCount marks where the defaults end. Save writes
 * back only the tips after that mark, so the defaults are not copied into the preferences.
 * GetRandomTips and GetTips return null until something has been added.
 */
package jp.ne.d2c.venusr.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

@SuppressLint("CommitPrefEdits")
public class SaveTips {
	public static final String SAVE_PREFERENCE = "SaveTips";
	private static String TAG = SAVE_PREFERENCE;
	Activity m_Activity = null;
	private ArrayList<String> m_TipsList = null;
	/** Number of default asset tips at the head of m_TipsList; Save leaves them out. */
	private int m_DefaultTipsCount = 0;

	public SaveTips(Context context) {
		m_Activity = (Activity) context;
		m_TipsList = new ArrayList<String>();
	}

	/* Tipsをランダムで一つ返す。なければ null を返す
	 * */
	public String GetRandomTips(){
		String str = null;
		if( m_TipsList.size() > 0 ){
			Random rand = new Random();
			int key = rand.nextInt();
			if( key < 0 ){
				key = -key;
			}
			str = GetTips(key % m_TipsList.size());
		}
		return str;
	}

	/**
	 * Returns null and logs an error for an index outside 0 to size minus 1.
	 */
	public String GetTips(int n) {
		String text = null;

		if (n >= 0 && m_TipsList.size() > n) {
			UtilsLog.printdLog(TAG, "Selected Tips:" + m_TipsList.get(n));
			text = m_TipsList.get(n);
		}
		else{
			UtilsLog.printdLog(TAG, "Selected Tips: Error" + n);
		}
		return text;
	}

	/**
	 * Lines are joined with a newline unless they contain \, (backslash then comma), in which case
	 * the next line follows directly; the text is then split where a comma is followed by a
	 * newline. Example: lines Hi, and Bye, give Hi,\nBye,\n and the tips Hi and Bye; split with
	 * limit 0 drops the trailing empty piece.
	 */
	private void LoadDefaultTips() {

	    InputStream is = null;
	    BufferedReader br = null;
	    try {
	         is = m_Activity.getAssets().open("txt/defaultTips.txt");
	         br = new BufferedReader(new InputStreamReader(is));

	         String line = null;
	         StringBuffer Buffer = new StringBuffer();;
	         while ((line = br.readLine()) != null) {
	        	 Buffer.append(line);

	        	 UtilsLog.printdLog(TAG, "Default append Tips:" + line);

	        	 if( -1 == line.indexOf("\\,") ){
	        		 Buffer.append("\n");
	        	 }
	        }
            String text = Buffer.toString();
            UtilsLog.printdLog(TAG, "Default Tips:" + text);

            String[] strings = text.split(",\\n", 0);
        	for( int i = 0; i < strings.length; i ++ ){
				AddTips(strings[i]);
	            UtilsLog.printdLog(TAG, "Default each Tips:" + strings[i]);
	        }
         } catch (IOException e) {
        	 e.printStackTrace();
	         UtilsLog.printdLog(TAG, "error:" + e.getMessage());
	     } finally {
            try
            {
	           if (is != null){
	              is.close();
	           }

	           if (br != null){
	              br.close();
	           }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
	     }
	}
	public void Load() {
		m_TipsList.clear();
		LoadDefaultTips();
		// Taken right after the defaults, so it counts only asset tips, and Save skips that many.
		m_DefaultTipsCount = m_TipsList.size();
		SharedPreferences settings = m_Activity.getSharedPreferences(
				SAVE_PREFERENCE, Activity.MODE_PRIVATE);

		Map<String, ?> all_tips_map = settings.getAll();
		// Reads keys "0" up to the entry count minus one, matching the contiguous keys Save
		// writes.
		for (int i = 0; i < all_tips_map.size(); i++) {
			AddTips((String) all_tips_map.get("" + i));

			UtilsLog.printdLog(TAG, "Load Tips:" + i + ":"
					+ all_tips_map.get("" + i));
		}
	}

	public void AddTips(String str) {
		// carriage returns are stored as a literal "\n"
		String newTips = str.replace("\r", "\\n");
		if (m_TipsList != null) {
			m_TipsList.add(newTips);
		}
	}

	public void Clear() {
		m_TipsList.clear();
		// With the count at 0, the next Save writes every tip in the list.
		m_DefaultTipsCount = 0;
	}

	public void Dump() {
		for (int i = 0; i < m_TipsList.size(); i++) {

			UtilsLog.printdLog(TAG, "Dump Tips:" + m_TipsList.get(i));
		}
	}

	/**
	 * Example: with 4 default tips and 6 in the list, items 4 and 5 are stored under keys "0" and
	 * "1".
	 */
	public void Save() {
		SharedPreferences settings = m_Activity.getSharedPreferences(
				SAVE_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Tips saved before are dropped, so a shorter list leaves no old keys for Load to read.
		editor.clear();

		for (int i = m_DefaultTipsCount; i < m_TipsList.size(); i++) {
			// Keys are indices past the default tips as strings, "0" first, the form Load reads
			// back after the defaults it loads itself.
			editor.putString("" + (i - m_DefaultTipsCount), m_TipsList.get(i));
			UtilsLog.printdLog(TAG, "Saved Tips:" + i + ":"
					+ m_TipsList.get(i));
		}
		if (editor.commit()) {
			UtilsLog.printdLog(TAG, "Save is successful");
		}
	}
}
