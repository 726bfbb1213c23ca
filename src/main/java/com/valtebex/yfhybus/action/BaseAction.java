/*
 * Abstract base that keeps the Android Context its subclasses receive.
 */
package com.valtebex.yfhybus.action;

import android.content.Context;

public abstract class BaseAction{
	protected Context context;
	public BaseAction(Context context) {
        this.context = context;
    }
}
