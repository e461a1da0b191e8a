package com.jalririx.playback.img;

public class BlackWhiteFilter extends Filter {
	public BlackWhiteFilter() { super("bw"); }
	
	private int getThreshold() { return super.toInt(super.getOption(SETTING_THRESHOLD), 168); }
	private void setThreshold(int threshold) { super.setOption(SETTING_THRESHOLD, ""+threshold); }


	public String toString() {
		return super.toString()
				+ DELIMETER_1 + super.serialize(SETTING_THRESHOLD);
	}
	
	@Override
	public int getEditableParameter() {
		// Integer division truncates both ways, so values drift: the default 168 shows as 65, and
		// saving 65 stores 165.
		return getThreshold()*100/255;
	}
	@Override
	public void setEditableParameter(int value) {
		setThreshold(value*255/100);
	}
}
