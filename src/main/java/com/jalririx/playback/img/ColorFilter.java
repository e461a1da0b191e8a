/*
 * Color filter keyed on brightness: the stored color's HSV value is edited as 0-100, and toString
 * also writes grey low and high bound colors around it.
 */
package com.jalririx.playback.img;

import android.graphics.Color;

public class ColorFilter extends Filter {
	final private int MAX_BRIGHTNESS = 100;
	public ColorFilter() { super("cf"); }
	
	private final int DEFAULT_ALLOWANCE = 10;

	/**
	 * An unset or unparsable color defaults to white, which has brightness 100.
	 */
	private int getColor() { return super.toInt(super.getOption(SETTING_CLR), Color.WHITE); }
	private void setColor(int color) { super.setOption(SETTING_CLR, ""+color); }

	private void setAllowance(int allowance) { super.setOption(SETTING_ALLOWANCE, ""+allowance); }
	private int getAllowance() { return super.toInt(super.getOption(SETTING_ALLOWANCE), DEFAULT_ALLOWANCE); }

	public String toString() {
		int allowance = getAllowance();

		float[] hsv = new float[3];
		Color.colorToHSV(getColor(), hsv);
		
		// Bounds are value*100 plus or minus the allowance, clamped to 0..100; default white with
		// allowance 10 gives 90 and 110, and 110 is clipped to 100.
		float limit1 = (hsv[2]*100)-allowance;
		if (limit1<0) limit1=0;

		float limit2 = (hsv[2]*100)+allowance;
		if (limit2>MAX_BRIGHTNESS) limit2=MAX_BRIGHTNESS;
		
		hsv[1] = 0;//White=0 Saturation
		hsv[0] = 0;// White Hue;	
		
		hsv[2] = limit1/MAX_BRIGHTNESS;
		int limitColor1 = Color.HSVToColor(hsv);
		
		hsv[2] = limit2/MAX_BRIGHTNESS;
		int limitColor2 = Color.HSVToColor(hsv);
		
		return super.toString()
				+ DELIMETER_1 + super.serialize(SETTING_CLR)
				+ DELIMETER_1 + super.serialize(SETTING_ALLOWANCE)
				+ DELIMETER_1 + super.serialize(SETTING_LOW, ""+limitColor1)
				+ DELIMETER_1 + super.serialize(SETTING_HIGH, ""+limitColor2);
	}
	
	@Override
	public int getEditableParameter() {
		float[] hsv = new float[3];
		Color.colorToHSV(getColor(), hsv);
		return Math.round(hsv[2]*100);
	}
	@Override
	public void setEditableParameter(int value) {
		float[] hsv = new float[3];
		// Hue and saturation are dropped, so only the brightness survives a round trip; e.g. 50
		// stores a mid grey.
		hsv[0]=hsv[1]=0;//make value White
		hsv[2]=(float)value/MAX_BRIGHTNESS;

		setColor(Color.HSVToColor(hsv));
	}
}
