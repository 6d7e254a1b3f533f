/*
 * Leaf item pairing a name with an arbitrary value. toJSON renders it as a "name": value pair,
 * recursing through valueToJSON for strings, arrays, collections and nested trees, and the Parcel
 * methods round-trip the name and then the value.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

final class TreeValue extends TreeItem {

	/**
	 * Package-private so Tree.setValue can overwrite it in place.
	 */
	Object value;

	public TreeValue(Parcel src) {
		value = null;
		readFromParcel(src);
	}

	public TreeValue(String name, Object value) {
		super(name);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toJSON() {
		String s = "\"" + name + "\": ";
		s += valueToJSON(value);
		return s;
	}

	@SuppressWarnings("unchecked")
    private String valueToJSON(Object value) {
		String s = null;
		if (value == null) {
			s = "null";
		} else if (value instanceof String) {
			StringBuilder val = new StringBuilder();
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					val.append('\\').append(c);
				} else if (c == '\n') {
					val.append("\\n");
				} else if (c < 0x20) {
					val.append(String.format("\\u%04x", (int) c));
				} else {
					val.append(c);
				}
			}
			s = "\"" + val + "\"";
		} else if (value.getClass().isArray() || (value instanceof Collection<?>)) {
			Collection<Object> col = null;
			// Arrays, primitive ones included, are copied via reflection into a list so both cases
			// share one loop; each element recurses, comma-separated, one per line.
			if (value.getClass().isArray()) {
				col = new ArrayList<Object>();
				for (int i = 0; i < Array.getLength(value); i++) {
					col.add(Array.get(value, i));
				}
			} else {
				col = (Collection<Object>) value;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("[\n");
			Iterator<Object> it = col.iterator();
			for (int i = 0; i < col.size(); i++) {
				Object obj = it.next();
				sb.append(valueToJSON(obj));
				if (i + 1 < col.size()) {
					sb.append(",");
				}
				sb.append("\n");
			}
			sb.append("]");
			s = sb.toString();
		} else if (value instanceof Tree) {
			s = ((Tree) value).toJSON();
		} else {
			// Other values, such as numbers and booleans, use toString.
			s = value.toString();
		}
		return s;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		// writeValue accepts only types Parcel can marshal, and readFromParcel reads name and
		// value in this same order.
		dest.writeValue(value);
	}

	public void readFromParcel(Parcel src) {
		name = src.readString();
		value = src.readValue(null);
	}

	public static final Parcelable.Creator<TreeValue> CREATOR = new Parcelable.Creator<TreeValue>() {
		@SuppressWarnings("hiding")
		@Override
		public TreeValue createFromParcel(Parcel source) {
			return new TreeValue(source);
		}

		@SuppressWarnings("hiding")
		@Override
		public TreeValue[] newArray(int size) {
			return new TreeValue[size];
		}
	};

}
