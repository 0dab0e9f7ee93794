// Stand-in for the Crosswalk renderer's XWalkUIClient: the console callback the app's client
// overrides. The XWalkView stand-in runs no page, so it is never called.
package org.xwalk.core;

public class XWalkUIClient {

    public enum ConsoleMessageType {
    }

    public XWalkUIClient(XWalkView view) {
    }

    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId,
            ConsoleMessageType messageType) {
        return false;
    }
}
