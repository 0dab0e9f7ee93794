/*
 * Base activity for photo-posting screens. It starts the camera or an image picker and keeps the
 * resulting Uri in mUriPicture, which onActivityResult then keeps, replaces or clears according to
 * the request code and result. Subclasses fill mStrPictDataArray with picture data strings and
 * call postPhoto, which sends them with encrypted login fields in one form POST. The back key,
 * dialog cancel and dialog OK all end the screen with RESULT_CANCELED. The static mContext and mNm
 * and the mHandler field are not assigned here, so a subclass must set them before postPhoto or
 * postNotify runs.
 */
package jp.co.brisarex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import jp.co.brisarex.android.libs.AccessUtils;
import jp.co.brisarex.android.libs.CryptUtils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 投稿写真系画面の共通親クラス
 * 
 */
public class SuperPostPhoto extends Activity {
	// 汎用定数
	protected static String TAG = "";
	/**
	 * Static, so it is shared by every instance; postPhoto passes it to AccessUtils.doPost and
	 * postNotify uses it for the toast.
	 */
	protected static Context mContext;
	protected static NotificationManager mNm;
	// 画面固有変数
	protected Uri mUriPicture = null; // 写真のUri
	/**
	 * One entry per picture, in list order; postPhoto sends the n-th entry as form field img_n.
	 */
	protected ArrayList<String> mStrPictDataArray = new ArrayList<String>(); // 写真のJPGデータ配列
	/**
	 * The dialog cancel and back handlers clear this together with mStrPictDataArray, but only
	 * when the data list is non-empty.
	 */
	protected ArrayList<Bitmap> mBmpPreviewArray = new ArrayList<Bitmap>(); // 写真の縮小データ配列
	protected AlertDialog mDialog = null;
	/**
	 * onActivityResult sets this to true on every result, successful or not, and nothing here sets
	 * it back.
	 */
	protected Boolean mReturnCameraOrGallary = false;
	// メンバ変数
	protected Handler mHandler; // スレッドからUI操作するためのHandler
	
