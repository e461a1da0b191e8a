/*
 * Reads a UI hierarchy dump in XML with a pull parser. It either searches the dump for the first
 * node that fits a registered template or rebuilds it as a tree of UIElementNode objects. Both
 * passes read resource-id, text (falling back to content-desc when text is empty) and bounds from
 * each node tag. They number repeated resource ids in document order, so the n-th node with the
 * same id gets seq n-1. match needs templates added beforehand through addTemplate, while parse
 * uses none; each call opens, reads and closes the file on its own.
 */
package com.jalririx.playback.uimatch;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UIElementMatcher {
	/**
	 * Templates are checked in insertion order by match, and the first one that accepts a node
	 * wins.
	 */
	private ArrayList<UIElementNode> templateNodes;
	/**
	 * Charset name handed to the parser for every file read.
	 */
	private String coding;
	
	public UIElementMatcher() {
		this.templateNodes = new ArrayList<UIElementNode>();
		this.coding ="utf8";
	}
	
	public void addTemplate(UIElementNode node) {
		templateNodes.add(node);
	}
	
	/**
	 * Returns a new node with the page's id, seq, text and bounds for the first node tag any
	 * template accepts. It returns null if nothing matches or parsing fails before a match.
	 */
	public UIElementNode match(String uifile) {
	    // Set when the closing hierarchy tag is seen, which tells a complete dump without a match
	    // apart from one that ended early, for the log below.
	    boolean end_document_go_on_while_loop= false;
	    File f = new File(uifile);
	    // The length is only used in the log message.
	    long size = f.length();
	    XmlPullParser parser;        
	    UIElementNode element = null;
	    int seq = 0;
	    Integer oldValue = null;
	    // Maps each resource id to the seq that the next node with that id will get.
	    HashMap<String, Integer> seqManager = new HashMap<String, Integer>();
	    FileInputStream in = null;
        try{
	            XmlPullParserFactory pullParserFactory=XmlPullParserFactory.newInstance();
	            pullParserFactory.setNamespaceAware(false); 
	            parser=pullParserFactory.newPullParser();
	            in = new FileInputStream(uifile);
	            parser.setInput(in, this.coding); 
	            // The second condition ends the walk right after the first match instead of
	            // reading on to END_DOCUMENT.
	            for(int eventType=parser.getEventType(); eventType!=XmlPullParser.END_DOCUMENT && element == null;eventType=parser.next()){
	                switch(eventType){
	                    case XmlPullParser.START_DOCUMENT:
	                        break;
	                    case XmlPullParser.START_TAG:
	                    {
	                        if (parser.getName().equalsIgnoreCase("node"))
	                        {
	                        	String resourceId = parser.getAttributeValue(null, "resource-id");
	                        	String text = parser.getAttributeValue(null, "text");
	                        	// Falls back to content-desc so a node with empty text can still
	                        	// be matched by its description.
	                        	if (TextUtils.isEmpty(text)) {
	                        		text = parser.getAttributeValue(null, "content-desc");
	                        	} 
	                            // Example: three nodes with id pkg:id/item get seq 0, 1 and 2 in
	                            // document order. Nodes without a resource-id all get seq 0 and
	                            // are not counted. Unlike parse, an empty but present id is
	                            // counted here.
	                            if (resourceId != null) {
		                            oldValue = seqManager.get(resourceId);
		                            if (oldValue == null) {
	                                    seq = 0;
	                            	} else {
	                                    seq = oldValue;
	                            	}
                            	
	                                // update seq value. 
		    		    	    	seqManager.put(resourceId, new Integer(seq + 1));
	                            } else {
	                            	seq = 0;
	                            }
 
		                        // The inner break stops at the first template that accepts; the
		                        // loop condition then stops parsing.
		                        for (UIElementNode node:this.templateNodes) {
		                        	if (node.match(resourceId, seq, text)) {
                                        String bounds = parser.getAttributeValue(null, "bounds");
                                        element = new UIElementNode(resourceId, seq, text, bounds);
                                        break;
                                    }
		                        }                        
	                        }
	                        break;
	                    }
	                    case XmlPullParser.END_TAG:
	                        if ("hierarchy".equals(parser.getName())){
	                        	end_document_go_on_while_loop = true;
	                        }
	                        break;
	                    default:
	                        break;
	                }
	            }       
            }catch(Exception e){
	    		// Any parse or I/O failure is only printed, and whatever was found before it is
	    		// still returned.
	    		e.printStackTrace();
	    	} finally {
	    		if (in != null) {
	    			try {
	    				in.close();
	    			} catch (IOException e) {
	    			}
	    		}
	    	}

	        // Logs only when there is no match and the hierarchy end tag was never reached, so the
	        // flag printed here is always false.
	        if (element == null && ! end_document_go_on_while_loop) {
	            Log.e("UI", "Valid=" + end_document_go_on_while_loop + ", file size=" + size + ", name=" + uifile);
	        }
	    	return element;
	}
	
	/**
	 * Builds the whole node tree and returns its root, or null if the file holds no node tag. On a
	 * parse error, the tree built so far is returned. The parent variable tracks the open node:
	 * each start tag attaches a child and descends into it, and each end tag climbs back up.
	 */
	public UIElementNode parse(String uifile) {
		UIElementNode root = null, parent = null;
		int seq = 0;
		Integer oldValue = null;
		XmlPullParser parser;
		HashMap<String, Integer> seqManager = new HashMap<String, Integer>();
		FileInputStream in = null;

	    try{
	            XmlPullParserFactory pullParserFactory=XmlPullParserFactory.newInstance();
	            pullParserFactory.setNamespaceAware(false); 
	            parser=pullParserFactory.newPullParser();
	            in = new FileInputStream(uifile);
	            parser.setInput(in, this.coding);
	            for(int eventType=parser.getEventType(); eventType!=XmlPullParser.END_DOCUMENT;eventType=parser.next()){
	                switch(eventType){
	                    case XmlPullParser.START_DOCUMENT:
	                        break;
	                    case XmlPullParser.START_TAG:
	                    {
	                        if (parser.getName().equalsIgnoreCase("node"))
	                        {
	                        	String bounds = parser.getAttributeValue(null, "bounds");                                  
	                            String resourceId = parser.getAttributeValue(null, "resource-id");
	                            String text = parser.getAttributeValue(null, "text");
	                            if (TextUtils.isEmpty(text)) {
	                                text = parser.getAttributeValue(null, "content-desc");
	                            } 
	                            // This constructor reads a trailing [n] suffix on the id into seq,
	                            // and the counter below overwrites that whenever the id is
	                            // non-empty.
	                            UIElementNode element = new UIElementNode(resourceId, text, bounds);
	                            // Only non-empty ids are numbered; nodes without an id keep seq 0
	                            // unless a suffix set it.
	                            if (!TextUtils.isEmpty(resourceId)) {
	                            	oldValue = seqManager.get(resourceId);
	                            	if (oldValue == null) {
	                            		seq = 0;
	                            	} else {
	                            		seq = oldValue;
	                            	}
	                            	element.setSeq(seq);

	                                // update seq value. 
	    		    		    	seqManager.put(resourceId, new Integer(seq + 1));
	                            }

	                            // The first node becomes root; every later node is attached below
	                            // the current parent and becomes the parent until its own end tag.
	                            if (root == null) {
	                                root = element;
	                                parent = root;
	                            } else {
	                                parent.addChild(element);                            
	                                parent = element;
	                            }
	                        }
	                        break;
	                    }
	                    case XmlPullParser.END_TAG:
	                        if (parser.getName().equalsIgnoreCase("node")) {
	                            // Closing the root sets parent back to null, since the root has no
	                            // parent.
	                            parent = parent.getParent();
	                        }
	                        break;
	                    default:
	                        break;
	                }
	            }       
            }catch(Exception e){
	    		e.printStackTrace();
	    	} finally {
	    		if (in != null) {
	    			try {
	    				in.close();
	    			} catch (IOException e) {
	    			}
	    		}
	    	}
	    	return root;
	}
}
