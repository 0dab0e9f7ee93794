package jp.co.brisarex.android.activity;

import java.util.List;

//--------------+-------+--------------------------------------
//    定数系
//--------------+-------+--------------------------------------
public interface AppConstant {

	/** Cookie名 */
	int getCookieName();

	/** Webビューで使用するホスト名 */
	int getUrlHost();

	/** Webビューでユーザ別作品を見るためのURL部分 */
	int getUrlHostProf();

	/** WebAPIを使うためのドメイン */
	int getUrlApiHost();

	/** WebAPIを使うための引数を除いるURL */
	int getUrlAppapiPart();

	/** Seqletキー1 */
	int getSeqletKey1();

	/** Seqletキー2 */
	int getSeqletKey2();

	/** ログインに使用するURL */
	int getUrlLoginRtnpass();

	/** 会員登録のURL */
	int getUrlMemberRegist();

	/** アドレスの部品ID一覧 */
	List<Integer> getAddrPartsId();

	/** アドレスのホスト */
	int getAddrHost();

	/** アドレス取得APIのURL */
	int getApiGetAddress();

	/** Webビューのスキーム名 */
	int getUrlScheme();

	/** ユーザーエージェント(http用) */
	int getUserAgent();

	/** アプリアイコン */
	int getAppIcon();

	/** アプリ名 */
	int getAppName();

	/** バージョン取得APIのURL */
	int getUrlGetVer();

	// 定数定義系
	int RESULT_FAILURE = 0;  //!< アクティビティの実行結果
	int RESULT_SUCCESS = 1; //!< アクティビティの実行結果

	int REQUEST_DEFAULT = -1;  //!< REQUESTコード ログイン後にMYPAGEを表示する
	int REQUEST_LOGINVIEW = 1;  //!< REQUESTコード ログイン画面にて処理が完了した
	int REQUEST_DLG_CORG = 2;   //!< REQUESTコード 選択肢（静止画撮影／静止画選択）ダイアログ表示
	int REQUEST_CAMERA = 3;     //!< REQUESTコード カメラの起動結果
	int REQUEST_PICK_CONTACT = 4;

	int ERR_NONE = 0;         //!< エラーコード IDとパスワードが一致 もしくは IDもパスワードが未入力
	int ERR_WRONG_IDPW = 1;   //!< エラーコード IDとパスワードが合っていない
	int ERR_BLANK_IDPW = 2;   //!< エラーコード IDとパスワードの一方が未入力
	int ERR_BAD_STATE = 3;    //!< エラーコード RTNPASSを読み込んだブラウザがモバイルではない
	String ERR_DB = "OWT030101";   //!< DBバージョンエラー
	String ERR_NOT_PARAMETER = "OTZ030001"; //!< 情報取得失敗 パラメータ不正
	String ERR_CAN_NOT_OBTAIN = "OTZ030002"; //!< 情報取得失敗 編集可能ユーザが取得できなかった。

	String NAME_VALUE_PAIR_KEY = "is_editor"; //!< 名前付値リストのキー文字列 編集可能ユーザ
	String EQUAL = "="; //!< 名前付値リスト　名前と値の結合文字

	String UA_SEPARATED = "/:/";
	String X_TWINDRIVE_ID_1 = "x_twindrive_id_1";
	String X_TWINDRIVE_ID_2 = "x_twindrive_id_2";

	String ACTION_SEND = "ACTION_SEND"; //!<  Send処理で使用する
	String ACTION_VIEW = "ACTION_VIEW"; //!<  View処理で使用する
	String ACTION_MAIN = "ACTION_MAIN"; //!<  main処理で使用する
}
