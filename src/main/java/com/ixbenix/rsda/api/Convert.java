/*
 * Scales dp values to whole pixels using a statically held screen density.
 */
package com.ixbenix.rsda.api;

public class Convert {
	public static int mWidthPixels;
	public static int mHeightPixels;

	public static float mDensity;

	public static int dpToPx(int dp) {
		return Math.round(dp * mDensity);
	}
}
