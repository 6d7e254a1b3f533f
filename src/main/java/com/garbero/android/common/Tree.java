/*
 * Keeps named values in a tree of branch and value items, addressed by path strings split on
 * PATH_SEPARATOR. setValue and attachTree create missing branches through ensurePath, while
 * getValue walks the same segments read-only via findItem. fromJSONObject builds a tree
 * recursively, and toFlat, toJSON and the Parcel methods export it.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tree implements Parcelable {

	private final List<TreeItem> items = new ArrayList<TreeItem>();

	public List<TreeItem> getItems() {
		return items;
	}

	public Tree() {
	}

	/**
	 * Returns null for null input or on JSONException. Nested objects become attached subtrees and
	 * other values are stored as they are. Keys act as paths, so a key "a/b" lands in nested
	 * branches.
	 */
	public static Tree fromJSONObject(JSONObject json) {
		if (json == null) {
			return null;
		} else {
			Tree res = new Tree();
			try {
				JSONArray keys = json.names();
				if (keys != null) {
					for (int i = 0; i < keys.length(); i++) {
						String key = keys.getString(i);
						Object value = json.get(key);
						if (value instanceof JSONObject) {
							Tree subTree = fromJSONObject((JSONObject) value);
							res.attachTree(key, subTree);
						} else {
							res.setValue(key, value);
						}
					}
				}
				return res;
			} catch (JSONException e) {
				return null;
			}
		}
	}

	public static Tree fromJSON(String json) {
		try {
			return fromJSONObject(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	public Tree(Parcel src) {
		readFromParcel(src);
	}

	/**
	 * Returns the first item whose name matches, or null; a null list is rejected.
	 */
	private TreeItem findItem(List<TreeItem> items, String name) {
		if (items == null) {
			throw new IllegalArgumentException();
		}
		for (TreeItem ti : items) {
			if (ti.getName().equals(name)) {
				return ti;
			}
		}
		return null;
	}

	public static final String PATH_SEPARATOR = "/";

	private TreeBranch ensurePath(String path) {
		return ensurePath(path.split(PATH_SEPARATOR));
	}

	/**
	 * Reuses the branch named by each segment, or appends a new TreeBranch when the segment is
	 * missing or names a value. It returns the last branch, or null for zero segments. Example:
	 * "a/b" on an empty tree creates a holding b and returns b.
	 */
	private TreeBranch ensurePath(String[] path) {
		TreeBranch res = null;
		TreeItem ti = null;
		List<TreeItem> currItems = getItems();
		for (int i = 0; (i < path.length) && (currItems != null); i++, currItems = ti == null ? null
		        : ((TreeBranch) ti).getItems()) {
			ti = findItem(currItems, path[i]);
			if (!(ti instanceof TreeBranch)) {
				ti = new TreeBranch(path[i]);
				currItems.add(ti);
			}
			res = (TreeBranch) ti;
		}
		return res;
	}

	public Object getValue(String path) {
		// split turns "" into one empty segment and "/" into none, so both checks are needed.
		if (path.length() == 0) {
			return null;
		}
		String[] pathArray = path.split(PATH_SEPARATOR);
		if (pathArray.length == 0) {
			return null;
		}
		TreeItem ti = null;
		List<TreeItem> currItems = getItems();
		// Descends all but the last segment; a missing or non-branch segment sets currItems to
		// null, which makes the result null.
		for (int i = 0; (i + 1 < pathArray.length) && (currItems != null)
		        && (!currItems.isEmpty()); i++) {
			ti = findItem(currItems, pathArray[i]);
			if ((ti == null) || (!(ti instanceof TreeBranch))) {
				currItems = null;
			} else {
				currItems = ((TreeBranch) ti).getItems();
			}
		}
		if (currItems != null) {
			ti = findItem(currItems, pathArray[pathArray.length - 1]);
			// Only value items yield a result, so a path ending at a branch returns null. Example:
			// with branch a holding b=5, getValue("a/b") returns 5.
			if (ti instanceof TreeValue) {
				return ((TreeValue) ti).getValue();
			}
		}
		return null;
	}

	public void setValue(String path, Object value) {
		if (path.length() == 0) {
			throw new IllegalArgumentException("Empty path.");
		}
		String[] pathArray = path.split(PATH_SEPARATOR);
		if (pathArray.length == 0) {
			throw new IllegalArgumentException("Invalid path.");
		}
		List<TreeItem> currItems = null;
		if (pathArray.length > 1) {
			String[] branchesArray = new String[pathArray.length - 1];
			for (int i = 0; i < branchesArray.length; i++) {
				branchesArray[i] = pathArray[i];
			}
			TreeBranch tb = ensurePath(branchesArray);
			currItems = tb.getItems();
		} else {
			currItems = getItems();
		}
		if (currItems != null) {
			String name = pathArray[pathArray.length - 1];
			TreeItem ti = findItem(currItems, name);
			// An existing value is overwritten in place, and a branch of that name is rejected.
			if (ti != null) {
				if (!(ti instanceof TreeValue)) {
					throw new IllegalArgumentException("Path leads to branch instead of value.");
				}
				((TreeValue) ti).value = value;
			} else {
				currItems.add(new TreeValue(name, value));
			}
		}
	}

	public void attachTree(String path, Tree tree) {
		// A path with no segments, such as "/", leaves tb null, so the subtree's items join the
		// root.
		TreeBranch tb = ensurePath(path);
		(tb != null ? tb.getItems() : getItems()).addAll(tree.getItems());
	}

	public Map<String, Object> toFlat() {
		Map<String, Object> res = new HashMap<String, Object>();
		// Depth-first walk over (path, item) pairs in which branches only extend the path, so
		// empty branches vanish. Example: branch a holding b=1 yields "a/b" mapped to 1.
		Stack<Pair<String, TreeItem>> s = new Stack<Pair<String, TreeItem>>();
		for (TreeItem ti : items) {
			s.push(Pair.create(ti.getName(), ti));
		}
		while (!s.empty()) {
			Pair<String, TreeItem> p = s.pop();
			if (p.second instanceof TreeValue) {
				res.put(p.first, ((TreeValue) p.second).getValue());
			} else {
				TreeBranch tb = (TreeBranch) p.second;
				for (TreeItem ti : tb.getItems()) {
					s.push(Pair.create(p.first + PATH_SEPARATOR + ti.getName(), ti));
				}
			}
		}
		return res;
	}

	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (int i = 0; i < items.size(); i++) {
			TreeItem ti = items.get(i);
			sb.append(ti.toJSON());
			if (i + 1 < items.size()) {
				sb.append(",");
			}
			sb.append("\n");
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toJSON();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(items);
	}

	/**
	 * readList appends, so existing items are kept.
	 */
	public void readFromParcel(Parcel src) {
		src.readList(items, Tree.class.getClassLoader());
	}

	public static final Parcelable.Creator<Tree> CREATOR = new Parcelable.Creator<Tree>() {
		@SuppressWarnings("hiding")
		@Override
		public Tree createFromParcel(Parcel source) {
			return new Tree(source);
		}

		@SuppressWarnings("hiding")
		@Override
		public Tree[] newArray(int size) {
			return new Tree[size];
		}
	};

}