	/**
	 * カメラ呼び出し
	 */
	protected void callCamera() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "PF_" + System.currentTimeMillis() + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The MediaStore row is inserted before the camera starts so the capture is written into
		// it; a successful camera result keeps this Uri.
		mUriPicture = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent i1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i1.putExtra(MediaStore.EXTRA_OUTPUT, mUriPicture);
		// REQUEST_CAMERA marks a camera result in onActivityResult.
		startActivityForResult(i1, AppConstant.REQUEST_CAMERA);
	}

	/**
	 * ギャラリー呼び出し
	 */
	protected void callGallary() {
		final Intent i1 = new Intent(Intent.ACTION_PICK);
		i1.setType("image/*");
		// onActivityResult treats request code 4 as a picked image and takes the Uri from the
		// returned intent.
		startActivityForResult(i1, 4);
	}

	// Gallery画面表示
	protected void callImageViewer() {
		final Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Uses the same request code 4 as callGallary, so its result is handled the same way.
		startActivityForResult(intent, 4);
	}

	/**
	 * 便利画面処理結果受取
	 * 
	 * @param int requestCode 要求コード
	 * @param int resultCode 結果コード
	 * @param Intent data インテント
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mReturnCameraOrGallary = true;
		// Only RESULT_OK with one of the two known request codes returns early; a cancel, a
		// failure or any other code falls through and sets mUriPicture to null.
		if (resultCode == RESULT_OK) {
			if (requestCode == AppConstant.REQUEST_CAMERA) {
				// The camera wrote to the Uri chosen in callCamera, so mUriPicture is left
				// unchanged.
				return;
			} else if (requestCode == 4) {
				mUriPicture = data.getData();
				return;
			}
		}
		mUriPicture = null;
	}
	/**
	 * OnClickCancel。
	 */
	protected class OnClickCancel implements DialogInterface.OnClickListener {
		Activity mAct;
		int mKind = 0;
		public OnClickCancel(Activity act, int kind) {
			mAct = act;
			mKind = kind;
		}
		public void onClick(DialogInterface dialog, int which) {
			mUriPicture = null;
			if (mStrPictDataArray.size() > 0) {
				mStrPictDataArray.clear();
				mBmpPreviewArray.clear();
			}
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			mAct.setResult(RESULT_CANCELED);
		}
	}

	protected class OnKeyBack implements DialogInterface.OnKeyListener {
		Activity mAct;

		public OnKeyBack(Activity act) {
			mAct = act;
		}

		/**
		 * Only the back key is consumed; any other key returns false so that the dialog's default
		 * handling still applies.
		 */
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				SuperPostPhoto.this.setResult(RESULT_CANCELED);
				mUriPicture = null;
				if (mStrPictDataArray.size() > 0) {
					mStrPictDataArray.clear();
					mBmpPreviewArray.clear();
				}
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
				mAct.setResult(RESULT_CANCELED);
				return true;
			}
			return false;
		}
	}
	
	//Dialog表示
	protected void showDialog(final Activity activity,String strTitle,String strMessage){
		//Dismiss past dialog
		if(mDialog!=null){
			// Dismissing the previous dialog first means mDialog refers to at most one open
			// dialog.
			mDialog.dismiss();
			mDialog = null;
		}
		// アラートダイアログ
		AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
		builder1.setTitle(strTitle);
		builder1.setMessage(strMessage);
		// Pressing OK always ends the screen with RESULT_CANCELED, whatever message was shown.
		builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		});
		mDialog = builder1.create();
		mDialog.show();
		
	}
	// ********************************
	// * 各種アプリ固有処理
	// ********************************
	/**
	 * サーバ接続（写真ファイルをPOST投稿する）
	 * 
	 * @param strLogId ログインID
	 * @param strLogPw ログインPass
	 * @param c Notification設定するAPPコンテキスト
	 * @param a APP定数クラス
	 * @param strPostAddr 文字列 投稿先住所
	 * @param strSubject 投稿タイトル
	 * @param strBody 投稿内容
	 * @param strUniqueId ユニークID
	 * @param strUrl アクセス先URL
	 * @return HttpResponse サーバレスポンス
	 * @throws Exception
	 */
	protected HttpResponse postPhoto( //
			String strLogId, String strLogPw, Context c, AppConstant a, String strPostAddr, //
			String strSubject, String strBody, String strUniqueId, String strUrl) throws Exception {

		HttpResponse r1 = null;
		List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
		try {
			// The login ID and password are each encrypted with the key read from the string
			// resource a.getSeqletKey2() before they are added.
			nameValue.add(new BasicNameValuePair("_encr_login_id", CryptUtils.encrypt(strLogId, //
					c.getString(a.getSeqletKey2()))));
			nameValue.add(new BasicNameValuePair("_encr_login_pw", CryptUtils.encrypt(strLogPw, //
					c.getString(a.getSeqletKey2()))));
			nameValue.add(new BasicNameValuePair("postaddr", strPostAddr));
			nameValue.add(new BasicNameValuePair("subject", strSubject));
			nameValue.add(new BasicNameValuePair("body", strBody));
			int nSize = mStrPictDataArray.size();
			// imgnum carries the count and the loop numbers the fields from 1. With two pictures
			// the form gets imgnum=2, img_1 and img_2. With none it gets imgnum=0 and no img
			// fields.
			nameValue.add(new BasicNameValuePair("imgnum", Integer.toString(nSize)));
			int nCnt = 1;
			for (String strData : mStrPictDataArray) {
				nameValue.add(new BasicNameValuePair("img_" + Integer.toString(nCnt), strData));
				nCnt++;
			}

			// The static mContext and mNm are passed here instead of c, so they must already be
			// set.
			r1 = AccessUtils.doPost(strUrl, nameValue, mContext, a, mNm, strUniqueId);
		} catch (FileNotFoundException e) {
			// Both catch blocks print the trace and rethrow the same exception, so the caller
			// still sees the failure.
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return r1;
	}

	/**
	 * onKeyDown。
	 */
	@Override 
	public boolean onKeyDown( final int nKeycode , final KeyEvent objKeyEvent ) {  
		// Back ends the screen with RESULT_CANCELED but leaves the picture lists as they are;
		// every other key goes to the default handling.
		if ( KeyEvent.KEYCODE_BACK == nKeycode ) {
			
			
			setResult(RESULT_CANCELED);
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			
			return true;
		}
		return super.onKeyDown(nKeycode, objKeyEvent);
	}
	
	// UI操作のためのHandler
	protected void postNotify(final char nKind, final String strTag, final String strMsg, //
			final String strToast) {
		Log.d("SUPER", "SuperPostPhoto postNotify START");
		// The Runnable runs on mHandler's thread, which lets a worker thread log and show a toast
		// through it.
		mHandler.post(new Runnable() {
			public void run() {
				// The kind character picks the log level; any unlisted character falls back to
				// verbose.
				switch (nKind) {
				case 'v':
					Log.v(strTag, strMsg);
					break;
				case 'd':
					Log.d(strTag, strMsg);
					break;
				case 'i':
					Log.i(strTag, strMsg);
					break;
				case 'w':
					Log.w(strTag, strMsg);
					break;
				case 'e':
					Log.e(strTag, strMsg);
					break;
				default:
					Log.v(strTag, strMsg);
				}
				Toast.makeText(mContext, strToast, Toast.LENGTH_LONG).show();
			}
		});
	}

}
