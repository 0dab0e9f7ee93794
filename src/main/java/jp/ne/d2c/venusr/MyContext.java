/*
 * Process-wide holder for the application Context. LostCrusage.onCreate sets it once through
 * onCreateApplication, and later static calls read from it, so code without its own Context can
 * resolve resources.
 */
package jp.ne.d2c.venusr;

import android.content.Context;

/**
 * Venusrで管理するContext、主にアプリケーションを返す用
 */
public class MyContext {
    //インスタンスを保存しておく場所
    private static MyContext instance;
    private Context applicationContext;

    //MyContextのインスタンスを初期化する、Android起動時に onCreateApplication(applicationContext)を必ず呼ぶ
    static void onCreateApplication(Context _applicationContext){
        instance = new MyContext(_applicationContext);
    }
    private MyContext(Context _applicationContext){
        applicationContext = _applicationContext;
    }
    /**
     * Throws if onCreateApplication has not run yet, for example when called from a class
     * initializer before Application.onCreate.
     */
    public static MyContext getInstance(){
        if (instance==null){
            //初期化が失敗しているとき
            throw new RuntimeException("MyContext should be initialized!");
        }
        return instance;
    }
    public static Context getContext(){
        return getInstance().applicationContext.getApplicationContext();
    }

    /* 文言保持機能 */
    public static String getString(int resourceId){
        return getContext().getString(resourceId);
    }

}
