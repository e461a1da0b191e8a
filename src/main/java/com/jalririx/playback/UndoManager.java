/*
 * Keeps undo and redo histories of editing actions, where the consecutive actions that share a
 * group number form one step. addAction pushes onto the undo list and clears redo. undo and redo
 * each move one whole group from the end of one list to the other and return its actions.
 * nextGroup opens the next group number and, once more than MAX_UNDO_STEPS groups exist, drops the
 * oldest groups from the front of the undo list.
 */
package com.jalririx.playback;

import java.util.ArrayList;
import java.util.HashMap;

public class UndoManager {
	/**
	 * Action kind codes stored in UserAction.act; the manager itself never reads them.
	 */
	public static final int ACT_ADD_NODE = 0;
	public static final int ACT_DEL_NODE = 1;
	public static final int ACT_ADD_FLOW = 2;
	public static final int ACT_DEL_FLOW = 3;
	public static final int ACT_MODIFY_NODE = 4;
	public static final int ACT_MODIFY_FLOW = 5;
	public static final int ACT_SWAP = 6;

	/**
	 * One recorded change: kind, rid, before and after data, and group. With the diff option the
	 * data strings must be tab-separated key=value pairs.
	 */
	public static class UserAction{
		private int act;
		private String rid;
		private String fromData;
		private String toData;
		private int group;

		public UserAction(int act, String rid, int group) {
			this(act, rid, null, null, group, false);
		}

		public UserAction(int act, String rid, String fromData, String toData, int group, boolean onlyDiff) {
			this.act = act;
			this.rid = rid;
			this.fromData = fromData;
			this.toData = toData;
			this.group = group;

			// With onlyDiff, keys whose values are equal in both snapshots are dropped, e.g.
			// "x=1\ty=2" to "x=1\ty=3" leaves fromData "y=2" and toData "y=3".
			if (onlyDiff && fromData!=null && toData!=null) {  //only record the diff part
				HashMap<String, String> a = load(fromData);
				HashMap<String, String> b = load(toData);
				ArrayList<String> lst = new ArrayList<String>();
				for (String key: a.keySet()) {
					// A key missing from toData gives null here, so it counts as changed and is
					// kept; keys found only in toData are never compared and stay in toData.
					if (a.get(key).equals(b.get(key))) {
						lst.add(key);
					}
				}
				// When no key matched, both strings are kept as given, in their original order.
				if (!lst.isEmpty()) {
					for (String item: lst) {
						a.remove(item);
						b.remove(item);
					}
					// If every key matched, both maps are empty and flat returns null for each.
					this.fromData = flat(a);
					this.toData = flat(b);
				}
			}
		}

		public int getAct() {
			return act;
		}

		public String getRid() {
			return rid;
		}

		public String getFromData() {
			return fromData;
		}

		public String getToData() {
			return toData;
		}

		public int getGroup() {
			return group;
		}

		private HashMap<String, String> load(String s) {
			HashMap<String, String> ret = new HashMap<String, String>();

			// Each item needs an '='; the key is the text before the first one, so a value may
			// itself contain '='. An item without '=' makes substring throw, and with duplicate
			// keys the later value wins.
			for (String item: s.split("\t")) {
				int a = item.indexOf("=");
				ret.put(item.substring(0, a), item.substring(a+1));
			}
			return ret;
		}

		private String flat(HashMap<String, String> data) {
			String ret = null;
			// Keys come out in HashMap iteration order, which may differ from the order of the
			// input string.
			for (String key: data.keySet()) {
				String item = key+"="+data.get(key);
				if (ret == null) {
					ret = item;
				} else {
					ret = ret + "\t" + item;
				}
			}

			return ret;
		}
	}

	/**
	 * Both lists work as stacks with the newest action at the end.
	 */
	private ArrayList<UserAction> undoActions;
	private ArrayList<UserAction> redoActions;
	/**
	 * Current group number; starts at 0 and only grows until reset.
	 */
	private int group;
	private final int MAX_UNDO_STEPS = 10;

	public UndoManager() {
		reset();
	}

	public void reset() {
		undoActions = new ArrayList<>();
		redoActions = new ArrayList<>();
		group = 0;
	}

	public boolean canUndo() {
		return !undoActions.isEmpty();
	}

	public boolean canRedo() {
		return !redoActions.isEmpty();
	}
	/**
	 * Trace: undo [A(g1), B(g2), C(g2)] removes C, then B, and stops at A; it returns [C, B] and
	 * redo becomes [C, B], so a later redo pops B, then C, and restores the original order.
	 */
	public ArrayList<UserAction> undo() {
		ArrayList<UserAction> ret = new ArrayList<>();
		int k = undoActions.size();
		if (k > 0) {
			UserAction item = undoActions.remove(k-1);
			redoActions.add(item);
			ret.add(item);
			final int g=item.getGroup();
			// Each removal shrinks the list by one, so after --k the index k-1 is always the next
			// action back from the end.
			while(--k>0) {
				item = undoActions.get(k-1);
				if (item.getGroup() != g) {
					break;
				}
				undoActions.remove(k-1);
				redoActions.add(item);
				ret.add(item);
			}
		}
		return ret;
	}

	public ArrayList<UserAction> redo() {
		ArrayList<UserAction> ret = new ArrayList<>();
		int k = redoActions.size();
		if (k > 0) {
			UserAction item = redoActions.remove(k-1);
			undoActions.add(item);
			ret.add(item);
			final int g=item.getGroup();
			while(--k>0) {
				item = redoActions.get(k-1);
				if (item.getGroup() != g) {
					break;
				}
				redoActions.remove(k-1);
				undoActions.add(item);
				ret.add(item);
			}
		}
		return ret;
	}

	public void addAction(UserAction action) {
		// Any new action discards the whole redo history.
		redoActions.clear();
		undoActions.add(action);
	}

	public int getGroup() {
		return group;
	}

	public void nextGroup() {
		this.group++;
		// E.g. when group becomes 13, k is 3, and the actions in groups 0 to 2 are dropped.
		int k = group-MAX_UNDO_STEPS;
		if (k <= 0) {
			return;
		}

		UserAction item = undoActions.isEmpty()?null:undoActions.get(0);
		// Stops at the first action whose group is at least k, so only the undo list is trimmed,
		// never redoActions.
		while (item!=null && item.getGroup()<k) {
			undoActions.remove(0);
			item = undoActions.isEmpty()?null:undoActions.get(0);
		}
	}
}
