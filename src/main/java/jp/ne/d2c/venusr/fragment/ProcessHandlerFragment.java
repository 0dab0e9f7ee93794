/*
 * Receives command requests from the event bus, dispatches each one by name to a private handler
 * method found by reflection, then runs shared follow-up steps. onAttach builds the
 * command-to-method map from this class's annotated methods and takes the host activity's
 * preferences wrapper. onStart registers on the bus and announces readiness; onStop unregisters.
 * onRequestProcessEvent may show a loading screen, forwards any GBSTAT value, calls executeProc,
 * and then, unless the handler set skipPostCommand, runs a javascript snippet and follows the
 * decoded url. Handlers turn query parameters into bus events, intents, or changes to user info
 * and preferences.
 */
package jp.ne.d2c.venusr.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.ClipboardManager;

import com.squareup.otto.Subscribe;

import zaltaVel.ZaltaVel;

import hotchemi.android.rate.AppRate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.brisarex.android.libs.MailUtils;
import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.MyContext;
import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.event.AccountEvents;
import jp.ne.d2c.venusr.event.CacheClearEvent;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.event.GooglePushUnregisterEvent;
import jp.ne.d2c.venusr.event.GuildStatusEvent;
import jp.ne.d2c.venusr.event.LinkEvents;
import jp.ne.d2c.venusr.event.LoadingScreenEvents;
import jp.ne.d2c.venusr.event.PlayMovieEvent;
import jp.ne.d2c.venusr.event.ProcessPurchaseEvent;
import jp.ne.d2c.venusr.event.RequestProcessEvent;
import jp.ne.d2c.venusr.event.SoundEvents;
import jp.ne.d2c.venusr.libs.CommonUtil;
import jp.ne.d2c.venusr.libs.SharedPreferencesWrapper;

