/*
 * Login activity base: it keeps the user's id, password, unique id and addresses in static fields,
 * saves them to the database and returns them to the caller as result extras. ClickEvent routes
 * the login, register, data-transfer and forgot-password views; login and forgot-password finish
 * through rtnResult, while register and transfer open a mail composer, using either an address
 * fetched by SendMailTask or a preset mailto URI depending on the package name. The focus, text
 * and editor-action listeners copy input into the static fields, trim surrounding whitespace and
 * submit on an editor action. Subclasses must assign the views, dbHelper, mContext and
 * mAppConstant, which this class never sets.
 */
package jp.co.brisarex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import jp.co.brisarex.android.libs.AccessUtils;
import jp.co.brisarex.android.libs.DBHelper;
import jp.co.brisarex.android.libs.MailData;
import jp.co.brisarex.android.libs.ProtocolUtils;
import jp.co.brisarex.android.libs.R;

public class SuperLoginScreen extends Activity {
	//クラス内宣言変数
	static protected Context mContext;
	protected String TAG;

	protected boolean flgBlockLogin = false;
	protected AppConstant mAppConstant;
	protected AlertDialog mDialog = null;

	protected EditText EdtMailAddr;
	protected EditText EdtGglAccount;
	protected ImageButton btnRegist;
	protected ImageButton btnContinueData;
	protected ImageButton btnLogin;
	protected View textForgetPass;
	protected EditText Text_Id;
	protected EditText Text_Pw;
	protected TextView ErrBox;
	/**
	 * Preset mailto URIs used when the package name matches neither of the two configured names.
	 */
	protected String mAddressLogin = "";
	protected String mAddressRegist = "";
	/**
	 * Sent back as access_url by rtnResult: the my-page URL on login, the forgot-password URL on
	 * that link.
	 */
	protected String mUrlMyPage = "";
	protected String mUrlForgetPass = "";
	protected String mUrlMemberRegist = "";
	/**
	 * Static, so these values persist across instances; rtnResult reports them.
	 */
	protected static String mStrId = "";
	protected static String mStrPass = "";
	protected static String mStrGglAccount = "";
	protected static String mStrUniqueId = "";
	protected static String mStrAddr = "";
	protected static String mStrRegistAddr = "";
	protected static SQLiteDatabase db;
	protected static DBHelper dbHelper;

