package com.galvonex.lab.ar;

/**
 * A dotted version such as "1.2.10". Parts compare as numbers, one by one; a missing part counts
 * as 0, so "1.2" equals "1.2.0".
 */
public class SPVersion implements Comparable<SPVersion> {
	private final String mText;
	private final int[] mParts;

	private SPVersion(String text, int[] parts) {
		mText = text;
		mParts = parts;
	}

	/**
	 * Null or empty text gives version 0. A part that is not a number counts as 0.
	 */
	public static SPVersion parse(String text) {
		if (text == null) {
			text = "";
		}
		final String trimmed = text.trim();
		if (trimmed.length() == 0) {
			return new SPVersion(text, new int[0]);
		}
		final String[] items = trimmed.split("\\.");
		final int[] parts = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			try {
				parts[i] = Integer.parseInt(items[i].trim());
			} catch (NumberFormatException e) {
				parts[i] = 0;
			}
		}
		return new SPVersion(text, parts);
	}

	@Override
	public int compareTo(SPVersion another) {
		final int size = Math.max(mParts.length, another.mParts.length);
		for (int i = 0; i < size; i++) {
			final int a = i < mParts.length ? mParts[i] : 0;
			final int b = i < another.mParts.length ? another.mParts[i] : 0;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		return mText;
	}
}
