/*
 * Keeps push registration data in a private SharedPreferences file named "Pref" plus the app name,
 * and starts C2DM register and unregister requests. It uses three keys: Ggl_Account for the sender
 * account, Regist_Id for the encrypted registration ID, and Regist_State for the pending request.
 * The state is 1 while registering, 2 while unregistering, and 0 when nothing has been stored.
 * Each request records its state before the service is started, so a receiver can resend the same
 * request when the service is unavailable.
 */
package jp.co.brisarex.android.libs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * プッシュ通信制御クラス。
 */
public class C2DMController {

    /**
     * @param context コンテキスト
     * @param strGglAccount アカウント
     * @param strAppName アプリ名
     */
    public static void writeGglAccount( final Context context, final String strGglAccount, final String strAppName ) {
        Log.d( "C2DMController.writeGglAccount" , "Write GoogleAccount = " + strGglAccount );
        final SharedPreferences settings = context.getSharedPreferences( "Pref" + strAppName, Context.MODE_PRIVATE );
        final SharedPreferences.Editor ed = settings.edit();
        // commit writes synchronously, so a read that follows sees the new value.
        ed.putString( "Ggl_Account" , strGglAccount );
        ed.commit();
    }

    /**
     * @param context コンテキスト
     * @param strRegistId レジストID
     * @param strAppName アプリ名
     * @param strSeqletKey2 キー
     */
    public static void writeRegistId( final Context context, final String strRegistId, final String strAppName, final String strSeqletKey2 ) {
        Log.d( "C2DMController.writeRegistId", "Write RegistId" );
        final SharedPreferences settings = context.getSharedPreferences( "Pref" + strAppName, Context.MODE_PRIVATE );
        final SharedPreferences.Editor ed = settings.edit();
        String strEncrRegistId = "";
        // An empty ID is stored as empty without encryption; this is how a cleared registration is
        // recorded.
        if( "".equals( strRegistId ) ){
            strEncrRegistId = "";
        }else{
            try {
                // If encryption throws, the trace is printed and the empty string is stored in
                // place of the ID.
                strEncrRegistId = CryptUtils.encrypt( strRegistId, strSeqletKey2 );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        Log.d( "C2DMController.writeRegistId", "Write Encr_RegistId" );
        ed.putString("Regist_Id" , strEncrRegistId );
        ed.commit();
    }

    /**
     * @param context コンテキスト
     * @param nRegistState レジストID状態
     * @param strAppName アプリ名
     */
    public static void writeRegistState( final Context context, final int nRegistState, final String strAppName ) {
        Log.d( "C2DMController.writeRegistState", "Write RegistState = " + nRegistState );
        final SharedPreferences settings = context.getSharedPreferences( "Pref" + strAppName, Context.MODE_PRIVATE );
        final SharedPreferences.Editor ed = settings.edit();
        ed.putInt("Regist_State" , nRegistState );
        ed.commit();
    }

    /**
     * @param context コンテキスト
     * @param strAppName アプリ名
     * @return アカウント
     */
    public static String getGglAccount( final Context context, final String strAppName ) {
        final SharedPreferences settings = context.getSharedPreferences( "Pref" + strAppName, Context.MODE_PRIVATE );
        // Returns the empty string when no account has been written.
        return settings.getString( "Ggl_Account", "" );
    }

    /**
     * @param context コンテキスト
     * @param strAppName アプリ名
     * @return レジストID
     */
    public static String getRegistId( final Context context, final String strAppName ) {
        final SharedPreferences settings = context.getSharedPreferences( "Pref" + strAppName, Context.MODE_PRIVATE );
        // Returns the value as writeRegistId stored it, encrypted, or empty when none is stored.
        return settings.getString( "Regist_Id", "" );
    }

    /**
     * @param context コンテキスト
     * @param strAppName アプリ名
     * @return レジストID状態
     */
    public static int getRegistState( final Context context, final String strAppName ) {
        final SharedPreferences settings = context.getSharedPreferences( "Pref" + strAppName, Context.MODE_PRIVATE );
        // Returns 0 when no state has been written.
        return settings.getInt( "Regist_State", 0 );
    }

    /**
     * プッシュ通知を登録する処理。
     * @param context コンテキスト
     * @param strAppName アプリ名
     */
    public static void registPushNotification( final Context context, final String strAppName ) {
        final Intent registrationIntent = new Intent( "com.google.android.c2dm.intent.REGISTER" );
        // The broadcast PendingIntent goes into the "app" extra, alongside the sender account
        // below.
        final PendingIntent appIntent = PendingIntent.getBroadcast( context, 0, new Intent(), 0 );
        registrationIntent.putExtra( "app", appIntent );
        // The sender is the stored account, so writeGglAccount has to run first; otherwise the
        // empty string is sent.
        registrationIntent.putExtra( "sender", getGglAccount( context, strAppName ) );
        // State 1 is saved before the service starts, so a later retry can tell that a
        // registration was pending.
        writeRegistState( context, 1, strAppName );
        context.startService( registrationIntent );
    }

    /**
     * プッシュ通知を解除する処理。
     * @param context コンテキスト
     * @param strAppName アプリ名
     */
    public static void unRegistPushNotification( final Context context, final String strAppName ) {
        final Intent unregIntent = new Intent( "com.google.android.c2dm.intent.UNREGISTER" );
        final PendingIntent unregPIntent = PendingIntent.getBroadcast( context, 0, new Intent(), 0 );
        unregIntent.putExtra( "app", unregPIntent );
        // State 2 marks a pending unregistration; this request carries no sender.
        writeRegistState( context, 2, strAppName );
        context.startService( unregIntent );
    }

}
