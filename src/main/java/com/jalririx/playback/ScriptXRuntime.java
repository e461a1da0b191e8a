package com.jalririx.playback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.rttm.RealtimeKpiTracker;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * ScriptX language runtime implementation.
 */
public class ScriptXRuntime implements ScriptXParser.IScriptXRuntime {
    // The $-sign used to signal that the subsequent text is a variable (prefixed with $) 
    // reference, which is replaced by the variable value.
    public static final char SIGN_INTERNAL_VAR_REFERENCE = '$';
    // The #-sign used to signal that the subsequent text is not a script variable 
    // (prefixed with $), but a device-specific value or a function.
    public static final char SIGN_EXTERNAL_VAR_REFERENCE = '#';
    // Prefix of internal commands.
    public static final String SIGN_INTERNAL_CMD = "!";
    
    // The empty value.
    public static final String NULL_VALUE = "";
    
    public static final int NF_INT = 0;
    public static final int NF_TIME_S = 1;
    
	private PlaybackOutputFile logger;
	private Context context;
	private int errors;
	private HashMap<String, PlaybackTimer> playbackTimers;
	private HashMap<String, PlaybackVariable> playbackVariables;
	private Random random;

	public ScriptXRuntime(Context appContext) {
		context = appContext;
		playbackTimers = new HashMap<String, PlaybackTimer>();
		playbackVariables = new HashMap<String, PlaybackVariable>();
		random = new Random();
	}

	public void start(String logFile, Playback playback) {
		logger = new PlaybackOutputFile(logFile);

		String appVer = "NA";
		try {
			appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Throwable t) {

		}

		info("[Information]");
		info("Android version: " + Build.VERSION.RELEASE);
		info("Device model: " + Build.MODEL);
		info("Playback version: " + appVer);
		info("Script format number: " + playback.getFormatNumber());
		info("Script version number: " + playback.getVersion());
        info("Script build number: " + playback.getBuild());
		info("[Runtime]");
	}

	public void info(String message) {
		log_(message);
	}

	public void warning(String message) {
		log_(message);
	}

	public void err(String message) {
		log_(message);
		++errors;
	}

	public int getErrors() {
		return errors;
	}

	private void log_(String message) {
		if (logger != null) {
			logger.writeLine(message, true);
		}
	}

	public void stop() {
		logger.close();
		playbackVariables.clear();
		playbackTimers.clear();
		context = null;
	}

	
	/**
	 * Set or create a variable value. 
	 * Any leading $-sign in the variable name is ignored.
	 * @param variableName variable name.
	 * @param value object value.
	 */
	@Override
	public void setVariable(String variableName, Object value) {
		String capsName = sanitizeVarName(variableName);
		// Look for existing variable with the given name
		// and if it exists then set the value
		PlaybackVariable variable = playbackVariables.get(capsName);
		if (variable == null) {
			// Variable not found, so we allocate a new variable 
			// and set value
			variable = new PlaybackVariable(capsName);
			playbackVariables.put(capsName, variable);
		}
		variable.setValue(value);
	}

	/**
	 * Get an integer variable value.
	 * Any leading $-sign in the variable name is ignored.
	 * @param variableName variable name.
	 * @return integer variable value.
	 */
	public int getIntVariableValue(String variableName) {
		int value = 0;
		variableName = sanitizeVarName(variableName);
		PlaybackVariable variable = playbackVariables.get(variableName);
		if (variable != null) {
			value = variable.getIntValue();
		} else {
			err("Variable not found: " + variableName);
		}
		return value;
	}

	/**
	 * Get an integer variable and increment its value.
	 * Any leading $-sign in the variable name is ignored.
	 * @param variableName variable name.
	 * @return integer variable value.
	 */
	public int incVariableValue(String variableName) {
		int value = 0;
		variableName = sanitizeVarName(variableName);
		PlaybackVariable variable = playbackVariables.get(variableName);
		if (variable != null) {
			value = variable.incIntValue();
		} else {
			err("Variable not found: " + variableName);
		}
		return value;
	}

