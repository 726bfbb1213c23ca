/*
 * Answers the platform's SDK-sandbox check with a fixed false, so activities started through
 * LocalActivityManager never reach the branch that needs a system context.
 */
package com.valtebex.yfhybus.host;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host has no system context for ActivityThread's check of SDK-sandbox activities, which
 * LocalActivityManager reaches; no intent of this app starts one.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Every intent, of this app or not, is taken as an ordinary one.
		return false;
	}
}
