/*
 * Lets an object supply its own JSON text through toJSONString.
 */
package com.valtebex.yfhybus.org.json;

public interface JSONString
{

	abstract String toJSONString();
}
