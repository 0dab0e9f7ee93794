package jp.ne.d2c.venusr.pro.event;

/**
 * Push 通知の登録解除リクエスト
 */
public class GooglePushUnregisterEvent {
}
