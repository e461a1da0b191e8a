/*
 * A single template-match result read from a server reply: a score, two scan identifiers, and a
 * box from corner (x, y) to corner (x1, y1), from which the helpers derive size and center.
 */
package com.jalririx.playback.cmd;

/**
 * Result from a single template image scan from the ScreenScanCommand
 */
public class ScanMatch {
	private double matchPercentage;
	private int scanId;
	private int x;
	private int y;
	private int x1;
	private int y1;
	private int scanIndex;

	public int getScanIndex() {
		return scanIndex;
	}

	public int getScanId() {
		return scanId;
	}

	public double getMatchPercentage() {
		return matchPercentage;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getX1() {
		return x1;
	}

	public int getY1() {
		return y1;
	}

	// Helper funcs
	public int width() {
		// E.g. x=10 and x1=50 give a width of 40.
		return x1 - x;
	}

	public int height() {
		return y1 - y;
	}

	public int centerX() {
		// Integer midpoint rounded toward zero: x=10 and x1=51 give 30.
		return (x1 + x) / 2;
	}

	public int centerY() {
		return (y1 + y) / 2;
	}
}
