/*
 * Shows AlertDialogs for bus events such as connection failures, timeouts, registration, billing
 * and account errors, and cache clearing. Its OK or other buttons then post follow-up events,
 * mainly LinkEvents.Click navigation and hiding the loading screen. Most dialogs are built inside
 * Runnables posted to one static Handler. The @Subscribe methods run only between listenForEvents
 * and ignoreEvents. m_LoadErrorDialogFlg keeps the failure and timeout handlers from stacking
 * connection-error dialogs: it is set when such a dialog is requested and cleared only by that
 * dialog's OK button, which then navigates away.
 */
package jp.ne.d2c.venusr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;

import com.squareup.otto.Subscribe;

import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.Util;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.AccountEvents;
import jp.ne.d2c.venusr.event.CacheClearEvent;
import jp.ne.d2c.venusr.event.ConnectionEvents;
import jp.ne.d2c.venusr.event.DialogEvents;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.LinkEvents;
import jp.ne.d2c.venusr.event.LoadFinishedEvent;
import jp.ne.d2c.venusr.event.LoadingScreenEvents;
import jp.ne.d2c.venusr.event.ServerRequestEvents;
import jp.ne.d2c.venusr.event.ShowDialogEvent;
import jp.ne.d2c.venusr.event.SoundEvents;
import jp.ne.d2c.venusr.event.TaskCancelEvent;
import jp.ne.d2c.venusr.http.CustomCacheMng;

/**
 * ダイアログの生成・表示、及びそれに関わるイベントを処理するクラスです。<br>
 * <br>
 * 基底ファイル： activity.MainWebviewActivity.java
 */
public class DialogManager {

    /**
     * Static, so every instance shares it. new Handler() binds to the Looper of the thread that
     * initializes the class, and every Runnable posted here runs on that thread in posting order.
     */
    private static Handler handler = new Handler();

    private MainWebviewActivity activity = null;
    private Resources resources = null;
    /**
     * True from the moment a connection-error dialog is requested until its OK is pressed. While
     * it is true, further failures and timeouts show no new dialog.
     */
    private boolean m_LoadErrorDialogFlg = false;

    public DialogManager(MainWebviewActivity activity, Resources resources) {
        this.activity = activity;
        this.resources = resources;
    }

    public void listenForEvents() {
        EventBus.getInstance().register(this);
    }

    public void ignoreEvents() {
        EventBus.getInstance().unregister(this);
    }

    /**
     * ダイアログ表示命令が発生したとき、表示用処理へ橋渡しをします。
     *
     * @param event タイトル/本文情報
     */
    @Subscribe
    public void onShowDialog(ShowDialogEvent event) {
        // Always passes needLogin false. If m_LoadErrorDialogFlg is true when the Runnable runs,
        // this dialog also becomes non-cancelable, and its OK navigates to the my-page URL.
        showDialog(event.title, event.message, false);
    }

    /**
     * 実際にダイアログを生成して表示します。
     *
     * @param title     表題
     * @param text      本文
     * @param needLogin ログインが必要かどうか
     */
    private void showDialog(final String title, final String text, final boolean needLogin) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new Dialog(activity);
                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                // The flag is read when the Runnable runs, not when showDialog is called. A
                // non-cancelable dialog can be closed only by OK, which is the only place the flag
                // is cleared.
                if (m_LoadErrorDialogFlg == true) {

                    adb.setCancelable(false);
                }

