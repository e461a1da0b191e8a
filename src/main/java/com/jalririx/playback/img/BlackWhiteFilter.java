/*
 * Black-and-white filter whose single threshold option (0-255) is edited as a 0-100 percentage and
 * serialized after the base descriptor.
 */
package com.jalririx.playback.img;

public class BlackWhiteFilter extends Filter {
	public BlackWhiteFilter() { super("bw"); }
	
	/**
	 * Falls back to 168 when the option is missing or not an integer.
	 */
	private int getThreshold() { return super.toInt(super.getOption(SETTING_THRESHOLD), 168); }
	private void setThreshold(int threshold) { super.setOption(SETTING_THRESHOLD, ""+threshold); }


	public String toString() {
		return super.toString()
				+ DELIMETER_1 + super.serialize(SETTING_THRESHOLD);
	}
	
	@Override
	public int getEditableParameter() {
		// Conversion rounds both ways, so the default 168 shows as 66, and
		// saving 66 stores 168.
		return Math.round(getThreshold()*100/255f);
	}
	@Override
	public void setEditableParameter(int value) {
		setThreshold(Math.round(value*255/100f));
	}
}
