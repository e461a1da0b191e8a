package com.jalririx.playback.img;

import java.util.HashMap;

/**
 * 
 * Base class to support different types of image filters which can be applied over the image.
 * 
 * Each filter provides its own set of parameters to fine tune the actual processing.
 * 
 * The filter itself comprises of two parts - descriptor to indicate actual filter and configuration parameters to control the filter.
 * 
 */
public abstract class Filter {
	// Descriptor/Short name for the filter
	private int seq;
	private String filterName;

	// Configuration parameters for the filter
	private HashMap<String,String> options;
	
	// Filter descriptor information
	public static final String DELIMETER_1 = ";";
	public static final String DELIMETER_2 = "=";
	
	// Filter configuration parameters
	public static String SETTING_CLR = "clr";
	public static String SETTING_ALLOWANCE = "aw";
	public static String SETTING_LOW = "lw";
	public static String SETTING_HIGH = "hi";
	public static String SETTING_THRESHOLD = "threshold";
	public static String SETTING_H = "h";

	/**
	 * Initializes empty filter configuration with just filter name.
	 */
	public Filter(String filterName) {
		this.filterName = filterName;
		options = new HashMap<String,String>();
	}
	
	/**
	 * Indicates the sequence of the filter which can be used to find out if this filter in the chain
	 */
	public int getSeq() { return seq;}
	/**
	 * Sets the sequence of the filter in the chain of filters.
	 */
	public void setSeq(int seq) { this.seq = seq; }
	/**
	 * Indicates if the filter is enabled based on the sequence
	 */
	public boolean isEnabled() {return seq>=0; }

	/**
	 * Parses the filter name and seq from the string
	 */
	public void setParameters(String parameters) {
		// seq is reset to -1 (disabled) before parsing, so a null string leaves the filter
		// disabled.
		this.seq=-1;
		if (parameters!=null) {
			// Entries are "key=value" pairs joined by ";". Entries without exactly one "=" are
			// skipped, and so is "key=" with an empty value. Keys are stored as given and never
			// cleared, so they must already carry the "<filterName>_" prefix to be read by
			// getOption.
			for (String s:parameters.split(DELIMETER_1)) {
				String[] option = s.split(DELIMETER_2);
				if (option.length==2)
					options.put(option[0], option[1]);
			}
			// The sequence comes from the "filter_<name>" entry that toString writes. If it is
			// missing or not numeric, seq stays -1.
			seq = toInt(options.get("filter_"+filterName),-1);
		}
	}

	protected String getOption(String name) {
		// A missing option reads as "", so toInt falls back to the caller's default.
		String option = options.get(normalize(name));
		if (option==null)
			option="";
		return option;
	}
	protected String setOption(String name, String value) { return options.put(normalize(name), value); }
	/**
	 * Null, empty or unparsable input returns defaultValue unchanged.
	 */
	protected int toInt(String s, int defaultValue) {
		if (s!=null && !s.isEmpty())
			try {
				defaultValue = Integer.parseInt(s);
			} catch(Exception err) {}
		return defaultValue;
	}

	/**
	 * Formats filter name and seq in a very specific format to be used by the filter utils.
	 * 
	 * Example:
	 * filter_cf=0;filter_0=cf
	 * 
	 * Where:
	 * cf is the filter name and 0 is its sequence in the chain
	 */	
	public String toString() {
		return "filter_"+filterName+DELIMETER_2+seq+DELIMETER_1
				+"filter_"+seq+DELIMETER_2+filterName;
	}
	/**
	 * Keys get the same "<filterName>_" prefix as normalize, so setParameters can read this output
	 * back into the same options.
	 */
	protected String serialize(String name) { return filterName+"_"+name+DELIMETER_2+getOption(name); }
	protected String serialize(String name, String value) { return filterName+"_"+name+DELIMETER_2+value; }

	private String normalize(String name) { return filterName+"_"+name; }

	/**
	 * Part 2 of the filter configuration has to do with configuration parameters, which is just a bunch of options that will be used by the filter
	 * 
	 * The actual option parameter has to be serialized based on actual utility
	 * certain filter can provide only one parameter
	 * and few of them can offer multiple parameters.
	 */
	
	//  Option parameter(number between 0-100) being exposed on the UI. Filter should take care of internal calculation to convert to actual required parameters
	public abstract int getEditableParameter();
	public abstract void setEditableParameter(int value);

	/**
	 *  Currently supported filters on the system with its associated configuration parameters which can be controlled by the actual user.
	 */
	public static Filter[] getAvailableFilters() {
		// Each call builds new instances. Their seq starts at 0, which isEnabled reports as
		// enabled until setParameters runs.
		Filter[] filters = {
			new ColorFilter()
			,new BlackWhiteFilter()
			,new NoiseReductionFilter()
		};		
		return filters;
	}

}
