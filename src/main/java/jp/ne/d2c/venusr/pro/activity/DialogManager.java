/*
 * Shows the app's alert dialogs in response to event-bus posts about failures, account errors,
 * billing and cache clearing, plus one direct call for billing-service errors. Most handlers build
 * and show their dialog inside a Runnable on a static Handler, so a handler called off the UI
 * thread still touches views on the handler's looper. The OK buttons move the flow on by posting
 * follow-up events, usually navigation to a fixed page or hiding the loading screen, or by
 * finishing the activity. The m_LoadErrorDialogFlg field is shared between the connection-error
 * handlers and showDialog. It keeps a second connection-error dialog from stacking while one is
 * open, and it changes how that dialog behaves.
 */
package jp.ne.d2c.venusr.pro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;

import com.squareup.otto.Subscribe;

import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.Util;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.event.AccountEvents;
import jp.ne.d2c.venusr.pro.event.CacheClearEvent;
import jp.ne.d2c.venusr.pro.event.ConnectionEvents;
import jp.ne.d2c.venusr.pro.event.DialogEvents;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.LinkEvents;
import jp.ne.d2c.venusr.pro.event.LoadFinishedEvent;
import jp.ne.d2c.venusr.pro.event.LoadingScreenEvents;
import jp.ne.d2c.venusr.pro.event.ServerRequestEvents;
import jp.ne.d2c.venusr.pro.event.ShowDialogEvent;
import jp.ne.d2c.venusr.pro.event.SoundEvents;
import jp.ne.d2c.venusr.pro.event.TaskCancelEvent;
import jp.ne.d2c.venusr.pro.http.CustomCacheMng;

/**
 * 各種Dialogを表示する機能を持たせる、またそれらの処理
 *
 */
@SuppressLint("SimpleDateFormat")
public class DialogManager {
	/** UIスレッドのHandler */
	private static Handler handler = new Handler();
	/** アクティビティ */
	private MainWebviewActivity activity = null;
	/** リソース */
	private Resources resources = null;
	/** 通信エラーダイアログ表示中フラグ */
	private boolean m_LoadErrorDialogFlg = false;

	/**
	 * コンストラクタ
	 */
	public DialogManager(MainWebviewActivity activity, Resources resources) {
		this.activity = activity;
		this.resources = resources;
	}

	/**
	 * イベントの受け取りの登録
	 */
	public void listenForEvents() {
		// Without this registration none of the @Subscribe methods below are called; ignoreEvents
		// removes it.
		EventBus.getInstance().register(this);
	}

	/**
	 * イベントの受け取りの解除
	 */
	public void ignoreEvents() {
		EventBus.getInstance().unregister(this);
	}

	/**
	 *	@link ShowDialogEvent用
	 * @param event 汎用ダイアログ表示イベント
	 */
	@Subscribe public void onShowDialog(ShowDialogEvent event) {
		showDialog(event.title, event.message);
	}

