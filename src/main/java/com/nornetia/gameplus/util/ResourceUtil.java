/*
 * Looks up the app's resource ids by name, so the SDK needs no R class of its own.
 */
package com.nornetia.gameplus.util;

import android.content.Context;

public class ResourceUtil {
	public static int getId(Context ctx, String name) {
		return getIdentifier(ctx, name, "id");
	}

	public static int getLayoutId(Context ctx, String name) {
		return getIdentifier(ctx, name, "layout");
	}

	public static int getDrawableId(Context ctx, String name) {
		return getIdentifier(ctx, name, "drawable");
	}

	private static int getIdentifier(Context ctx, String name, String type) {
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}
}