                if (title != null) {
                    adb.setTitle(title);
                }
                adb.setMessage(text);
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.setResult(Activity.RESULT_OK);
                        // Only a connection-error dialog clears the flag and posts
                        // LoadFinishedEvent before navigating. It goes to the boot URL when login
                        // is needed and to the my-page URL otherwise.
                        if (m_LoadErrorDialogFlg == true) {
                            m_LoadErrorDialogFlg = false;
                            EventBus.getInstance().postOnMainThread(new LoadFinishedEvent());
                            if (needLogin) {
                                EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(activity, R.string.url_boot), "GET", null));
                            } else {
                                EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(activity, R.string.url_mypage), "GET", null));
                            }
                        }
                    }
                });
                dialog = adb.create();
                // Any exception from show is printed and the dialog is simply not shown. The flag
                // stays as it was.
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 端末固有コードの獲得に失敗したことを通知するダイアログ表示に関する設定をします。
     *
     * @param event 通知するための依存情報群
     */
    @Subscribe
    public void onRegistrationError(DialogEvents.RegistrationError event) {

        // Resolved before posting, so the Runnable only builds and shows the dialog.
        final String title = resources.getString(R.string.gcmregisterrortitle);
        final String text = resources.getString(R.string.gcmregisterrortext);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new Dialog(activity);
                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                if (title != null) {
                    adb.setTitle(title);
                }
                adb.setMessage(text);
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK finishes the activity. The dialog is cancelable by default, so
                        // dismissing it another way leaves the activity running.
                        activity.finish();
                    }
                });
                dialog = adb.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called directly rather than through the bus. Because the dialog is non-cancelable, OK is the
     * only way out, and it navigates to the my-page URL.
     */
    public void billingServiceErrorDialogShow(final String title, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new Dialog(activity);
                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                if (title != null) {
                    adb.setTitle(title);
                }
                adb.setMessage(text);
                adb.setCancelable(false);
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(activity, R.string.url_mypage), "GET", null));

                    }
                });
                dialog = adb.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 支払いが上手くいかなかったことを通知するダイアログ表示に関する設定をします。
     *
     * @param event ダイアログを表示させるのに必要な情報群
     */
    @Subscribe
    public void dialogShow_BillingRetry(DialogEvents.BillingRetry event) {
        // Unlike the others, this dialog is built and shown on the thread that delivers the event,
        // not through the handler, and without a try/catch around show.
        Dialog dialog = new Dialog(activity);
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        if (event.title != null) {
            adb.setTitle(event.title);
        }
        adb.setMessage(event.text);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Dismisses first, then force-loads the payment top URL and asks the activity to
                // restore transactions, in that order.
                dialog.dismiss();
                EventBus.getInstance().postOnMainThread(new LinkEvents.ForceLoadURL(resources.getString(R.string.url_payment_top)));
                activity.restoreTransactions();
            }
        });
        dialog = adb.create();
        dialog.show();
    }

    @Subscribe
    public void onAccountCreationFailed(AccountEvents.CreationFailed event) {
        String title = event.title;
        String message = event.message;
        // The singleton's requesting flag is cleared before the dialog is shown, so it is reset
        // even if the dialog never appears.
        UInfoSingleton.getInstance().setIsRequesting(false);

        // An empty title or message falls back to the generic connection-error strings, so the
        // dialog always has text.
        if (StringUtils.isEmpty(title)) {
            title = resources.getString(R.string.title_connection_err);
        }

        if (StringUtils.isEmpty(message)) {
            message = resources.getString(R.string.mess_connection_err);
        }

        final String fTitle = title;
        final String fMsg = message;

        handler.post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(fTitle)
                        .setMessage(fMsg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK only asks for the loading screen to be hidden; it does not
                                // navigate.
                                EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());
                            }
                        })
                        .show();
            }
        });
    }

    @Subscribe
    public void onLoginFailedEvent(AccountEvents.LoginFailed event) {
        String title = event.title;
        String message = event.message;
        final String fTitle = title;
        final String fMsg = message;
        UInfoSingleton.getInstance().setIsRequesting(false);

        // A dialog appears only if the title or the message is non-empty, and no default text is
        // filled in. If both are empty, the handler skips the dialog and navigates straight to the
        // login-error URL, using post instead of postOnMainThread.
        if (!StringUtils.isEmpty(fTitle) || !StringUtils.isEmpty(fMsg)) {
            handler.post(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setTitle(fTitle)
                            .setMessage(fMsg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK sends the user to the login-error URL with a GET.
                                    EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(activity, R.string.url_login_err), "GET", null));
                                }
                            })
                            .show();
                }
            });
        } else {
            EventBus.getInstance().post(new LinkEvents.Click(Util.getUrl(activity, R.string.url_login_err), "GET", null));
        }
    }

    /**
     * パスワード変更に失敗したことを通知するダイアログ表示に関する設定をします。
     *
     * @param event エラーのタイトルと内容のための依存情報群
     */
    @Subscribe
    public void changePasswordError(AccountEvents.PasswordChangeFailed event) {

        String title = event.title;
        String message = event.message;
        UInfoSingleton.getInstance().setIsRequesting(false);

        // The same fallback text as account creation failure applies.
        if (StringUtils.isEmpty(title)) {
            title = resources.getString(R.string.title_connection_err);
        }

        if (StringUtils.isEmpty(message)) {
            message = resources.getString(R.string.mess_connection_err);
        }
        final String fTitle = title;
        final String fMsg = message;

        handler.post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(fTitle)
                        .setMessage(fMsg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The loading screen is hidden before the dialog is cancelled.
                                EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });
    }

    @Subscribe
    public void updateError(AccountEvents.UpdateFailed event) {

        String title = event.title;
        String message = event.message;
        UInfoSingleton.getInstance().setIsRequesting(false);

        // Empty title or message falls back to the generic connection-error strings.
        if (StringUtils.isEmpty(title)) {
            title = resources.getString(R.string.title_connection_err);
        }

        if (StringUtils.isEmpty(message)) {
            message = resources.getString(R.string.mess_connection_err);
        }
        final String fTitle = title;
        final String fMsg = message;

        handler.post(new Runnable() {
            public void run() {
                // Non-cancelable, with two buttons, and both finish the activity. One opens the
                // help page first; the other only finishes.
                new AlertDialog.Builder(activity)
                        .setTitle(fTitle)
                        .setCancelable(false)
                        .setMessage(fMsg)
                        .setPositiveButton("お問い合わせページへ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.goHelpPage();
                                activity.finish();
                            }
                        })
                        .setNegativeButton("終了する", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * サーバへのリクエストが失敗したことを通知するダイアログ表示に関する設定をします。
     *
     * @param event 終了進行を決めるための依存情報群
     */
    @Subscribe
    public void onServerRequestFailed(ServerRequestEvents.Failed event) {

        UtilsLog.printdLog("# HttpConnection", "connectionError");

        // Only the first failure while the flag is clear shows a dialog. The needLogin argument is
        // the singleton's value at the moment of failure and decides where OK navigates.
        if (m_LoadErrorDialogFlg == false) {
            // 通信失敗
            m_LoadErrorDialogFlg = true;
            showDialog(activity.getString(R.string.title_connection_err), activity.getString(R.string.mess_connection_err), UInfoSingleton.getInstance().getIsNeedLogin());
        }
    }

    /**
     * 通信がタイムアウトしたことを通知するダイアログ表示に関する設定をします。
     *
     * @param event タイムアウトしたURLの情報
     */
    @Subscribe
    public void onConnectionTimeout(ConnectionEvents.TimedOut event) {
        UtilsLog.printdLog("connect timout", String.format("connectTimeout start (url=%s)", event.url));

        // Shares the flag with onServerRequestFailed, so a failure and a timeout together produce
        // one dialog.
        if (m_LoadErrorDialogFlg == false) {
            m_LoadErrorDialogFlg = true;
            showDialog(activity.getString(R.string.title_connection_err), activity.getString(R.string.mess_connection_err), UInfoSingleton.getInstance().getIsNeedLogin());
        }

        // 通信エラー時音楽停止
        EventBus.getInstance().postOnMainThread(new SoundEvents.MusicStop(false));
        // Runs whether or not a dialog was shown. MusicStop(false) is posted before MusicResume,
        // so they reach the main thread in that order.
        EventBus.getInstance().postOnMainThread(new SoundEvents.MusicResume());

    }

    @Subscribe
    public void onCacheClear(CacheClearEvent event) {
        // The dialog is non-cancelable, so the user cannot close it before the timed dismiss
        // below.
        UInfoSingleton.getInstance().setIsRequesting(false);
        String title = resources.getString(R.string.cachecleartitle);
        String text = resources.getString(R.string.cachecleartext);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setCancelable(false);
        // When the singleton's enable flag is set, a TaskCancelEvent is posted and the cache is
        // removed synchronously, before the dialog is shown.
        if (UInfoSingleton.getInstance().getMongooseEnable()) {
            EventBus.getInstance().postOnMainThread(new TaskCancelEvent());
            new CustomCacheMng().removeCache();
        }
        final Dialog dialog = builder.create();

        // Both Runnables go to the same handler, so show runs before the delayed dismiss. A dialog
        // shown at t is dismissed at about t + 1500 ms.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // ダイアログを消す
                try {
                    // After dismissing, the user is sent to the my-page URL. An exception from
                    // dismiss skips that navigation.
                    dialog.dismiss();
                    // 呼び出し
                    EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(activity, R.string.url_mypage), "GET", null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
    }
}
