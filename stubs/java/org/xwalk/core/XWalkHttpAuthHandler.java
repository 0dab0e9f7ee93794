// Stand-in for the Crosswalk renderer's XWalkHttpAuthHandler: only named in a callback signature.
package org.xwalk.core;

public class XWalkHttpAuthHandler {
}
