// Stands in for the Baidu map SDK (not served by any registry): only named by MKSearchListener;
// this stand-in searches no routes, POIs or suggestions, so it never makes one.
package com.baidu.mapapi.search;

/**
 * Has no members here, unlike the SDK class, which carries the result's data.
 */
public class MKWalkingRouteResult {
}