import net.metaps.sdk.Factory;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessHandlerFragment extends Fragment
{
    private static final String TAG = "ProcessHandlerFragment";

    /**
     * Runtime retention lets getAnnotation see this through reflection. value lists the command
     * names one method serves, so runPurchase answers both "buy" and "purchase"; the default {""}
     * is rejected by loadCommandMapping, so each use must name at least one command.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    private @interface HandleProc
    {
        String[] value() default {""};
    }

    /**
     * Reset to false at the start of every request. A handler sets it when it has already started
     * its own navigation (check-install on the installed path, reload), so the shared js and url
     * follow-up does not run on top of it.
     */
    private boolean skipPostCommand = false;

    /**
     * Holds an empty map until onAttach fills it; a request handled before then is logged as an
     * unexpected command and returns false.
     */
    private HashMap<String, Method> commandLookup = new HashMap<String, Method>();

    private SharedPreferencesWrapper preferences = null;

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        // loadCommandMapping throws IllegalArgumentException for a bad signature or an empty or
        // duplicate name, so a mistake in a handler declaration fails as soon as the fragment
        // attaches, not when that command first arrives.
        commandLookup = loadCommandMapping(this.getClass());
        // The cast requires the host to be MainWebviewActivity; any other host throws
        // ClassCastException. The metaps and reset handlers write through this wrapper.
        preferences = ((MainWebviewActivity) activity).getPrefsWrapper();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registering comes before the readiness post so that requests sent in answer to
        // FragmentReadyEvent can reach this subscriber.
        EventBus.getInstance().register(this);
        EventBus.getInstance().postOnMainThread(new FragmentReadyEvent(this));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Pairs with the register in onStart; while stopped, this fragment does not receive
        // RequestProcessEvent.
        EventBus.getInstance().unregister(this);
    }

    private WebviewFragment getWebview()
    {
        // Returns null when no fragment is tagged "webview"; callers check for that before using
        // it.
        return (WebviewFragment) getFragmentManager().findFragmentByTag("webview");
    }

    @Subscribe
    public void onRequestProcessEvent(RequestProcessEvent e)
    {
        this.skipPostCommand = false;
        String command = e.command;
        HashMap<String, String> queryMap = e.queryMap;
        // The "url" parameter plays two roles: the image shown by the loading screen now, and the
        // page followed once the handler succeeds.
        String loadingImageUrl = queryMap.get("url");

        if(loadingImageUrl != null)
            EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestShow(loadingImageUrl));

        if(queryMap.containsKey("GBSTAT"))
            EventBus.getInstance().post(new GuildStatusEvent(queryMap.get("GBSTAT")));

        // False for an unknown command or when the handler threw, and then none of the follow-up
        // below runs.
        boolean ok = executeProc(command, queryMap);

        // The existing reset check is a prefix test, so any command whose name begins with "reset"
        // drops the url follow-up but still runs its js.
        if(ok && !this.skipPostCommand)
        {
            // reset? --> clear loading image url
            if(command.indexOf("reset") == 0)
                loadingImageUrl = null;

            String js = queryMap.get("js");
            if(!StringUtils.isEmpty(js))
            {
                // The prefix makes the forced load run the snippet inside the current page instead
                // of navigating: js "init()" becomes "javascript:init()".
                js = "javascript:"+js;

                if(getWebview() != null)
                    EventBus.getInstance().post(new LinkEvents.ForceLoadURL(js));
            }

            if(!StringUtils.isEmpty(loadingImageUrl))
            {
                // The single-argument decode uses the platform default charset. The loading screen
                // got the raw value, and only this navigation gets the decoded one, so "%2Fhome"
                // becomes "/home".
                loadingImageUrl = URLDecoder.decode(loadingImageUrl);
                EventBus.getInstance().post(new LinkEvents.Click(loadingImageUrl, "GET", null));
            }

        }
    }

    private boolean executeProc(String command, HashMap<String, String> queryMap)
    {
        UtilsLog.printdLog(TAG, "PROC: "+command);

        // The lookup is exact and case-sensitive, so "Tips" and "SoundSetting" must arrive with
        // that capitalisation.
        Method m = commandLookup.get(command);
        if(m == null)
        {
            UtilsLog.printeLog(TAG, "Unexpected command: "+command);
            return false;
        }

        try
        {
            // The handlers are private, but this call is made from this class, which the
            // reflective access check permits.
            m.invoke(ProcessHandlerFragment.this, queryMap);
            return true;
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch(InvocationTargetException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    private HashMap<String, Method> loadCommandMapping(Class<?> listenerClass)
    {
        HashMap<String, Method> map = new HashMap<String, Method>();

        // Initialize mapping of commands to methods
        Method[] methods = listenerClass.getDeclaredMethods();
        for(Method method : methods)
        {
            // Bridge methods are skipped so that only the declared handler itself is mapped and a
            // name is not reported as a duplicate.
            if(method.isBridge()) continue;
            if(!method.isAnnotationPresent(HandleProc.class)) continue;
            // Verify method signature meets requirements.
            Class<?>[] parameterTypes = method.getParameterTypes();
            // The parameter type must be exactly HashMap; a handler taking Map or any subclass is
            // rejected.
            if (parameterTypes.length != 1 || parameterTypes[0] != HashMap.class)
            {
                throw new IllegalArgumentException("Method " + method +
                        " has @HandleProc annotation but takes bad arguments. Must accept a single HashMap.");
            }

            HandleProc a = method.getAnnotation(HandleProc.class);
            // Each listed name becomes its own key pointing at the same Method.
            for(String procName : a.value())
            {
                if(procName.equals("")) throw new IllegalArgumentException("Unexpected empty procName");
                if(map.containsKey(procName)) throw new IllegalArgumentException("Duplicate proc mapping for "+procName);
                UtilsLog.printdLog(TAG, "Proc registered: "+procName);
                map.put(procName, method);


            }
        }

        return map;
    }

    private MainWebviewActivity wvActivity()
    {
        // Returns null when detached, so handlers that use it assume the fragment is attached.
        return (MainWebviewActivity) getActivity();
    }

    // ----------------------------------------------------
    // Command handlers
    // ----------------------------------------------------

    @HandleProc("back")
    private void runBack(HashMap<String, String> queryMap)
    {
        wvActivity().goBack();
    }

    @HandleProc("change-password")
    private void runChangePassword(HashMap<String, String> queryMap)
    {
        String pass = queryMap.get("password");
        String confirm = queryMap.get("confirm");

        EventBus.getInstance().post(new AccountEvents.RequestChangePassword(pass, confirm));
    }

    @HandleProc("check-install")
    private void runCheckInstall(HashMap<String, String> queryMap)
    {
        String appPackage = queryMap.get("app");
        String okUrl = queryMap.get("ok");
        String ngUrl = queryMap.get("ng");
        // A decode failure is swallowed. If okUrl decodes and ngUrl throws, okUrl stays decoded
        // and ngUrl keeps its raw value.
        try
        {
            okUrl = URLDecoder.decode(okUrl ,"UTF8").toString();
            ngUrl = URLDecoder.decode(ngUrl ,"UTF8").toString();
        }
        catch(Exception e)
        {
        }

        if(!StringUtils.isEmpty(appPackage) && !StringUtils.isEmpty(okUrl) && !StringUtils.isEmpty(ngUrl))
        {
            if(ZaltaVel.chkDeviceInstallApp(getActivity(), appPackage))
            {
                String md5Str;
                Date date = new Date();
                // Builds a code that changes once a day: the device-local date in yyyyMMdd form,
                // after a fixed prefix, is passed through CommonUtil.md5String. If that call
                // throws, the unhashed text is sent.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                md5Str = sdf.format(date);
                md5Str = "pof-check-install-" + md5Str;
                try
                {
                    md5Str = CommonUtil.md5String(md5Str);
                }
                catch(Exception e)
                {
                }

                // The code is appended as a query parameter: ".../ok" becomes ".../ok?code=X" and
                // ".../ok?a=1" becomes ".../ok?a=1&code=X".
                if(okUrl.contains("?"))
                    okUrl += "&code="+md5Str;
                else
                    okUrl += "?code="+md5Str;

                EventBus.getInstance().post(new LinkEvents.Click(okUrl, "GET", null));
                // Set only on this path; after the not-installed navigation to ngUrl the generic
                // url follow-up still runs.
                this.skipPostCommand = true;
            }
            else
            {
                EventBus.getInstance().post(new LinkEvents.Click(ngUrl, "GET", null));
            }
        }
    }

    @HandleProc("copy")
    private void runCopy(HashMap<String, String> queryMap)
    {
        // Uses the legacy text-only clipboard; the value of "str" replaces the current clip.
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(queryMap.get("str"));
    }

    @HandleProc("create-account")
    private void runCreateAccount(HashMap<String, String> queryMap)
    {
        // Saved credentials win: when both are present, this logs in instead of creating an
        // account, and the query's userId and password are ignored.
        String userId = UInfoSingleton.getInstance().getUserid();
        String password = UInfoSingleton.getInstance().getUserpass();
        if(!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(password))
        {
            EventBus.getInstance().post(new AccountEvents.RequestLogin(userId, password));
        }
        else
        {
            userId = queryMap.get("userId");
            password = queryMap.get("password");

             String inviteId = null;
             // inviteId is optional and stays null when absent.
             if(queryMap.containsKey("inviteId"))
                 inviteId = queryMap.get("inviteId");

            UtilsLog.printdLog("MainViewActivity #", "userId:"+userId);

            EventBus.getInstance().post(new AccountEvents.RequestCreateAccount(userId, password, inviteId));
        }
    }

    @HandleProc("rmcache")
    private void runClearCache(HashMap<String, String> queryMap)
    {
        // The webview cache is cleared only if that fragment exists, but the cache-clear event is
        // posted either way.
        if(getWebview() != null) getWebview().clearCache();
        EventBus.getInstance().post(new CacheClearEvent(true));
    }

    @HandleProc({"buy", "purchase"})
    private void runPurchase(HashMap<String, String> queryMap)
    {
        String iapId = queryMap.get("id");
        EventBus.getInstance().post(new ProcessPurchaseEvent(iapId));
    }

    @HandleProc("reload")
    private void runReload(HashMap<String, String> queryMap)
    {
        // Skipping the follow-up keeps the js and url steps from competing with the reload posted
        // here.
        EventBus.getInstance().postOnMainThread(new LinkEvents.Reload());
        this.skipPostCommand = true;
    }

    @HandleProc("restore")
    private void runRestore(HashMap<String, String> queryMap)
    {
        wvActivity().restoreTransactions();
    }

    @HandleProc("headerParam")
    private void runHeaderParam(HashMap<String, String> queryMap)
    {
    }

    @HandleProc("link")
    private void runLink(HashMap<String, String> queryMap)
    {
    }

    @HandleProc("continue-account")
    private void runContinueAccount(HashMap<String, String> queryMap)
    {
        String userId = queryMap.get("userId");
        String password = queryMap.get("password");

        EventBus.getInstance().post(new AccountEvents.RequestLogin(userId, password));
    }

    @HandleProc("googlepushreg")
    private void runGooglePushReg(HashMap<String, String> queryMap)
    {
    }

    @HandleProc("googlepushunreg")
    private void runGooglePushUnreg(HashMap<String, String> queryMap)
    {
        EventBus.getInstance().post(new GooglePushUnregisterEvent());
    }

    @HandleProc("line")
    private void runLine(HashMap<String, String> queryMap)
    {
        Intent intent = new Intent();
        String LinePackageName = "jp.naver.line.android";

        PackageManager pm = getActivity().getPackageManager();
        boolean isInstalledLine = false;
        // Scans the full installed-application list for the package named in LinePackageName to
        // choose between the app's URL scheme and its store page.
        List<ApplicationInfo> appInfoList = pm.getInstalledApplications(0);
        for (ApplicationInfo ai : appInfoList)
        {
            if(ai.packageName.equals(LinePackageName))
            {
                isInstalledLine = true;
                break;
            }
        }
        if(isInstalledLine)
        {
            //lineパッケージが存在すれば、LineのURLスキームを実行
            String url = queryMap.get("param");
            // 21 is the length of the prefix searched for, so everything after it is kept and
            // later placed behind the app's own scheme; a param without that prefix is used whole.
            int idx = url.indexOf("http://line.naver.jp/");
            if (idx >= 0) {
                url = url.substring(idx + 21);
            }

            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("line://" + url));
            startActivity(intent);
        }
        else
        {
            //lineパッケージが存在しなければ、playストア検索へチェンジ
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + LinePackageName));
            startActivity(intent);
        }
    }

    @HandleProc("login")
    private void runLogin(HashMap<String, String> queryMap)
    {
        String userId = UInfoSingleton.getInstance().getUserid();
        String password = UInfoSingleton.getInstance().getUserpass();

        EventBus.getInstance().post(new AccountEvents.RequestLogin(userId, password));
    }

    @HandleProc("mailto")
    private void runMailTo(HashMap<String, String> queryMap)
    {
        String url = queryMap.get("param");
        // The three optional groups are a mailto part up to "?", a subject part up to "&", and a
        // body part running to the end.
        String match = "(mailto:.*\\?)?(subject=.*\\&)?(body=.*$)?";
        HashMap<String, String> mailInfo = MailUtils.analizeUrlMailto(url, match);
        String bodyData = mailInfo.get("body");
        // Turns each two-character backslash-n sequence in the body into the platform line
        // separator, so "a\nb" becomes two lines.
        mailInfo.put("body", bodyData.replace("\\n", System.getProperty("line.separator")));

        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email addresses.
        Intent mail = new Intent(Intent.ACTION_SENDTO);
        mail.setData(Uri.parse("mailto:" + mailInfo.get("address")));
        mail.putExtra(Intent.EXTRA_TEXT, mailInfo.get("body"));
        mail.putExtra(Intent.EXTRA_SUBJECT, mailInfo.get("subject"));
        startActivity(mail);
    }


    @HandleProc("menuOpen")
    private void runMenuOpen(HashMap<String, String> queryMap)
    {
    }

    @HandleProc("metaps")
    private void runMetaps(HashMap<String, String> queryMap)
    {
        String CallBackID = "";
        String SendData = "";

        // Missing keys leave empty strings, which are still passed to launchOfferWall; the user id
        // is saved to preferences only when non-empty.
        if(queryMap.containsKey("userId"))
            CallBackID = queryMap.get("userId");
        if(queryMap.containsKey("param"))
            SendData = queryMap.get("param");

        if(!StringUtils.isEmpty(CallBackID))
            preferences.setString("metapsuid", CallBackID);

        Factory.launchOfferWall(this.getActivity(), CallBackID, SendData);
    }

    @HandleProc("movie")
    private void runMovie(HashMap<String, String> queryMap)
    {
        EventBus.getInstance().post(new PlayMovieEvent());
    }

    @HandleProc("reset")
    private void runReset(HashMap<String, String> queryMap)
    {
        // Clears the credentials in memory and on disk and marks that login is needed;
        // onRequestProcessEvent also drops the url follow-up for this command.
        UInfoSingleton.getInstance().setUserid("");
        UInfoSingleton.getInstance().setUserpass("");
        preferences.remove(getString(R.string.save_key_login_id));
        preferences.remove(getString(R.string.save_key_password));
        UInfoSingleton.getInstance().setIsNeedLogin(true);
    }

    @HandleProc("safari")
    private void runSafari(HashMap<String, String> params)
    {
        // Decodes "link" with the default charset and hands it to whichever app handles
        // ACTION_VIEW for that URI.
        String url = URLDecoder.decode(params.get("link"));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @HandleProc("showReview")
    private void runShowReview(HashMap<String, String> queryMap)
    {
        try
        {
            Activity activity = getActivity();
            AppRate appRate = AppRate.with(activity);

            // Title and message are decoded as UTF-8 only when present; any exception in this
            // block, including from showing the dialog, is logged by message only.
            if(queryMap.containsKey("title"))
                appRate.setTitle(URLDecoder.decode(queryMap.get("title"), "utf-8"));
            if(queryMap.containsKey("message"))
                appRate.setMessage(URLDecoder.decode(queryMap.get("message"), "utf-8"));

            appRate.showRateDialog(activity);
        }
        catch(Exception e)
        {
            UtilsLog.printeLog("proc", e.getMessage());
        }
    }

    @HandleProc("sound")
    private void runSound(HashMap<String, String> queryMap)
    {
        String fileName = queryMap.get("file");
        String sleep = queryMap.get("sleep");
        String seSleep = queryMap.get("seSleep");
        String se = queryMap.get("se");
        String bgm = queryMap.get("bgm");

        UtilsLog.printdLog("ProcessHandlerFragmentrequestProcess.run", "sound : file       [" + fileName + "]");
        UtilsLog.printdLog("ProcessHandlerFragmentrequestProcess.run", "sound : sleepStr   [" + sleep + "]");
        UtilsLog.printdLog("ProcessHandlerFragmentrequestProcess.run", "sound : seSleepStr [" + seSleep + "]");
        UtilsLog.printdLog("ProcessHandlerFragmentrequestProcess.run", "sound : seName     [" + se + "]");
        UtilsLog.printdLog("ProcessHandlerFragmentrequestProcess.run", "sound : bgmName    [" + bgm + "]");

        // The se delay is parsed as a double and truncated to long: "1.9" gives 1, and an empty
        // value or the text "null" gives 0. Text that is not a number throws
        // NumberFormatException, which fails the whole request.
        if(!StringUtils.isEmpty(se))
        {
            double ss = 0;
            if(!StringUtils.isEmpty(seSleep) && !seSleep.equals("null"))
                ss = Double.parseDouble(seSleep);

            EventBus.getInstance().post(new SoundEvents.SePlay(se, (long) ss));
        }

        // "pause" is a marker, not a track: it never starts music, and it turns the file below
        // into a jingle instead of a voice.
        if(!StringUtils.isEmpty(bgm) && !bgm.equals("pause"))
        {
            EventBus.getInstance().post(new SoundEvents.MusicChange(bgm));
            EventBus.getInstance().post(new SoundEvents.MusicPlay(bgm, false));
        }

        if(!StringUtils.isEmpty(fileName))
        {
            double s = 0;
            if(!StringUtils.isEmpty(sleep) && !sleep.equals("null"))
                s = Double.parseDouble(sleep);

            // With file "v1" and bgm "pause" this posts JinglePlay("v1", s); with any other bgm it
            // posts VoicePlay.
            if(!StringUtils.isEmpty(bgm) && bgm.equals("pause"))
                EventBus.getInstance().post(new SoundEvents.JinglePlay(fileName, (long) s));
            else
                EventBus.getInstance().post(new SoundEvents.VoicePlay(fileName, (long) s));
        }
    }

    @HandleProc("SoundSetting")
    private void runSoundSetting(HashMap<String, String> queryMap)
    {
        // The whole query map is forwarded, so listeners read whichever setting keys they expect.
        EventBus.getInstance().post(new SoundEvents.SettingsUpdated(queryMap));
    }

    @HandleProc("stopSound")
    private void runStopSound(HashMap<String, String> queryMap)
    {
        EventBus.getInstance().post(new SoundEvents.VoiceStop());
    }

    @HandleProc("Tips")
    private void runTips(HashMap<String, String> queryMap)
    {
        EventBus.getInstance().post(new LoadingScreenEvents.UpdateTips(queryMap));
    }

    @HandleProc("cropro")
    private void runCroPro(HashMap<String, String> queryMap)
    {
        String cpn = queryMap.get("cpn");
        String pid = queryMap.get("pid");
        UtilsLog.printdLog(TAG, "cpn: "+ cpn);
        UtilsLog.printdLog(TAG, "pid: "+ pid);

        try
        {
            // Builds a JSON object from cpn and pid and logs a warning line; a JSONException is
            // only printed.
            JSONObject eventJson = new JSONObject();
            eventJson.put("cpn", cpn);
            eventJson.put("pid", pid);
            UtilsLog.printwLog(TAG, "Fox.trackEvent");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    @HandleProc("lobi")
    private void runLobi(HashMap<String, String> queryMap)
    {
        String gamePageId = queryMap.get("gamePageId");
        UtilsLog.printdLog(TAG, "gamePageId: "+gamePageId);

        PackageManager packageManager = MyContext.getContext().getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launch intent, and then
        // the web URL format is used instead of the URL scheme; in both cases gamePageId fills the
        // format's placeholder.
        Intent intent = packageManager.getLaunchIntentForPackage(MyContext.getString(R.string.lobi_app_package));

        String url;

        if(intent == null)
            url = String.format(MyContext.getString(R.string.lobi_web_url), gamePageId);
        else
            url = String.format(MyContext.getString(R.string.lobi_url_scheme), gamePageId);

        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
        startActivity(viewIntent);
    }
}