	/** IDとパスワードとアンドロイドIDを保存する */
	protected void writeDB() {
		try {
			// Reopens the shared database when missing or closed; it is closed again at the end,
			// so each call opens a fresh connection.
			if (null == db || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}

			// Takes the current box contents, replacing values kept by OnFocusChange.
			mStrId = this.Text_Id.getText().toString();
			mStrPass = this.Text_Pw.getText().toString();

			//IDとパスワードを設定
			dbHelper.writeDB(db, mStrId, mStrPass, mStrUniqueId, mStrAddr);

			// Any failure is printed and swallowed, so rtnResult still returns its extras.
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** DBに保存したID・パス・アンドロイドID・ユーザ選択値を返す */
	protected void rtnResult(String strUrl) {
		// Saving first also refreshes mStrId and mStrPass from the boxes, so the extras match what
		// was stored.
		writeDB();
		Intent data = new Intent();
		data.putExtra("login_id", mStrId);
		data.putExtra("login_pw", mStrPass);
		data.putExtra("unique_id", mStrUniqueId);
		data.putExtra("access_url", strUrl);
		data.putExtra("mail_addr", mStrAddr);
		data.putExtra("regist_addr", mStrRegistAddr);
		setResult(RESULT_OK, data);
		// Finishing hands RESULT_OK and the extras to the activity that started this one for a
		// result.
		finish();
	}

	/** APIから取得したアドレスへメールを送る（引数は"login"または"register"） */
	public class SendMailTask extends AsyncTask<String, Void, MailData> {

		@Override
		protected void onPreExecute() {
			
			// All inputs stay disabled while the address request runs and are re-enabled in
			// onPostExecute, so no second tap starts another request meanwhile.
			btnContinueData.setEnabled(false);
			btnRegist.setEnabled(false);
			btnLogin.setEnabled(false);
			textForgetPass.setEnabled(false);
			Text_Id.setEnabled(false);
			Text_Pw.setEnabled(false);
		}

		@Override
		protected MailData doInBackground(String... type) {
			
			try {
				String strUrl = ProtocolUtils.makeUrl(mContext,
						mAppConstant.getApiGetAddress(), mAppConstant);
				
				// type[0] is "register" or "login" as passed by ClickEvent; any exception yields
				// null.
				MailData retMail = AccessUtils.getMail(strUrl, type[0], mContext, mAppConstant, mStrUniqueId);
				
				return retMail;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(MailData retMail) {
			
			btnContinueData.setEnabled(true);
			btnRegist.setEnabled(true);
			btnLogin.setEnabled(true);
			textForgetPass.setEnabled(true);
			Text_Id.setEnabled(true);
			Text_Pw.setEnabled(true);

			// A null result, an empty address or the literal text "null" all show the failure
			// toast.
			if (retMail == null || retMail.getAddress().equals("") || retMail.getAddress().equals("null")) {
				Toast.makeText(SuperLoginScreen.this,
						getString(R.string.msg_failure_get_address),
						Toast.LENGTH_SHORT).show();
				return;
			}

			try {
				// Only the address is encoded, with the SJIS charset; subject and body are
				// appended after resource strings as they are.
				Uri uri = Uri.parse("mailto:"
							+ URLEncoder.encode(retMail.getAddress(), "SJIS")
							+ mContext.getString(R.string.addr_mail_subject) + retMail.getSubject()
							+ mContext.getString(R.string.addr_mail_body) + retMail.getBody());
				
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(mailIntent);
				
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(SuperLoginScreen.this,
						getString(R.string.msg_failure_get_address),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 「新規登録」、「データ引継」、「ログイン」、「パスワード忘れ」タップ後の処理 */
	protected class ClickEvent implements View.OnClickListener {
		public ClickEvent() {
		}

		@Override
		public void onClick(View v) {
			
			//ログインボタン
			if (v == btnLogin) {
				writeDB();
				// Finishes the activity, returning mUrlMyPage as access_url.
				rtnResult(mUrlMyPage);
			}
			//アカウント作成ボタン
			if (v == btnRegist) {
				String packName = getPackageName();
				
				// The two package names held in resources use the API-fetched address; any other
				// package opens the preset mAddressRegist URI.
				if(packName.equals(getString(R.string.package_name_mall)) ||
					packName.equals(getString(R.string.package_name_imakore))){
					// APIから取得したアドレスに送信
					new SendMailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "register");
					
				} else {
					//それ以外は設定済みのアドレスに送信
					Uri uri = Uri.parse(mAddressRegist);
					Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(mailIntent);
				}
			}

			//新端末のデータ引継メールを送信するボタン
			if (v == btnContinueData) {
				
				String packName = getPackageName();
				
				// Same split as registration, with type "login" and mAddressLogin.
				if(packName.equals(getString(R.string.package_name_mall)) ||
					packName.equals(getString(R.string.package_name_imakore))){
					// APIから取得したアドレスに送信
					new SendMailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "login");
					
				}else{
					//それ以外は設定済みのアドレスに送信
					Uri uri = Uri.parse(mAddressLogin);
					Intent continueIntent = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(continueIntent);
				}
			}

			//パスワードを忘れた場合のボタン
			if (v == textForgetPass) {
				// Also saves the boxes and finishes, returning the forgot-password URL as
				// access_url.
				rtnResult(mUrlForgetPass);
			}
		}
	}

	/** フォーカス変化時の処理 */
	protected class OnFocusChange implements View.OnFocusChangeListener {
		public OnFocusChange() {
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Losing focus copies the box text into the static field; gaining focus on any view
			// other than the two boxes hides the soft keyboard.
			if (hasFocus == false) {
				//フォーカスが外れた場合、入力値をメンバ変数に保持
				if (v == Text_Id) {
					mStrId = ((EditText) v).getText().toString();
				}
				if (v == Text_Pw) {
					mStrPass = ((EditText) v).getText().toString();
				}
			} else {
				//ID・パスワード欄以外にフォーカスが移った場合
				if (v != Text_Id && v != Text_Pw) {
					//ソフトキーボードを消す
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * 入力エリアの文字が変化した時の処理のクラス
	 */
	protected class EdtTextWatcher implements TextWatcher {

		/**
		 * Rewritten with the trimmed text; setText fires onTextChanged again, which then finds
		 * nothing to trim.
		 */
		EditText mEdt = null;

		/** 引数はトラップするエディットボックス */
		public EdtTextWatcher(EditText edt) {
			mEdt = edt;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s.length() > 0) {
				// 入力値の前後の空白をトリムする
				String strInput = s.toString().trim();

				// Input of only whitespace trims to empty and is left as typed; otherwise " abc "
				// becomes "abc" with the cursor after the last character.
				if (strInput.length() > 0) {
					// trimにより入力値の長さが変わった場合エディットボックスの値を変更
					if (s.length() != strInput.length()) {
						mEdt.setText(strInput);
						mEdt.setSelection(strInput.length());
					}
				}
			}
		}
	}

	/** ログインIDパスワード欄でのキーイベント */
	protected class PassEditorActionEvent implements TextView.OnEditorActionListener {
		public PassEditorActionEvent() {
		}
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			//入力完了時に起動する
			//ソフトキーボードを消す
			InputMethodManager inputMethodManager = (InputMethodManager) SuperLoginScreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// actionId is not checked, so any editor action hides the keyboard, saves and
			// finishes.
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

			//書き込みとログインに進む。
			writeDB();
			rtnResult(mUrlMyPage);

			// Returning true marks the action handled.
			return true;
		}
	}

}
