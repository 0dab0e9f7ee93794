package jp.ne.d2c.venusr.fragment.XWalkHelpers;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

/**
 * Lets page scripts read the XWalkView's current size and scroll offsets. The annotation used here
 * comes from org.xwalk.core, and scripts call the methods by exact name.
 */
public class SizeOfXWalkViewJavascriptInterface {

	private XWalkView xWalkView = null;

	/**
	 * Instantiate the interface and give it a XWalkView reference/handle
	 * @param _XWalkView
	 */
	public SizeOfXWalkViewJavascriptInterface(XWalkView _XWalkView) {
	    xWalkView = _XWalkView;
	}

	/**
	 * Get the Width
	 * @return int XWalkView width
	 */
	@JavascriptInterface
	public int SizeOfWidth() {
	    return xWalkView.getWidth();
	}

	/**
	 * Get the Height
	 * @return int XWalkView height
	 */
	@JavascriptInterface
	public int SizeOfHeight() {
	    return xWalkView.getHeight();
	}

	/**
	 * Get the ScrollX
	 * @return int XWalkView ScrollX
	 */
	@JavascriptInterface
	public int SizeOfScrollX() {
	    return xWalkView.getScrollX();
	}

	/**
	 * Get the ScrollY
	 * @return int XWalkView ScrollY
	 */
	@JavascriptInterface
	public int SizeOfScrollY() {
	    return xWalkView.getScrollY();
	}

}