	/**
	 * The title may be null, in which case no title is set. The dialog is built inside the posted
	 * Runnable, so the error flag is read when the Runnable runs, not when showDialog is called.
	 */
	private void showDialog(final String title, final String text) {
		handler.post(new Runnable() {
			@Override public void run() {
				Dialog dialog = new Dialog(activity);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				// While a connection-error dialog is pending, it cannot be dismissed by back or an
				// outside tap, so the user must press OK and the flag cleanup below always runs.
				if (m_LoadErrorDialogFlg) {
					alertDialog.setCancelable(false);
				}
				if (title != null) {
					alertDialog.setTitle(title);
				}
				alertDialog.setMessage(text);
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.setResult(Activity.RESULT_OK);
						// Clearing the flag here lets the next connection failure show a dialog
						// again. Only the connection-error path then ends loading and sends the
						// user to the my-page URL; a generic ShowDialogEvent only sets the result.
						if (m_LoadErrorDialogFlg) {
							m_LoadErrorDialogFlg = false;
							EventBus.getInstance().postOnMainThread(new LoadFinishedEvent());
							EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(activity, R.string.url_mypage), "GET", null));
						}
					}
				});
				dialog = alertDialog.create();
				try {
					// show can throw if the activity window is no longer valid, for example after
					// the activity has finished. The exception is printed and the dialog is
					// dropped.
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * @link RegistrationError用
	 * @param event 登録失敗
	 */
	@Subscribe public void onRegistrationError(DialogEvents.RegistrationError event) {
		// Strings are resolved on the calling thread, and the dialog itself is built on the
		// handler.
		final String title = resources.getString(R.string.gcmregisterrortitle);
		final String text = resources.getString(R.string.gcmregisterrortext);

		handler.post(new Runnable() {
			@Override public void run() {
				Dialog dialog = new Dialog(activity);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				if (title != null) {
					alertDialog.setTitle(title);
				}
				alertDialog.setMessage(text);
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Registration failure has only one way out: OK closes the activity.
						activity.finish();
					}
				});
				dialog = alertDialog.create();
				try {
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 課金サービスのエラーダイアログを表示する
	 * @param title タイトル
	 * @param text　本文
	 */
	public void billingServiceErrorDialogShow(final String title, final String text) {
		handler.post(new Runnable() {
			@Override public void run() {
				Dialog dialog = new Dialog(activity);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				if (title != null) {
					alertDialog.setTitle(title);
				}
				alertDialog.setMessage(text);
				// Not cancelable, so the only way out is OK, which navigates to my-page.
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(activity, R.string.url_mypage), "GET", null));
					}
				});
				dialog = alertDialog.create();
				try {
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 購入処理のリトライを促すダイアログを表示させる
	 * @param event 購入ログダイアログ
	 */
	@Subscribe public void dialogShow_BillingRetry(DialogEvents.BillingRetry event) {
		// Unlike the other dialogs, this one is built and shown directly on the thread that
		// delivers the event, with no Handler post and no catch around show. The event must
		// therefore arrive on the UI thread.
		Dialog dialog = new Dialog(activity);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		if (event.title != null) {
			alertDialog.setTitle(event.title);
		}
		alertDialog.setMessage(event.text);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Dismisses first, then sends the page back to the payment top before restoring
				// transactions, so the retry starts from the state before purchase.
				dialog.dismiss();
				// 購入処理前に戻す
				EventBus.getInstance().postOnMainThread(new LinkEvents.ForceLoadURL(resources.getString(R.string.url_payment_top)));

				activity.restoreTransactions();
			}
		});
		dialog = alertDialog.create();
		dialog.show();
	}

	/**
	 * @link CreationFailed用
	 * アカウント作成で失敗した時
	 *
	 * @param event エラータイトルとエラー詳細
	 */
	@Subscribe public void onAccountCreationFailed(AccountEvents.CreationFailed event) {
		String title = event.title;
		String msg = event.message;
		// Clears the in-progress request flag before the dialog, so the user can submit again.
		UInfoSingleton.getInstance().setIsRequesting(false);

		// An empty title or message falls back to the generic connection-error text, so the dialog
		// always has content.
		if (StringUtils.isEmpty(title)) {
			title = resources.getString(R.string.title_connection_err);
		}
		if (StringUtils.isEmpty(msg)) {
			msg = resources.getString(R.string.mess_connection_err);
		}

		final String fTitle = title;
		final String fMsg = msg;

		// The OK button only hides the loading screen and stays on the current page.
		handler.post(new Runnable() {
			@Override public void run() {
				(new AlertDialog.Builder(activity)).setTitle(fTitle).setMessage(fMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());
					}
				}).show();
			}
		});
	}

	/**
	 * @link LoginFailed用
	 * ログイン失敗時のイベント処理
	 *
	 * @param event エラータイトルとエラー詳細
	 */
	@Subscribe public void onLoginFailedEvent(AccountEvents.LoginFailed event) {
		String title = event.title;
		String msg = event.message;
		UInfoSingleton.getInstance().setIsRequesting(false);
		// When the event carries no title and no message, no dialog appears and the user goes
		// straight to the login-error page. This uses post, not postOnMainThread, unlike the OK
		// button below.
		if (StringUtils.isEmpty(title) && StringUtils.isEmpty(msg)) {

			EventBus.getInstance().post(new LinkEvents.Click(Util.getUrl(activity, R.string.url_login_err), "GET", null));
		} else {

			// Here at least one of title and message is non-empty. The other is passed as is,
			// without a fallback.
			final String fTitle = title;
			final String fMsg = msg;

			handler.post(new Runnable() {
				@Override public void run() {
					(new AlertDialog.Builder(activity)).setTitle(fTitle).setMessage(fMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(activity, R.string.url_login_err), "GET", null));
						}
					}).show();
				}
			});
		}
	}

	/**
	 * @link PasswordChangeFailed用
	 *
	 * パスワード変更エラー
	 *
	 * @param event エラータイトルとエラー詳細
	 */
	@Subscribe public void changePasswordError(AccountEvents.PasswordChangeFailed event) {
		String title = event.title;
		String msg = event.message;
		UInfoSingleton.getInstance().setIsRequesting(false);

		if (StringUtils.isEmpty(title)) {
			title = resources.getString(R.string.title_connection_err);
		}
		if (StringUtils.isEmpty(msg)) {
			msg = resources.getString(R.string.mess_connection_err);
		}

		final String fTitle = title;
		final String fMsg = msg;

		handler.post(new Runnable() {
			@Override public void run() {
				(new AlertDialog.Builder(activity)).setTitle(fTitle).setMessage(fMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// Hides the loading screen and then cancels the dialog, leaving the user
						// on the current page.
						EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());
						dialog.cancel();
					}
				}).show();
			}
		});
	}

	/**
	 * アップデート時エラー処理
	 *
	 * @param event エラータイトルとエラー詳細
	 */
	@Subscribe public void updateError(AccountEvents.UpdateFailed event) {
		String title = event.title;
		String msg = event.message;
		UInfoSingleton.getInstance().setIsRequesting(false);

		if (StringUtils.isEmpty(title)) {
			title = resources.getString(R.string.title_connection_err);
		}
		if (StringUtils.isEmpty(msg)) {
			msg = resources.getString(R.string.mess_connection_err);
		}

		final String fTitle = title;
		final String fMsg = msg;

		handler.post(new Runnable() {
			@Override public void run() {
				(new AlertDialog.Builder(activity)).setTitle(fTitle).setCancelable(false).setMessage(fMsg).setPositiveButton("お問い合わせページへ", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// Not cancelable, and both buttons finish the activity. The first button
						// also opens the help page before finishing.
						activity.goHelpPage();
						activity.finish();
					}
				}).setNegativeButton("終了する", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
			}
		});
	}

	/**
	 * @link Failed用
	 * サーバーリクエスト失敗時イベント時のダイアログ表示
	 *
	 * @param event リクエスト失敗イベント
	 */
	@Subscribe public void onServerRequestFailed(ServerRequestEvents.Failed event) {
		UtilsLog.printdLog("# HttpConnection", "connectionError");// ログ用
		// Suppressed while login is required or while a connection-error dialog is already up.
		// Setting the flag before showDialog is what makes that dialog non-cancelable and gives
		// its OK the my-page recovery.
		if (!UInfoSingleton.getInstance().getIsNeedLogin() && !m_LoadErrorDialogFlg) {
			m_LoadErrorDialogFlg = true;
			showDialog(activity.getString(R.string.title_connection_err), activity.getString(R.string.mess_connection_err));
		}
	}

	/**
	 * @link TimedOut用
	 * コネクションタイムアウトの処理
	 *
	 * @param event タイムアウトイベント
	 */
	@Subscribe public void onConnectionTimeout(ConnectionEvents.TimedOut event) {
		// Uses the same guard as request failures, then posts a music stop followed by a resume,
		// in that order, on the main thread, whether or not a dialog was shown.
		UtilsLog.printdLog("connect timout", "connectTimeout start");// ログ用
		if (!UInfoSingleton.getInstance().getIsNeedLogin() && !m_LoadErrorDialogFlg) {
			m_LoadErrorDialogFlg = true;
			showDialog(activity.getString(R.string.title_connection_err), activity.getString(R.string.mess_connection_err));
		}
		// 音楽を停止する
		EventBus.getInstance().postOnMainThread(new SoundEvents.MusicStop(false));
		//音楽の再開
		EventBus.getInstance().postOnMainThread(new SoundEvents.MusicResume());
	}


	/**
	 * キャッシュの本体を消す
	 * @param event キャッシュ除去イベント
	 */
	@Subscribe public void onCacheClear(CacheClearEvent event) {
		// 連打防止フラグリセット
		UInfoSingleton.getInstance().setIsRequesting(false);
		// Resets the request flag and reads the strings before building a non-cancelable dialog
		// that shows only for a fixed time.
		final String title = resources.getString(R.string.cachecleartitle);
		final String msg = resources.getString(R.string.cachecleartext);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setCancelable(false);
		// Only when the flag is on: pending tasks are cancelled first, then the cache is removed,
		// both before the dialog is shown.
		if (UInfoSingleton.getInstance().getMongooseEnable()) {
			// タスクを止めてキャッシュを削除
			EventBus.getInstance().postOnMainThread(new TaskCancelEvent());
			CustomCacheMng customCacheMng = new CustomCacheMng();
			customCacheMng.removeCache();
		}
		final Dialog dialog = alertDialog.create();
		/*
		*1.5秒だけ表示を見せて後にマイページに飛ぶ
		*/
		handler.post(new Runnable() {
			@Override public void run() {
				try {
					// The show is posted to the same Handler as the delayed step below, so it runs
					// before the dismiss.
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// 1.5秒後　共通処理を待機
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				try {
					// Runs 1500 ms after posting: it closes the dialog and then sends the user to
					// my-page. A failure is printed, and in that case the navigation may be
					// skipped.
					dialog.dismiss();
					EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(activity, R.string.url_mypage), "GET", null));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1500);
	}
}
