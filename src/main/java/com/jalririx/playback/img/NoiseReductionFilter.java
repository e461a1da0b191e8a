package com.jalririx.playback.img;

public class NoiseReductionFilter extends Filter {
	public NoiseReductionFilter() { super("nr"); }
	
	final private int MAX_H = 30;

	private void setH(int h) { super.setOption(SETTING_H, ""+h);	}
	private int getH() { return super.toInt(super.getOption(SETTING_H), 20); }

	public String toString() {
		return super.toString()
				+ DELIMETER_1 + super.serialize(SETTING_H);
	}

	@Override
	public int getEditableParameter() {
		// h ranges 0..30 and is mapped to 0..100. The default 20 shows as 66, and saving 66 stores
		// 20.
		return getH()*100/MAX_H;
	}
	@Override
	public void setEditableParameter(int value) {
		setH((value*MAX_H + 50)/100);
	}
}
