package jp.ne.d2c.venusr.fragment.XWalkHelpers;

import jp.ne.d2c.venusr.UtilsLog;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * UIClient.
 * @class CustomXWalkUIClient
 */
public class CustomXWalkUIClient extends XWalkUIClient {

	public CustomXWalkUIClient(XWalkView view) {
		super(view);
	}

	@Override
	public boolean onConsoleMessage(XWalkView view, String message, int lineNumber,
	        String sourceId, ConsoleMessageType messageType) {
	    UtilsLog.printwLog("CustomWebChromeClient", message + " -- From line "
	            + lineNumber + " of " + sourceId);
	    // Returning true marks the console message as handled once it has been written to the
	    // warning log.
	    return true;
	}

}
