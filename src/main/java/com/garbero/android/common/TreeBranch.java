/*
 * A named node holding child items. Its Parcel form is the name followed by the list, and the
 * constructor reads them back in that same order. toJSON places the items in a temporary Tree.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A named node of a Tree that holds further items.
 */
final class TreeBranch extends TreeItem {

	private final List<TreeItem> items = new ArrayList<TreeItem>();

	public TreeBranch(String name) {
		super(name);
	}

	public TreeBranch(Parcel src) {
		name = src.readString();
		// This must match the order in writeToParcel: name first, then items.
		src.readList(items, TreeBranch.class.getClassLoader());
	}

	public List<TreeItem> getItems() {
		return items;
	}

	/** The branch's items as Tree writes them, under the branch's name. */
	@Override
	public String toJSON() {
		Tree tree = new Tree();
		// Tree's own output is reused, so a branch named a prints as "a": followed by that JSON.
		tree.getItems().addAll(items);
		return "\"" + name + "\": " + tree.toJSON();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeList(items);
	}

	public static final Parcelable.Creator<TreeBranch> CREATOR = new Parcelable.Creator<TreeBranch>() {
		@Override
		public TreeBranch createFromParcel(Parcel source) {
			return new TreeBranch(source);
		}

		@Override
		public TreeBranch[] newArray(int size) {
			return new TreeBranch[size];
		}
	};
}
