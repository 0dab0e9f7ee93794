/*
 * Holds a list of tip strings. Default tips parsed from the asset txt/defaultTips.txt come first,
 * followed by user tips stored in the private "SaveTips" preferences under the keys "0", "1" and
 * so on. Load rebuilds the list in that order and records the number of defaults in
 * m_DefaultCount. Save writes back only the entries after that count, so calling Save without a
 * prior Load also saves any defaults in the list. GetRandomTips and GetTips return null when the
 * list is empty or the index is out of range.
 */
package jp.ne.d2c.venusr;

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

/**
 * 表示用Tipsクラス
 * 
 * 
 */
public class SaveTips {
    private static String TAG = "SaveTips";
    Activity m_Activity = null;
    private ArrayList<String> m_TipsList;
    private int m_DefaultCount = 0; // 先頭のデフォルトTipsの数（保存しない）
    public static final String SAVE_PREFERENCE = "SaveTips";
    
    /**
     * コンストラクタ
     * 
     */
    public SaveTips(Context context) {
        // The context must be an Activity, because getAssets and getSharedPreferences are called
        // through m_Activity.
        m_Activity = (Activity) context;
        m_TipsList = new ArrayList<String>();
    }

    /**
     * Tipsをランダムで返す
     * 
     */
    public String GetRandomTips() {
        String ret_string = null;
        
        if (m_TipsList.size() > 0) {
            Random rand = new Random();
            
            int rand_value = rand.nextInt();
            if (rand_value < 0) {
                rand_value = -rand_value;
            }
            // For example, with 5 tips and rand_value 17, the index is 17 % 5 = 2.
            int index = rand_value % m_TipsList.size();
            ret_string = GetTips(index);
        }
        return ret_string;
    }
 
    /**
     * 指定した箇所のTipsを返す
     * 
     */
    public String GetTips(int index) {
        String ret_string = null;
        
        // Any index outside 0 to size-1, negative ones included, yields null instead of throwing.
        if (index >= 0  &&  m_TipsList.size() > index) {
            ret_string = m_TipsList.get(index);
            UtilsLog.printdLog(TAG, "Selected Tips:" + ret_string);
        }
        else {
            ret_string = null;
            UtilsLog.printdLog(TAG, "Selected Tips: Error" + index);
        }
        return ret_string;
    }
 
    /**
     * デフォルトのTipsをロードする
     * 
     */
    private void LoadDefaultTips() {
        InputStream fis = null;
        BufferedReader reader = null;
        
        try {
            // No charset is given, so the asset is decoded with the platform default, which is
            // UTF-8 on Android.
            fis = m_Activity.getAssets().open("txt/defaultTips.txt");
            reader = new BufferedReader(new InputStreamReader(fis));
            
            StringBuffer buf = new StringBuffer();
            String read_str;
            // readLine strips line endings, and a newline is added back only after lines without
            // the two characters backslash-comma. For example, the lines "Hello\," and "World,"
            // join as "Hello\,World," followed by a newline.
            while ((read_str = reader.readLine()) != null) {
                buf.append(read_str);
                UtilsLog.printdLog(TAG, "Default append Tips:" + read_str);
                if (-1 == read_str.indexOf("\\,")) {
                    buf.append("\n");
                }
            }
            
            String default_tips = buf.toString();
            UtilsLog.printdLog(TAG, "Default Tips:" + default_tips);
            String delimiter = ",\\n";
            // The regex ",\n" splits wherever a line ends with a comma. Limit 0 drops trailing
            // empty strings, so "A,\nB,\n" gives ["A", "B"], while "A,\nB\n" gives ["A", "B\n"]
            // with the newline kept.
            String[] strings = default_tips.split(delimiter, 0);
            for (int i = 0; i < strings.length; i++) {
                AddTips(strings[i]);
                UtilsLog.printdLog(TAG, "Default each Tips:" + strings[i]);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            UtilsLog.printdLog(TAG, "error:" + e.getMessage());
        }
        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (reader != null) {
                    reader.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Tipsをロードする
     * 
     */
    public void Load() {
        m_TipsList.clear();
        // デフォルトのTipsをロード
        LoadDefaultTips();
        // The count is taken after the defaults and before the saved tips; Save depends on this
        // split.
        m_DefaultCount = m_TipsList.size();
        
        // 情報のロード
        SharedPreferences sharedPreferences = m_Activity.getSharedPreferences(SAVE_PREFERENCE, Context.MODE_PRIVATE);
        Map<String, ?> pref_map = sharedPreferences.getAll();
        // Keys are read as "0" to size-1, which must match the contiguous keys Save writes after
        // clearing the file.
        for (int i = 0; i < pref_map.size(); i++) {
            AddTips((String) pref_map.get("" + i));
            UtilsLog.printdLog(TAG, "Load Tips:" + i + ":" + pref_map.get("" + i));
        }
    }

    /**
     * Tipsを追加する
     * 
     */
    public void AddTips(String tips_str) {
        // Each carriage return becomes the two characters backslash-n; for example "a\rb" becomes
        // "a\nb" written literally. tips_str must not be null.
        String tips = tips_str.replace("\r", "\\n");

        if (m_TipsList != null) {
            m_TipsList.add(tips);
        }
    }

    /**
     * Tipsをクリアする
     * 
     */
    public void Clear() {
        m_TipsList.clear();
        // With the count reset, the next Save writes every tip added afterwards.
        m_DefaultCount = 0;
    }
    
    /**
     * Tipsをダンプする
     * 
     */
    public void Dump() {
        for (int i = 0; i < m_TipsList.size(); i++) {
            UtilsLog.printdLog(TAG, "Dump Tips:" + m_TipsList.get(i));
        }
    }
    
    /**
     * Tipsをセーブする
     * 
     */
    public void Save() {
        SharedPreferences sharedPreferences = m_Activity.getSharedPreferences(SAVE_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Keys of an earlier, longer save are dropped, so Load reads back only this list.
        editor.clear();
        for (int i = m_DefaultCount; i < m_TipsList.size(); i++) {
            // The defaults are not saved: keys are "0" to "n-1" over the tips after them, which
            // is what Load reads back after the defaults.
            editor.putString((i - m_DefaultCount) + "", m_TipsList.get(i));
            UtilsLog.printdLog(TAG, "Saved Tips:" + i + ":" + m_TipsList.get(i));
        }
        // commit is synchronous, and a false result is noticed only by the missing log line.
        if (editor.commit()) {
            UtilsLog.printdLog(TAG, "Save is successful");
        }
    }
}
