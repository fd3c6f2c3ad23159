package jp.valdefen.app;

import android.content.Context;

/**
 * Looks up the app's resources by name, so the plug-in's code needs no R class.
 */
public class AppResource {
	public static String getString(String name, Context context) {
		return context.getString(getResourceId(name, "string", context));
	}

	/**
	 * Returns 0 when the app has no drawable of that name.
	 */
	public static int getDrawableResourceId(String name, Context context) {
		return getResourceId(name, "drawable", context);
	}

	private static int getResourceId(String name, String type, Context context) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
