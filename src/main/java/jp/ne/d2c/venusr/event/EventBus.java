/*
 * Single shared Otto Bus that logs every post and can defer a post onto a Handler.
 */
package jp.ne.d2c.venusr.event;

import android.os.Handler;

import com.squareup.otto.Bus;

import jp.ne.d2c.venusr.UtilsLog;

public class EventBus extends Bus {
    static private final EventBus BUS = new EventBus();

    static public EventBus getInstance() {
        return BUS;
    }

    /**
     * Bound to the Looper of the thread that first initialises this class, so postOnMainThread
     * reaches the main thread only if that is where the class is first used.
     */
    private static final Handler handler = new Handler();


    @Override
    public void post(Object event) {
        UtilsLog.printdLog("EventBus", "Post: " + event.getClass().getName());
        super.post(event);
    }

    public void postOnMainThread(final Object event) {
        final EventBus inst = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                inst.post(event);
            }
        });
    }

}
