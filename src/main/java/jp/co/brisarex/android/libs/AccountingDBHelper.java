package jp.co.brisarex.android.libs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 課金用SQL
 */
public class AccountingDBHelper extends SQLiteOpenHelper {

    /** データベースのバージョン */
    private static final int DB_VERSION = 3;
    /** データベース名 */
    private static final String DB_NAME = "accounting_var_1.db";

    /** 課金テーブル*/
    private static final String ACCOUNTING_TABLE = "accounting_m";
    /** キャンセル通知テーブル*/
    private static final String CANCEL_TABLE = "cancel_m";

    /** 追加履歴ID  */
    private static final String ADD_HISTORY_ID = "add_history_id";
    /** プロダクトID  */
    private static final String PRODUCT_ID = "product_id";
    /** 購入時刻 */
    private static final String PURCHASE_TIME = "purchase_time";
    /** 注文ID  */
    private static final String ORDER_ID = "order_id";
    /** JSON  */
    private static final String JSON_DATA = "json";
    /** signature  */
    private static final String SIGNATURE = "signature";
    /** フラグ */
    private static final String RES_FLG = "res_flg";


    /** カラム テーブル作成SQL */
    private static final String SQL_CREATE_TABLE = "create table if not exists ";
    /**
     * onUpgrade uses this prefix to drop tables.
     */
    private static final String SQL_UPDATE_TABLE = "drop table if exists ";
    /**
     * res_flg defaults to '0', so rows from accountingTableWrite, which never sets it, start at
     * '0'. No key or unique constraint exists, so add_history_id may repeat, and update and delete
     * by that ID affect every matching row.
     */
    private static final String SQL_ACCOUNTING_TABLE_COLUMNS = "(add_history_id text, product_id text, purchase_time text, order_id text, json text, signature text, res_flg text DEFAULT '0')";
    /**
     * The cancel table is created and dropped here but no method reads or writes it.
     */
    private static final String SQL_CANCEL_TABLE_COLUMNS = "(cancel_history_id text)";

    /**
     * コンストラクタ。
     * @param context コンテキスト  */
    public AccountingDBHelper( final Context context ) {
        // Raising DB_VERSION makes onUpgrade run on the next open.
        super( context, DB_NAME, null, DB_VERSION );
    }

    /**
     * {@inheritDoc}
     * @param db データベース
     */
    @Override
    public void onCreate( final SQLiteDatabase db ) {
        // "if not exists" lets onUpgrade call this again right after its drops.
        db.execSQL(SQL_CREATE_TABLE + CANCEL_TABLE + SQL_CANCEL_TABLE_COLUMNS);
        db.execSQL(SQL_CREATE_TABLE + ACCOUNTING_TABLE + SQL_ACCOUNTING_TABLE_COLUMNS);
    }

    /**
     * {@inheritDoc}
     * @param db データベース
     * @param oldVersion 旧バージョン
     * @param newVersion 新バージョン
     */
    @Override
    public void onUpgrade( final SQLiteDatabase db, final int oldVersion, final int newVersion ) {
        // Every version change drops both tables. All stored purchase rows are lost and nothing is
        // migrated.
        db.execSQL( SQL_UPDATE_TABLE + CANCEL_TABLE );
        db.execSQL( SQL_UPDATE_TABLE + ACCOUNTING_TABLE );
        onCreate( db );
    }

    /**
     * 課金テーブルに書き込む。
     * @param db Db値
     * @param addHistoryId 追加履歴ID
     * @param productId プロダクトID
     * @param purchaseTime 購入時刻
     * @param orderId 注文ID
     * @param jsonData Json値
     * @param signature 署名
     */
    public void accountingTableWrite( final SQLiteDatabase db, final String addHistoryId, final String productId, final String purchaseTime,
            final String orderId, final String jsonData, final String signature ) {
        final ContentValues values = new ContentValues();
        values.put( ADD_HISTORY_ID, addHistoryId );
        values.put( PRODUCT_ID, productId );
        values.put( PURCHASE_TIME, purchaseTime );
        values.put( ORDER_ID, orderId );
        values.put( JSON_DATA, jsonData );
        values.put( SIGNATURE, signature );

        db.insert( ACCOUNTING_TABLE, "", values );
    }

    /**
     * 課金テーブルを更新する。（追加履歴ID指定）
     * @param db Db値
     * @param addHistoryId 追加履歴ID
     * @param productId プロダクトID
     * @param purchaseTime 購入時刻
     * @param orderId 注文ID
     * @param jsonData Json値
     * @param signature 署名
     * @return 数値
     */
    public int accountingTableUpdate( final SQLiteDatabase db, final String addHistoryId, final String productId, final String purchaseTime,
            final String orderId, final String jsonData, final String signature ) {
        final ContentValues values = new ContentValues();
        values.put( PRODUCT_ID, productId );
        values.put( PURCHASE_TIME, purchaseTime );
        values.put( ORDER_ID, orderId );
        values.put( JSON_DATA, jsonData );
        values.put( SIGNATURE, signature );
        // Leaves add_history_id and res_flg unchanged. Returns the number of rows matched, 0 if
        // none. String.valueOf turns a null ID into the text "null".
        return db.update( ACCOUNTING_TABLE, values, ADD_HISTORY_ID + " = ?", new String[] { String.valueOf( addHistoryId ) } );
    }

    /**
     * 課金テーブルを更新する。（res_flgのみ）
     * @param db Db値
     * @param addHistoryId 追加履歴ID
     * @param resFlg フラグ
     */
    public void accountingTableFlgUpdate( final SQLiteDatabase db, final String addHistoryId, final String resFlg ) {
        final ContentValues values = new ContentValues();
        values.put( RES_FLG, resFlg );
        db.update( ACCOUNTING_TABLE, values, ADD_HISTORY_ID + " = ?", new String[] { String.valueOf( addHistoryId ) } );
    }

