/*
 * Provides one process-wide Otto bus that logs each event's class name before dispatching, plus a
 * way to hand a post to a Handler from any thread.
 */
package jp.ne.d2c.venusr.pro.event;

import android.os.Handler;

import com.squareup.otto.Bus;

import jp.ne.d2c.venusr.pro.UtilsLog;

public class EventBus extends Bus {
    
    private static final EventBus BUS = new EventBus();
    /**
     * Created during class initialisation, so it binds to the Looper of whichever thread first
     * loads EventBus; postOnMainThread relies on that being the main thread.
     */
    private static final Handler handler = new Handler();
    
    public static EventBus getInstance() {
        return BUS;
    }

    @Override
    public void post(final Object event) {
        UtilsLog.printdLog("EventBus", "Post: " + event.getClass().getName());
        super.post(event);
    }

    public void postOnMainThread(final Object event) {
        final EventBus bus = this;
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                bus.post(event);
            }
        });
    }
    
}
