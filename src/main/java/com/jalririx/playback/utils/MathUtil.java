/*
 * Euclidean distance between two points, and clamping a value into a closed range.
 */
package com.jalririx.playback.utils;

public class MathUtil {
	public static double distance(float x1, float y1, float x2, float y2) {
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}
	
	public static double clamp(double v, double min, double max)
	{
		return v > max ? max : v < min ? min : v;
	}
}
