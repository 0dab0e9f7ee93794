/*
 * Connects a WebView page to a native dialog for entering text with emoji. The page is first
 * prepared by injecting a script read from a raw resource and calling its setAction(). Later, URLs
 * passed to dispatchUrl with the command showDialog open the dialog pre-filled with the given
 * text. The dialog's button escapes the text and returns it through the page's setValue(), and any
 * dismissal calls initFocus() and clears mShowedDialog, which keeps at most one dialog open.
 */
package jp.co.brisarex.android.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;

public class JavaScriptInterface {

	private Context mContext;
	private WebView mWeb;
	private AlertDialog mDialog;
	private boolean mShowedDialog = false;

	/**
	 * コンストラクタ。
	 */
	public JavaScriptInterface(Context context, WebView web) {
		mContext = context;
		mWeb = web;
	}

	/**
	 * JavaScriptによるページの初期化。
	 *
	 */
	public void pageInitialize() {
		// 絵文字入力JSを設置
		mWeb.loadUrl("javascript:" + rawFileToScript(R.raw.emoji_input));
		// ボタンとの紐付けの設定
		mWeb.loadUrl("javascript:setAction()");
	}

	/**
	 * 絵文字入力用ダイアログ表示のためのディスパッチ。
	 *
	 * @param url
	 */
	public void dispatchUrl(String url) {
		try {
			String decodeBuf = URLDecoder.decode(url, "UTF-8");
			// After URL decoding, which turns "+" into a space, the text is split on ":"; with
			// "a:b:showDialog:hi" the command is "showDialog". Fewer than three tokens throws
			// NoSuchElementException, which is not caught here.
			StringTokenizer stringTokenizer = new StringTokenizer(decodeBuf, ":");
			// 先頭2トークンを読み飛ばす
			stringTokenizer.nextToken();
			stringTokenizer.nextToken();
			// コマンド
			String command = stringTokenizer.nextToken();
			// ダイアログ表示コマンドの場合
			if (command.equals("showDialog")){
				String strParam = "";
				// 残りのトークンをパラメータとして取得
				if (stringTokenizer.countTokens() > 0) {
					// nextToken("") switches to an empty delimiter set and returns the whole
					// remainder, including its leading ":", which substring(1) then removes.
					strParam = "".concat(stringTokenizer.nextToken(""));
					strParam = strParam.substring(1);
					// Colons inside the text arrive as "esc:", so "10esc:30" becomes "10:30".
					strParam = strParam.replaceAll("esc:", ":");
				}
				showDialog(strParam);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 絵文字入力可能なEditTextを出すダイアログを出す。
	 *
	 * @param text
	 *            設定するテキスト
	 */
	private void showDialog(final String text) {
		// ダイアログ表示中なら何もしない
		if (mShowedDialog) {
			return;
		}
		// Set before the dialog is built; onDismiss resets it.
		mShowedDialog = true;
		// 絵文字入力可能なEditTextを作成
		View view = LayoutInflater.from(mContext).inflate(R.layout.emoji_input_dialog, null);
		final EditText editText = (EditText) view.findViewById(R.id.edit_emoji_input);
		Bundle bundle = editText.getInputExtras(true);
		if (bundle != null) {
			// Puts allowEmoji=true into the extras that the editor passes to the input method.
			bundle.putBoolean("allowEmoji", true);
		}
		// テキストを設定
		editText.setText(text);
		editText.setSelection(text.length());

		// 絵文字入力完了ボタン
		Button btn = (Button) view.findViewById(R.id.btn_emoji_input);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Escapes the text for a single-quoted JavaScript string, backslash first so that
				// later escapes are not doubled; "it's" is sent as setValue('it\'s').
				String text2 = editText.getText().toString()
						.replace("\\", "\\\\").replace("\n", "\\n")
						.replace("\t", "\\t").replace("'", "\\'")
						.replace("\b", "\\b").replace("\f", "\\f")
						.replace("\r", "\\r");

				// 入力が完了されたらテキストを返す
				mWeb.loadUrl("javascript:setValue('" + text2 + "')");

				// キーボードを非表示にする
				InputMethodManager inputMethodManager = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
						0);
				// ダイアログを閉じる
				mDialog.dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(view);

		mDialog = builder.create();
		// Runs on every dismissal, not only the button's, so the flag is cleared and the page
		// refocused either way.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mWeb.loadUrl("javascript:initFocus()");
				mShowedDialog = false;
			}
		});
		mDialog.show();
		// ダイアログ表示時は常にキーボードを表示する
		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * リソースに格納されているJavaScriptのファイルを文字列に読み出す。
	 *
	 * @param resourceId
	 *            リソースID
	 * @return 読みだした文字列
	 */
	private String rawFileToScript(int resourceId) {

		// readLine drops line ends and the lines are joined without separators, so the script must
		// not depend on newlines; a // comment would hide everything after it. On IOException the
		// text read so far is returned.
		StringBuilder buffer = new StringBuilder();
		try {
			InputStream inputStream = mContext.getResources().openRawResource(
					resourceId);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));

			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return buffer.toString();
	}
}
