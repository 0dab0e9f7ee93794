// Stand-in for the Crosswalk renderer's XWalkWebResourceRequest: only named in a callback signature.
package org.xwalk.core;

public interface XWalkWebResourceRequest {
}
