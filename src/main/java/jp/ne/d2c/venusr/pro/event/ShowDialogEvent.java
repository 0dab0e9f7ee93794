/*
 * Holds a title and message for a dialog, both stored exactly as passed to the constructor.
 */
package jp.ne.d2c.venusr.pro.event;

/**
 * ダイアログを表示する
 */
public class ShowDialogEvent {
    
    public final String title;
    public final String message;
    
    public ShowDialogEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
    
}
