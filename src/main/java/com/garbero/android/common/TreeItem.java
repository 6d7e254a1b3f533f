/*
 * Base for named tree nodes: holds the name and makes each subclass render itself as a JSON
 * fragment.
 */
package com.garbero.android.common;

import android.os.Parcelable;

abstract class TreeItem implements Parcelable {

	protected String name;

	public String getName() {
		return name;
	}

	protected TreeItem() {
		this.name = null;
	}

	public TreeItem(String name) {
		this.name = name;
	}

	public abstract String toJSON();

}
