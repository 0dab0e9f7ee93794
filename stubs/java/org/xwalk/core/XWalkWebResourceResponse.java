// Stand-in for the Crosswalk renderer's XWalkWebResourceResponse: only named in a callback signature.
package org.xwalk.core;

public class XWalkWebResourceResponse {
}
