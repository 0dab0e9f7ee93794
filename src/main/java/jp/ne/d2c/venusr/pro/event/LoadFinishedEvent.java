package jp.ne.d2c.venusr.pro.event;

/**
 * スプラッシュ画面から通常画面への切り替えを行う為のイベント
 */
public class LoadFinishedEvent {
}