	/**
	 * Remove a variable from the list of variables.
	 * Any leading $-sign in the variable name is ignored.
	 * @param variableName variable name.
	 */
	public void removeVariable(String variableName) {
		variableName = sanitizeVarName(variableName);
		playbackVariables.remove(variableName);
	}
	/**
	 * Reset the given variable, or all variables if the name is null. 
	 * Number values are reset to 0, other variables are removed.
	 * Any leading $-sign in the variable name is ignored.
	 * @param variableName variable name.
	 */
	public void resetVariables(String variableName) {
		if (variableName == null) {
			ArrayList<String> removeVars = new ArrayList<String>();
			for (String varName : playbackVariables.keySet()) {
				PlaybackVariable variable = playbackVariables.get(varName);
				Object value = variable.reset();
				if (value == null) {
					removeVars.add(varName);
				}
			}
			for (String varName : removeVars) {
				playbackVariables.remove(varName);
			}
		} else {
			variableName = sanitizeVarName(variableName);
			PlaybackVariable variable = playbackVariables.get(variableName);
			if (variable != null) {
				Object value = variable.reset();
				if (value == null) {
					playbackVariables.remove(variableName);
				}
			} else {
				err("Variable not found: " + variableName);
			}
		}
	}

	/**
	 * Start a timer. A leading $-sign in the timer name is ignored.
	 * @param timerName timer name, e.g., 
	 *        $A1_timer, starts the timer A1_timer or overrides the started timer.
	 */
	public void startTimer(String timerName) {
		timerName = sanitizeVarName(timerName);
		PlaybackTimer timer = new PlaybackTimer(timerName);
		timer.setStartTime(getCurrentTimeMs());
		playbackTimers.put(timerName, timer);
	}

	/**
	 * Stop a timer and store the duration in that variable with the given name.
	 * @param timerName timer name, e.g.,
	 *        $A1_timer, stops the timer A1_timer.
	 */
	public void stopTimer(String timerName) {
		timerName = sanitizeVarName(timerName);
		PlaybackTimer timer = playbackTimers.get(timerName);
		if (timer != null) {
			long duration = timer.setStopTime(getCurrentTimeMs());
			setVariable(timerName, duration);
		} else {
			err("Timer not found: " + timerName);
		}
	}

