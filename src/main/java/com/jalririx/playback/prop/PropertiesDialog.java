/*
 * Base dialog fragment for node property panels: a frameless, non-dimming window at a shared
 * position that can be dragged by touch. Anchor and size are static, so every instance opens where
 * the last one was left. onStart clips and applies them, onTouch and moveDialog shift them, and
 * beforeDismiss saves them after a drag. The act field records how the dialog closed, and
 * onDismiss passes it to the listener.
 */
package com.jalririx.playback.prop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.jalririx.playback.PrefSettings;
import com.jalririx.playback.R;

import java.util.ArrayList;

public abstract class PropertiesDialog extends DialogFragment implements View.OnTouchListener, View.OnClickListener {
	/**
	 * Host callback; dialogWillDismiss receives the dialog and the ACT_ code held in act.
	 */
	public static interface PropertyChangeListener {
		public void onPropertyChange(String key, String value);
		public void dialogWillDismiss(DialogFragment dlg, int action);
	}
	
	public static final int ACT_NA = 0;
	public static final int ACT_CANCEL = 1;
	public static final int ACT_UPDATE = 2;
	public static final int ACT_EDIT_CONDITION = 3;
	public static final int ACT_EDIT_IMG = 4;
	
	/**
	 * Closing action as an ACT_ code; it is reset on create, and the BACK handler sets ACT_UPDATE.
	 */
	protected int act;
	protected PropertyChangeListener listener;
	
	/**
	 * Last raw touch point, so each move event adds only the distance since the previous event.
	 */
	private int orgX;
	private int orgY;
	/**
	 * Set by a drag and cleared once the position is saved, so an unmoved dialog writes no
	 * preferences.
	 */
	private boolean moved;
	
	//
	// static dialog position anchor
	//
	private static boolean initialized;
	private static int xAnchor;
	private static int yAnchor;
	private static int cxDlg;
	private static int cyDlg;
	
	public abstract boolean updateIf();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setCancelable(false);
		super.setStyle(DialogFragment.STYLE_NO_FRAME, super.getTheme());
		act = ACT_NA;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (super.getDialog() == null) {
			return;
		}

		// Clipping first keeps the window on screen if the display size changed since the anchor
		// was stored.
		clipDialogPosition();
		Window win = super.getDialog().getWindow();
		LayoutParams lp = win.getAttributes();
		lp.width = cxDlg;
		lp.height = cyDlg;
		lp.x = xAnchor;
		lp.y = yAnchor;
		win.setGravity(Gravity.LEFT | Gravity.TOP);
		if (!super.isCancelable()) {
			// Touches outside the dialog go to the window behind, so the host stays usable while
			// the panel is open.
			win.setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		}
		
		win.clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		win.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		win.setAttributes(lp);
		
		// Intercept BACK key
		super.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					act = ACT_UPDATE;
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * The first call makes the dialog a 306 sp square and reads the saved anchor. It falls back to
	 * the bottom-right corner if either coordinate is negative, including the -1 used when unset.
	 * Later calls clamp the anchor to the display. Example: at scaled density 2.0 on a 1080x1920
	 * display, the square is 612 px and the default anchor is 468,1308. An x of 600 later clips to
	 * 468.
	 */
	private void clipDialogPosition() {
		final Display display = super.getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		final int cy = outMetrics.heightPixels;
		final int cx = outMetrics.widthPixels;

		if (!initialized) {
			initialized = true;
			// Make the default dialog position at the bottom right
			cxDlg = convertSpToPixels(306, super.getContext());
			cyDlg = cxDlg;
		
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(super.getContext());
			xAnchor = prefs.getInt(PrefSettings.KEY_PROPERTIES_DLG_X, -1);
			yAnchor = prefs.getInt(PrefSettings.KEY_PROPERTIES_DLG_Y, -1);
			if (xAnchor < 0 || yAnchor < 0) {
				xAnchor = cx - cxDlg;
				yAnchor = cy - cyDlg;
			}
		} else {
			if (xAnchor < 0) {
				xAnchor = 0;
			} else if (xAnchor + cxDlg > cx) {
				xAnchor = cx - cxDlg;
			}
	
			if (yAnchor < 0) {
				yAnchor = 0;
			} else if (yAnchor + cyDlg > cy) {
				yAnchor = cy - cyDlg;
			}
		}
	}
	
	/**
	 * Saves only after a drag; commit writes synchronously, and the null check skips a detached
	 * fragment.
	 */
	public void beforeDismiss() {
		if (moved && super.getContext() != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(super.getContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PrefSettings.KEY_PROPERTIES_DLG_X, xAnchor);
			editor.putInt(PrefSettings.KEY_PROPERTIES_DLG_Y, yAnchor);
			editor.commit();
			moved = false;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (listener != null) {
			listener.dialogWillDismiss(this, act);
		}
		beforeDismiss();
		super.onDismiss(dialog);
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		// Raw screen coordinates do not shift as the window moves under the finger. Example: down
		// at 100,200 then move to 130,190 moves the dialog by 30,-10. Returning true consumes
		// every event.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			orgX = (int) event.getRawX();
			orgY = (int) event.getRawY();
			break;
		
		case MotionEvent.ACTION_MOVE:
			int newX = (int) event.getRawX();
			int newY = (int) event.getRawY();
			int dx = newX - orgX;
			int dy = newY - orgY;
			orgX = newX;
			orgY = newY;
			moveDialog(dx, dy);
			break;
			
		default:
			break;
		}
		return true;
	}
	
