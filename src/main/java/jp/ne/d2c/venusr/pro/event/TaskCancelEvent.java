package jp.ne.d2c.venusr.pro.event;

/**
 * タスク停止を促すイベント定義
 */
public class TaskCancelEvent {
    
}