	public String getCallState() {
    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		int callState = telephonyManager.getCallState();
		String strCallState = "unknown";
		if (callState == TelephonyManager.CALL_STATE_IDLE) {
			strCallState = "idle";
		} else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
			strCallState = "offhook";
		} else if (callState == TelephonyManager.CALL_STATE_RINGING) {
			strCallState = "ringing";
		}
		return strCallState;
	}
	/**
	 * Get a random number.
	 * @param max upper bound (exclusive).
	 * @return random number from 0 (inclusive) to max (exclusive).
	 */
	public int getNextInt(int max) {
		return random.nextInt(max);
	}

	// Implementation helpers
	
	/**
	 * Get the current time in milliseconds.
	 */
	private long getCurrentTimeMs() {
		return PlaybackUtils.getCurrentTime();
	}
		
	/**
	 * Get the value of an external variable with the given name.
	 * @param variableName external variable name without the #-sign.
	 * @return variable value or null if variable is not found.
	 */
	private Object getExternalVariableValue(String variableName) {
		Object value = null;
		variableName = variableName.toLowerCase();
		if (variableName.equals("defaulttimer")) {
			// If timer is not found then create one
			PlaybackTimer timer = playbackTimers.get(variableName);
			if (timer == null) {
				timer = new PlaybackTimer("defaulttimer");
				playbackTimers.put(variableName, timer);
			}
			if (timer.isStopped()) {
				// Start it
				timer.setStartTime(getCurrentTimeMs());
			} else {
				// Stop it and store the duration in defaulttimer.
				timer.setStopTime(getCurrentTimeMs());
				value = timer.getDuration();
				setVariable("defaulttimer", value);
			}
		} else 
		if (variableName.equals("timestamp")) {
			value = PlaybackLogEntry.formatTime(PlaybackUtils.getCurrentTime());
		} else 
		if (variableName.equals("datanetwork")) {
			value = RealtimeKpiTracker.getInstance().getDataNetworkType();
		} else 
		if (variableName.equals("signalstrength")) {
			value = RealtimeKpiTracker.getInstance().getDataNetworkRssi();
		} else 
		if (variableName.equals("callstate")) {
			value = getCallState();
		} else 
		if (variableName.equals("batterylevel")) {
			value = RealtimeKpiTracker.getInstance().getBatteryLevel();
		} else 
		if (variableName.equals("batterytemp")) {
			value = RealtimeKpiTracker.getInstance().getBatteryTemperature();
		} else
		if (variableName.equals("phonenumber")) {
			value = RealtimeKpiTracker.getInstance().getPhoneNumber();
		} else
		if (variableName.equals("ver")) {
			value = Build.VERSION.RELEASE;
		} else
		if (variableName.equals("buildnumber")) {
			value = Build.DISPLAY;
		} else
        if (variableName.equals("devicemodel")) {
            value = Build.MODEL;
        } else
        if (variableName.equals("teststatus")) {
            value = "error";
        } else
        {
			// The variable name is not recognized
			err("Variable not found: " + variableName);
		}
		return value;		
	}

	/**
	 * Remove a leading $-sign, if any, then trim and convert to lower case. 
	 * The returned variable name may still be null, empty, or
	 * start with a digit.
	 * @param variableName variable name.
	 * @return sanitized variable name, or null if the name is null.
	 */
	private String sanitizeVarName(String variableName) {
		if (variableName == null) {
			return null;
		}
		// Remove the leading $-sign if present
		if (variableName.startsWith(SIGN_INTERNAL_VAR_REFERENCE+"")) {
			variableName = variableName.substring(1);
		}
		variableName = variableName.trim();
		return variableName.toLowerCase();
	}

	/**
	 * Parse and evaluate reserved words and operators in case the argument is 
	 * a numeric or boolean expression.
	 * Syntax errors are reported to the log.
	 * @param expression reserved word and/or operator. May also be an int or string.
	 * @return the evaluated value.
	 */
	public Object parseEvaluate(String expression) {
		ScriptXParser.ScriptXLexer scriptXLexer = new ScriptXParser.ScriptXLexer(this, expression);
		scriptXLexer.nextToken();
		ScriptXParser scriptXParser = new ScriptXParser(scriptXLexer);
		scriptXParser.parse();
		if (scriptXParser.isErrorOccurred()) {
			err("Syntax error: "+expression);
		}
		return scriptXParser.getResult();
	}

	/**
	 * Use the parseEvaluate() and 
	 * evaluate reserved words and operators in case the argument is 
	 * a boolean expression.
	 * @param expression reserved word and/or operator. May also be an int or string.
	 * @return the boolean result, or false if the result is not a boolean.
	 */
	public boolean parseEvaluateBoolean(String expression) {
		Object result = parseEvaluate(expression);
		return (result instanceof Boolean)? ((Boolean)result).booleanValue(): false;
	}

	/**
	 * Use the parseEvaluate() and 
	 * evaluate reserved words and operators in case the argument is 
	 * a numeric expression. If the result is not a number then its
	 * text is converted to a number.
	 * @param expression reserved word and/or operator. May also be an int.
	 * @param defaultValue number format used to convert a result that is not a number
	 *                     (NF_INT or NF_TIME_S).
	 * @return the numeric value, or 0 if the result is null.
	 */
	public int parseEvaluateInt(String expression, int defaultValue) {
		int value = 0;
		Object evaluated = parseEvaluate(expression);
		if (evaluated instanceof Number) {
		    value = ((Number)evaluated).intValue();
		} else {
		    if (evaluated != null) {
	            value = convert2Number(evaluated.toString(), defaultValue);
		    }    
		}
		return value;
	}
	
	/****
	 * Returns the next variable name as a string,
	 * or null if no valid variable name is found.
	 * @param phrase original phrase.
	 * @param fromIndex zero-based character position from where to start searching for variable name.
	 * @param indices returned start position [0] and end position [1] of what was found;
	 *        index [2] = {0 - a variable name or text in \{} brackets; 1 - a character escaped by "\"}.
	 * @return variable name, escaped character or text that was found in \{} brackets, otherwise null.
	 */
	private String findVariableName(String phrase, int fromIndex, int[] indices) {
        String varName = null;
        if (phrase != null && fromIndex < phrase.length()) {
            // Find the next variable name 
            int firstPos = phrase.indexOf(ScriptXRuntime.SIGN_INTERNAL_VAR_REFERENCE, fromIndex);
            // Find the next external value reference
            int idx = phrase.indexOf(ScriptXRuntime.SIGN_EXTERNAL_VAR_REFERENCE, fromIndex);
            if (idx >= 0) {
                if (idx < firstPos || firstPos < 0) {
                    firstPos = idx;
                }
            }
            // Find the escape sign
            int escPos = phrase.indexOf("\\", fromIndex);
            // Check the text that is contained in \{} brackets 
            int startPos = phrase.indexOf("\\{", fromIndex);
            int endPos = -1;
            int idx2 = -1;
            if (startPos >= 0) {
                idx2 = phrase.indexOf("}", startPos);
            }
            int type;
            if ((startPos >= firstPos && firstPos >= 0) || idx2 <= startPos || startPos < 0) {
                if (firstPos < 0) {
                    // Nothing found
                    startPos = -1;
                    type = 0;
                } else if (escPos >= 0 && escPos == (firstPos-1)) {
                    // Escaped character is returned as is, without the escape sign
                    endPos = escPos + 2;
                    varName = phrase.substring(escPos + 1, endPos);
                    startPos = escPos;
                    type = 1;
                } else {
                    // Move the end of the name
                    for (endPos = firstPos + 1; endPos < phrase.length(); ++endPos) {
                        char ch = phrase.charAt(endPos);
                        if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || 
                                (ch >= '0' && ch <= '9') || ch == '_')) {
                            break;
                        }
                    }
                    varName = phrase.substring(firstPos, endPos);
                    startPos = firstPos;
                    type = 0;
                }
            } else {
                // Contained within brackets; skip past the end brace
                endPos = idx2 + 1;
                varName = phrase.substring(startPos+2, idx2);
                type = 0;
            }
            indices[0] = startPos;
            indices[1] = endPos;
            indices[2] = type;
            // A lone sign without a name is not a variable
            if (varName != null) {
                if (type == 0 && !(varName.length() > 1 && endPos > startPos)) {
                    varName = findVariableName(phrase, endPos, indices);
                }
            }
        }
        return varName;
	}

	/**
	 * Resolve variable values and return the phrase with values filled in.
	 * @param phrase phrase within which variables are sought and substituted.
	 * @return phrase with all variables found substituted by their values, 
	 * escaped characters without their escape sign, or null if the phrase is empty.
	 */
	public String resolveVariables(String phrase) {
		if (TextUtils.isEmpty(phrase)) {
			return null;
		}
		int[] varPositions = new int[3];
		// The variable name 
        String varName = findVariableName(phrase, 0, varPositions);
        while (varName != null) {
            Object varValue = null;
            if (varPositions[2] == 0) {
                varValue = parseEvaluate(varName);
            } else {
                if (varPositions[2] == 1) {
                    // Escaped character is taken as is
                    varValue = varName;
                }
            }
            String value = varValue == null? "": varValue.toString();
            // Replace the variable name with its value
            phrase = phrase.substring(0, varPositions[0]) + value + phrase.substring(varPositions[1]);
            varName = findVariableName(phrase, varPositions[0] + value.length(), varPositions);
        }
		return phrase;
	}

	/**
	 * Callback into the ScriptXParser to resolve variable values.
	 * @param name variable name prefixed with $ or #.
	 * @return variable value or null if the name is not found.
	 */
	@Override
	public Object resolveVariableValue(String name) {
		Object value = null;
		if (name.startsWith(SIGN_INTERNAL_VAR_REFERENCE+"")) {
			String varName = name.substring(1).trim();
			PlaybackVariable variable = playbackVariables.get(varName.toLowerCase());
			if (variable != null) {
				value = variable.getValue();
			} else {
				err("Variable not found: " + name);
			}
		} else 
		if (name.startsWith(SIGN_EXTERNAL_VAR_REFERENCE+"")) {
			value = getExternalVariableValue(name.substring(1).trim());
		} else {
			value = null;
		}
		return value;
	}
	
	/**
	 * Callback into the ScriptXParser to resolve function name and its list of values.
	 * @param name function name prefixed with #.
	 * @param values function arguments.
	 * @return function return value or null if the function is not found.
	 */
	@Override
	public Object resolveFunctionCall(String name, ArrayList<Object> values) {
		Object object = null;
		if (name.startsWith(SIGN_EXTERNAL_VAR_REFERENCE+"")) {
			String funcName = name.substring(1).trim();
			if (funcName.equalsIgnoreCase("ver")) {
				// Expected parameters: package for example com.example.app
				String packageName = null;
				if (values != null && values.size() == 1) {
					Object result = values.get(0);
					packageName = result == null? null: result.toString();
				}
				if (packageName != null) {
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                        object = packageInfo.versionName;
                    } catch (Exception e) {
                        // Do not report errors, return null, i.e. version unknown
                    }
				}
			} else 
			if (funcName.equalsIgnoreCase("random")) {
				// Takes the specified values and chooses randomly
				if (values.isEmpty()) {
					// Random full range
					object = new Integer(random.nextInt());
				} else if (values.size() == 1 && values.get(0) instanceof Number && ((Number)values.get(0)).intValue() > 0) {
					// Random up to max
			        int max = ((Number)values.get(0)).intValue();
                    int randomValue = random.nextInt(max);
                    object = new Integer(randomValue);
				} else {
					// Random one of the list
					int randomValue = random.nextInt(values.size());
					object = values.get(randomValue);
				}
			} else 
            if (funcName.equalsIgnoreCase("choose")) {
                // Takes the specified values and chooses the one that 
                // is indicated by the local variable "self" (1-based), 
                // then stores its value as 'result'
                playbackVariables.remove("result");
                int self = getIntVariableValue("self");
                if (self-1 >= 0 && self-1 < values.size()) {
                    object = true;
                    setVariable("result", values.get(self-1));
                }
                // Nothing was chosen
                if (object == null) {
                    object = false;
                }
            } else
            if (funcName.equalsIgnoreCase("num")) {
                // Expected parameters: string expression (e.g. 15:00) and optional number format;
                // yields a number (e.g. 15*60 + 0); defaults to 0
                int number = 0;
                if (values.size() >= 1 && values.get(0) instanceof String) {
                    String expression = (String)values.get(0);
                    int numberFormat = 0;
                    if (values.size() >= 2 && values.get(1) instanceof Number) {
                        // Number format as specified in the parameter
                        numberFormat = ((Number)values.get(1)).intValue();
                    }
                    // Convert the expression
                    number = convert2Number(expression, numberFormat);
                }
                object = number;
            } else
            if (funcName.equalsIgnoreCase("split")) {
                // Expects 1 or 2 or 3 params: expression to split, delimiter (default: space), zero-based field index (default: 0)
                String expression = null;
                String delimiter = " ";
                int idx = 0;
                if (!values.isEmpty()) {
                    expression = values.get(0).toString();
                    if (values.size() == 2) {
                        // Could be either a delimiter or a field index that follows directly after the expression
                        Object param = values.get(1);
                        if (param instanceof Integer) {
                            // split(expression, index)
                            idx = ((Integer)param).intValue();
                        } else {
                            // split(expression, delimter)
                            delimiter = param.toString();
                        }
                    } else 
                    if (values.size() >= 3) {
                        // split(expression, delimter, index)
                        delimiter = values.get(1).toString();
                        Object param = values.get(2);
                        if (param instanceof Integer) {
                            idx = ((Integer)param).intValue();
                        }
                    }
                    String[] argv = expression.split(Pattern.quote(delimiter));
                    // Correct for negative value, i.e. last value -1 (i.e. last), -2 (next to last) and so on.
                    if (idx < 0) {
                        idx += argv.length;
                    }
                    if (idx >= 0 && idx < argv.length) {
                        object = argv[idx];
                    }
                }
            } else
            if (funcName.equalsIgnoreCase("android")) {
                // Expected parameters: class-name, method-name or field-name, optional method-name or field-name, ...
                if (values != null && values.size() >= 2) {
                    String className = values.get(0).toString();
                    try {
                        Class cls = Class.forName(className);
                        object = null;
                        for (int i = 1; i < values.size(); i++) {
                            String classMethodOrFieldName = values.get(i).toString();
                            Method method = null;
                            Field field = null;
                            // Examine if it is method or a field
                            int idx_open = classMethodOrFieldName.indexOf("(");
                            int idx_close = classMethodOrFieldName.indexOf(")"); 
                            if (idx_open >= 0 && idx_close >= 0) {
                                method = cls.getDeclaredMethod(classMethodOrFieldName.substring(0, idx_open).trim());
                                if (method != null) {
                                    // Invoke on the current value; null for the first (static) method
                                    object = method.invoke(object);
                                    cls = object.getClass();
                                } else {
                                    break;
                                }
                            } else {
                                // If not a method then it must be a static field name
                                field = cls.getDeclaredField(classMethodOrFieldName);
                                if (field != null) {
                                    object = field.get(null);
                                    cls = object.getClass();
                                } else {
                                    break;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        object = null;
                        warning("Function failed: " + name + ": " + t);
                    }
                }
            } else {
				err("Function not found: " + name);
			}
		} else {
			object = null;
		}
		return object;
	}
	
	/**
	 * Convert expression to a number, using what number format is specified.
	 * Leading non-digit characters are skipped; conversion stops at the first invalid character.
	 * @param expression expression to convert, such as 00:15.
	 * @param numberFormat 0 - NF_INT plain integer; 1 - NF_TIME_S (i.e. 00:15 means minutes 0 and seconds 15)
	 * @return seconds for a MM:SS format, otherwise the integer value; 0 if the expression is empty.
	 */
	private int convert2Number(String expression, int numberFormat) {
	    expression = expression == null? null: expression.trim();
	    int val_1 = 0;
	    if (!TextUtils.isEmpty(expression)) {
            final int LEADING = 0;
            final int NN_DIGITS = 1;
            final int SS_DIGITS = 2;
            int phase = LEADING;
	        int val_2 = -1;
	        for (int pos = 0; pos < expression.length(); ++pos) {
	            char ch = expression.charAt(pos);
                switch (phase) {
                case LEADING:
                    if (ch >= '0' && ch <= '9') {
                        // Start the number
                        val_1 = ch - '0';
                        phase = NN_DIGITS;
                    }
                    break;
                case NN_DIGITS:
                    // Continue the number
                    if (ch >= '0' && ch <= '9') {
                        val_1 = val_1*10 + (ch - '0');
                    } else 
                    if (numberFormat == NF_TIME_S && ch == ':') {
                        // Minutes:Seconds: continue with the seconds
                        val_2 = 0;
                        phase = SS_DIGITS;
                    } else {
                        // Stop, not a number
                        phase = 100;
                    }
                    break;
                case SS_DIGITS:
                    // Continue the seconds
                    if (ch >= '0' && ch <= '9') {
                        val_2 = val_2*10 + (ch - '0');
                    } else {
                        // Stop, not a number
                        phase = 100;
                    }
                    break;
                }
	        }
	        if (numberFormat == NF_TIME_S && val_2 >= 0) {
	            // MM:SS case: converts to SS
	            val_1 = val_1*60 + val_2;
	        }
	    }
        return val_1;
	}

	/**
	 * Decode the given encoded string. 
	 * This is a re-implementation of 
	 * URLDecoder.decode(encodedString, charsetName) with these differences:
	 * <ol>
	 *   <li>The encodedString may be null or empty.</li>
	 *   <li>The '+' character is not converted to a whitespace.</li>
	 * </ol> 
	 * @param encodedString encoded string with encodings like %2c for commas and %20 for whitespace.
	 * @param charsetName charset of the encoded bytes.
	 * @return decoded string.
	 * @throws UnsupportedEncodingException 
	 */
	public String decode(String encodedString, String charsetName) throws UnsupportedEncodingException {
		if (TextUtils.isEmpty(encodedString)) {
			return encodedString;
		}
        boolean needToChange = false;
        int numChars = encodedString.length();
        // Allocate an initial buffer
        StringBuffer sb = new StringBuffer(numChars > 500 ? numChars / 2 : numChars);
        int i = 0;

        char c;
        byte[] bytes = null;
        while (i < numChars) {
            c = encodedString.charAt(i);
            switch (c) {
            case '%':
                try {
                	// Allocate initial array to maximum number of encoded sequences
                    if (bytes == null) {
                        bytes = new byte[(numChars-i)/3];
                    }
                    int pos = 0;

                    while (((i+2) < numChars) &&
                           (c=='%')) {
                    	int v = Integer.parseInt(encodedString.substring(i+1,i+3),16);
                        if (v < 0) {
                            throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - negative value");
                        }
                        bytes[pos++] = (byte) v;
                        i+= 3;
                        if (i < numChars) {
                            c = encodedString.charAt(i);
                        }
                    }

                    // A trailing, incomplete byte encoding such as
                    // "%x" will cause an exception to be thrown
                    if ((i < numChars) && (c=='%')) {
                        throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
                    }

                    sb.append(new String(bytes, 0, pos, charsetName));
                    needToChange = true;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - "
                    		+ e.getMessage());
                }
                break;
            default:
            	// Keep the unencoded characters in the buffer
                sb.append(c);
                i++;
                break;
            }
        }

        return (needToChange? sb.toString() : encodedString);
    }

    
	private static class PlaybackVariable {
		private String name;
		private Object value;

		public PlaybackVariable(String name) {
			this.name = name;
			value = null;
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public int getIntValue() {
			return (value instanceof Number)? ((Number)value).intValue(): 0;
		}

		public int incIntValue() {
			int val = getIntValue() + 1;
			value = val;
			return val;
		}
		
		public Object reset() {
            if (value instanceof Number) {
                value = 0;
            } else {
                value = null;
            }
            return value;
		}
	}

	private static class PlaybackTimer {
		private String name;
		private long startTime;
		private long stopTime;
		private boolean stopped;

		public PlaybackTimer(String name) {
			this.name = name;
			startTime = 0;
			stopTime = 0;
			stopped = true;
		}

		public String getName() {
			return name;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
			stopTime = 0;
			stopped = false;
		}

		/**
		 * Set the stop time and also return the duration.
		 * @param stopTime stop time.
		 * @return duration.
		 */
		public long setStopTime(long stopTime) {
			this.stopTime = stopTime;
			stopped = true;
			return getDuration();
		}

		public boolean isStopped() {
			return stopped;
		}

		public long getDuration() {
			return stopTime - startTime;
		}
	}
}
