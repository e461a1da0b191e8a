/*
 * Holds one UI element, either parsed from a hierarchy dump (id, text, screen bounds, children and
 * parent) or built as a search template with a matching method. An id may end in an [n] suffix,
 * which is split into the base id and seq. getResourceIdEx puts the suffix back only when seq is
 * above zero, so seq 0 round-trips as a bare id. match compares a template's fields with a parsed
 * node's id, seq and text using the template's method.
 */
package com.jalririx.playback.uimatch;

import android.graphics.Rect;
import android.text.TextUtils;

import java.util.ArrayList;

public class UIElementNode {
	private String resourceId;
	private int seq;
	/**
	 * Selects the rule match uses: 0 is id and seq, 1 is text, 2 is id and text, 3 is id and seq
	 * or else text. Any other value never matches.
	 */
	private int matchingMethod;
	private String text;
	private Rect rcBounds;
	/**
	 * Rectangle last drawn for this node in view coordinates, set by the view while drawing; it is
	 * null until then.
	 */
	private Rect rcView;
	private ArrayList<UIElementNode> children;
	private UIElementNode parent;
	
	/**
	 * Used for nodes of a parsed tree; the id's [n] suffix, if any, becomes seq.
	 */
	public UIElementNode(String resId, String text, String boundStr) {
		this.resourceId = resId;
		this.seq = 0;
		this.text = text;
		this.rcBounds = parseBounds(boundStr);
		
		parseResourceId();
		this.children = new ArrayList<UIElementNode>();
	}
	
	/**
	 * Keeps the id exactly as given, with an explicit seq and no suffix parsing.
	 */
	public UIElementNode(String resId, int seq, String text, String boundStr) {
		this.resourceId = resId;
		this.seq = seq;
		this.text = text;
		this.rcBounds = parseBounds(boundStr);
		
		this.children = new ArrayList<UIElementNode>();
	}

	// construct identifier element. 
	public UIElementNode(String resId, String text, int method) {
		this.resourceId = resId;
		this.seq = 0;
		this.text = text;
		this.matchingMethod = method;
		this.rcBounds = null;
		
		parseResourceId();
		
		// An empty id or text becomes null so that match treats the field as absent. This
		// constructor leaves children null.
		if (TextUtils.isEmpty(this.resourceId)) {
			this.resourceId = null;
		}
		
		if (TextUtils.isEmpty(this.text)) {
			this.text = null;
		}
	}
	
	private void parseResourceId() {
		if (TextUtils.isEmpty(this.resourceId)) return;

		// Example: "pkg:id/item[2]" becomes id "pkg:id/item" with seq 2. pos > 0 skips an id that
		// starts with the bracket, and a non-numeric suffix throws NumberFormatException.
		int pos = this.resourceId.lastIndexOf("[");
		int pos2 = this.resourceId.lastIndexOf("]");
		if (pos2 > pos && pos > 0) {						
			this.seq = Integer.parseInt (this.resourceId.substring(pos + 1, pos2));
			this.resourceId = this.resourceId.substring(0, pos);
		}		
	}
	
	// parse the bounds, format is [00,00][100,100]
	private Rect parseBounds(String bounds) {
		Rect rcBound = null;
		// Null or empty bounds give a null rect.
		if (!TextUtils.isEmpty(bounds)) {
            rcBound = new Rect(0, 0, 0, 0);
			// Example: "[0,48][1080,240]" gives left 0, top 48, right 1080 and bottom 240.
			int pos = bounds.indexOf("[", 0);
			int pos1 = bounds.indexOf("]", 0);
			String topLeft = bounds.substring(pos + 1, pos1);
			String[] pair = topLeft.split(",");
			rcBound.left = Integer.parseInt(pair[0]);
			rcBound.top = Integer.parseInt(pair[1]);

			pos = bounds.indexOf("[", pos1 + 1);
			// Both searches start after the first closing bracket so that the second pair is read.
			pos1 = bounds.indexOf("]", pos1 + 1);
			String bottomRight = bounds.substring(pos + 1, pos1);
			pair = bottomRight.split(",");
			rcBound.right = Integer.parseInt(pair[0]);
			rcBound.bottom = Integer.parseInt(pair[1]);		
		}
		return rcBound;
	}

	public String getResourceId() {
		return this.resourceId;
	}
	
	public String getResourceIdEx() {
		String str = this.resourceId;
		// Example: seq 1 gives "pkg:id/item[1]", and parseResourceId reads that back to the same
		// id and seq.
		if (this.seq > 0) {
			str += "[" + this.seq + "]";
		}
		return str;
	}

	public String getResourceIdExShort() {
		String str = getResourceIdEx();
		// Drops everything up to the first slash, so "pkg:id/item[1]" becomes "item[1]". An id
		// without a slash, or one starting with a slash, is left whole.
		int pos = str.indexOf("/");
		if (pos > 0)
			str = str.substring(pos + 1);
		return str;
	}

	public String getText() {
		return this.text;
	}

	public int getSeq() {
		return this.seq;
	}
	
	public void setSeq(int seq) {
		this.seq = seq;
	}
	
	public Rect getRcBounds() {
		return rcBounds;
	}

	public Rect getRcView() {
		return rcView;
	}

	public void setRcView(Rect rc) {
		rcView = rc;
	}
	
	/**
	 * Also sets the back link, which parse relies on to climb back up on end tags.
	 */
	public void addChild(UIElementNode node) {
		node.setParent(this);
		this.children.add(node);
	}
	
	public ArrayList<UIElementNode> getChildren() {
		return this.children;
	}
	
	public UIElementNode getParent() {
		return this.parent;
	}

	public void setParent(UIElementNode parent) {
		this.parent = parent;
	}
    	
	// match with parameter. 
	public boolean match(String resourceId, int seq, String text) {
		boolean rc = false;
		// Methods 0 and 3 compare seq too, so a template for "item[1]" only matches the second
		// node with that id.
		switch(this.matchingMethod) {
		case 0:
			// match with resource-id only. 
			if (this.resourceId != null && this.seq == seq) {
				rc = this.resourceId.equals(resourceId);
			}
			break;
			
		case 1:
			// match with text. 
			if (this.text != null ) {
				rc = this.text.equals(text);
			}
			break;
			
		case 2:
			// match with resource-id and text.
			if (this.resourceId != null && this.text != null ) {
				rc = this.resourceId.equals(resourceId) 
				  && this.text.equals(text);
			}
			break;
			
		case 3:
			// match with resource-id, text if resource id is null. 
			if (this.resourceId != null) {
				if (this.seq == seq) {
					rc = this.resourceId.equals(resourceId);
				}
			} else if (this.text != null ){
				rc = this.text.equals(text);
			}
			break;
		}
			
		return rc;
	}
	
	public String toString() {
		String str = this.text + "@" + this.resourceId + "[" + this.seq + "]";
		return str;
	}
}