    /**
     * 課金テーブルを更新する。（追加履歴IDのみ）
     * @param db Db値
     * @param addHistoryId 追加履歴ID
     * @param productId プロダクトID
     * @return 数値
     */
    public int accountingTableHistoryIdUpdate( final SQLiteDatabase db, final String addHistoryId, final String productId ) {
        final ContentValues values = new ContentValues();
        values.put( ADD_HISTORY_ID, addHistoryId );
        // Matches on product_id, so every row for that product receives the new add_history_id.
        return db.update( ACCOUNTING_TABLE, values, PRODUCT_ID + " = ?", new String[] { String.valueOf( productId ) } );
    }

    /**
     * 課金テーブルから読み込み。
     * @param db Db値
     * @return 一覧
     * @throws Exception Exception
     */
    public List< AccountingTableBean > accountingTableRead( final SQLiteDatabase db ) throws Exception {
        // Sorted by add_history_id as text, so "10" comes before "9".
        final Cursor cursor = db.query(ACCOUNTING_TABLE, new String[] { ADD_HISTORY_ID, PRODUCT_ID, PURCHASE_TIME, ORDER_ID, JSON_DATA, SIGNATURE, RES_FLG }, null, null, null, null, ADD_HISTORY_ID );
        // An empty table returns null, not an empty list, so callers must check for null.
        if ( cursor.getCount() == 0 ) {
            cursor.close();
            return null;
        }
        final List< AccountingTableBean > objArrayList = new ArrayList<AccountingTableBean>();
        AccountingTableBean objAccountingTableBean = new AccountingTableBean();
        while ( cursor.moveToNext() ) {
            objAccountingTableBean = new AccountingTableBean();
            // Column indexes follow the order of the projection above.
            objAccountingTableBean.setAddHistoryId( cursor.getString(0) );
            objAccountingTableBean.setProductId( cursor.getString(1) );
            objAccountingTableBean.setPurchaseTime( cursor.getString(2) );
            objAccountingTableBean.setOrderId( cursor.getString(3) );
            objAccountingTableBean.setJsonData( cursor.getString(4) );
            objAccountingTableBean.setSignature( cursor.getString(5) );
            objAccountingTableBean.setResFlg( cursor.getString(6) );
            objArrayList.add( objAccountingTableBean );
        }
        cursor.close();
        return objArrayList;
    }

    /**
     * 課金テーブル削除。
     * @param db Db値
     * @param addHistoryId 追加履歴ID
     */
    public void accountingTableDelete( final SQLiteDatabase db, final String addHistoryId ) {
        db.delete(ACCOUNTING_TABLE, ADD_HISTORY_ID + " = ?", new String[] { String.valueOf( addHistoryId ) });
    }

    /**
     * 課金テーブルアクセス用のクラス。
     */
    public class AccountingTableBean {
        /**
         * The "" defaults apply only to new beans. accountingTableRead stores whatever the cursor
         * gives, so SQL NULL becomes null.
         */
        private String addHistoryId = "";
        private String productId = "";
        private String purchaseTime = "";
        private String orderId = "";
        private String jsonData = "";
        private String signature = "";
        private String resFlg = "";

        /**
         * @return the addHistoryId
         */
        public String getAddHistoryId() {
            return addHistoryId;
        }
        /**
         * @param addHistoryId the addHistoryId to set
         */
        public void setAddHistoryId( final String addHistoryId ) {
            this.addHistoryId = addHistoryId;
        }
        /**
         * @return the productId
         */
        public String getProductId() {
            return productId;
        }
        /**
         * @param productId the productId to set
         */
        public void setProductId( final String productId ) {
            this.productId = productId;
        }
        /**
         * @return the purchaseTime
         */
        public String getPurchaseTime() {
            return purchaseTime;
        }
        /**
         * @param purchaseTime the purchaseTime to set
         */
        public void setPurchaseTime( final String purchaseTime ) {
            this.purchaseTime = purchaseTime;
        }
        /**
         * @return the orderId
         */
        public String getOrderId() {
            return orderId;
        }
        /**
         * @param orderId the orderId to set
         */
        public void setOrderId( final String orderId ) {
            this.orderId = orderId;
        }
        /**
         * @return the jsonData
         */
        public String getJsonData() {
            return jsonData;
        }
        /**
         * @param jsonData the jsonData to set
         */
        public void setJsonData( final String jsonData ) {
            this.jsonData = jsonData;
        }
        /**
         * @return the signature
         */
        public String getSignature() {
            return signature;
        }
        /**
         * @param signature the signature to set
         */
        public void setSignature( final String signature ) {
            this.signature = signature;
        }
        /**
         * @return the resFlg
         */
        public String getResFlg() {
            return resFlg;
        }
        /**
         * @param resFlg the resFlg to set
         */
        public void setResFlg( final String resFlg ) {
            this.resFlg = resFlg;
        }
    }

    /**
     * キャンセルテーブルアクセス用のクラス。
     */
    public class CancelTableBean {
        private String cancelHistoryId = "";
        /**
         * @return the cancelHistoryId
         */
        public String getCancelHistoryId() {
            return cancelHistoryId;
        }
        /**
         * @param cancelHistoryId the cancelHistoryId to set
         */
        public void setCancelHistoryId( final String cancelHistoryId ) {
            this.cancelHistoryId = cancelHistoryId;
        }
    }

}
