package jp.ne.d2c.venusr.pro.event;

/**
 * 動画再生を促すようなイベント
 */
public class PlayMovieEvent {
}
