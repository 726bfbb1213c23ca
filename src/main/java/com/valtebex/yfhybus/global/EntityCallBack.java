/*
 * Single-method callback that hands an implementer two long values, count and current, plus a
 * success flag.
 */
package com.valtebex.yfhybus.global;

public interface EntityCallBack { 
	void callBack(long count, long current, boolean success);
}