	private void moveDialog(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return;
		}
		xAnchor += dx;
		yAnchor += dy;
		clipDialogPosition();
		moved = true;
		// Apply new dimension
		final Window win = super.getDialog().getWindow();
		LayoutParams lp = win.getAttributes();
		lp.x = xAnchor;
		lp.y = yAnchor;
		
		lp.width = cxDlg;
		lp.height = cyDlg;
		
		super.getDialog().getWindow().setAttributes(lp);
	}
	
	public AlertDialog.Builder getBuilder() {
		return new AlertDialog.Builder(super.getActivity());
	}
	
	public void setListener(PropertyChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds suggestions from internal_external_variables, adding after any #devicemodel entry a
	 * ready comparison against this device's Build.MODEL.
	 */
	protected void setupAutoCompleteTextView(EditText editText) {
		String[] imageList = getResources().getStringArray(R.array.internal_external_variables);
		ArrayList<String> list = new ArrayList<String>();
		for (String s : imageList) {
			list.add(s);
			if (s.equalsIgnoreCase("#devicemodel")) {
				list.add("#devicemodel==\"" + Build.MODEL + "\"");
			}
		}
		String[] amorphousList = new String[list.size()];
		for(int i = 0; i < amorphousList.length; i++) {
			amorphousList[i] = list.get(i);
		}
		setupAutoCompleteTextView(editText, amorphousList);
	}
	
	/**
	 * Only a MultiAutoCompleteTextView gets suggestions; other fields are left unchanged, and
	 * tokens split on spaces and commas.
	 */
	protected void setupAutoCompleteTextView (EditText editText, String[] amorphousList) {
		if (editText instanceof MultiAutoCompleteTextView) {
			MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView) editText;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(super.getContext(), R.layout.simple_spinner_dropdown_item, amorphousList);
    		textView.setAdapter(adapter);
    		textView.setTokenizer(new SpaceTokenizer());	
    	}
	}
	
	public void dismissOnRequest() {
		hideSoftKeyboard();
		// Cleared before dismiss so that onDismiss skips dialogWillDismiss. The host also asks
		// while saving its state, which may come after onStop, so state loss is allowed.
		listener = null; // no dismiss callback for requested dismissal
		super.dismissAllowingStateLoss();
	}
	
	private void hideSoftKeyboard() {
		if (getDialog() == null) {
			return;
		}
		View v = getDialog().getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);	
		}
	}
	
	/**
	 * Formats node_properties with the title string for the wrapper title, then inflates the
	 * content layout attached inside the content container; returns the wrapper root.
	 */
	protected final View getWrappedView(int title_res_id, int content_res_id) {
		String titleFmt = super.getString(R.string.node_properties);
		String title = String.format(titleFmt, super.getString(title_res_id));
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_node_properties_wrapper, null);
		TextView textView = (TextView) view.findViewById(R.id.wrapper_title);
		textView.setText(title);
		ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.content);
		inflater.inflate(content_res_id, viewGroup, true);
		return view;
	}

	public boolean isCancelled() {
		return (act == ACT_CANCEL);
	}
	
	/**
	 * Treats null as empty, so null and "" compare as the same value.
	 */
	protected boolean areSame(String a, String b) {
		if (a == null) {
			a = "";
		}
		if (b == null) {
			b = "";
		}
		return a.equals(b);
	}
	
	@Override
	public void onClick(View view) {
	}
    
	private int convertSpToPixels(float sp, Context context) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}
    
	/**
	 * Tokenizer that treats spaces and commas as separators between suggestion tokens.
	 */
	public static class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	    /**
	     * Walks back to just after the nearest separator, then skips separators up to the cursor.
	     * Example: in "a, bc" with the cursor at 5, the result is 3, so the token is "bc".
	     */
	    public int findTokenStart(CharSequence text, int cursor) {
	        int i = cursor;
	        while (i > 0 && !isTerminatorChar(text.charAt(i - 1))) {
	            i--;
	        }
	        while (i < cursor && isTerminatorChar(text.charAt(i))) {
	            i++;
	        }
	        return i;
	    }

	    public int findTokenEnd(CharSequence text, int cursor) {
	        int i = cursor;
	        int len = text.length();

	        while (i < len) {
	        	if (isTerminatorChar(text.charAt(i))) {
	                return i;
	            } else {
	                i++;
	            }

	        }

	        return len;
	    }

	    public CharSequence terminateToken(CharSequence text) {
	        int i = text.length();
	        while (i > 0 && isTerminatorChar(text.charAt(i - 1))) {
	            i--;
	        }

	        if (i > 0 && isTerminatorChar(text.charAt(i - 1))) {
	            return text;
	        } else {
	            if (text instanceof Spanned) {
	                SpannableString sp = new SpannableString(text);
	                TextUtils.copySpansFrom((Spanned) text, 0, text.length() , Object.class, sp, 0);
	                return sp;
	            } else {
	                return text;
	            }
	        }
	    }
	    
	    private boolean isTerminatorChar(char ch) {
	    	return (ch == ' ' || ch == ',');
	    }
	}
}
