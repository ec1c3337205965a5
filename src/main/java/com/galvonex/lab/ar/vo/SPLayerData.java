package com.galvonex.lab.ar.vo;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Base of every item in the service tree. The name is what lists show, so toString gives it.
 */
public class SPLayerData implements Cloneable {
	/**
	 * Column keys of simple list rows: column 0 holds an id and column 1 a label. Set at start
	 * from the array resource sub_list_item_array.
	 */
	public static String[] simpleListItemColumns;

	protected String name;

	public interface SimpleListAdapterItems {
		public List<Map<String, String>> getSimpleAdapterItems(Context ctx);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Shallow copy. Gives null when the copy fails.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
