package com.renritec.android.rest.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.SectionIndexer;

import java.util.Locale;
import java.util.TreeMap;

/**
 * Base of the local deals list adapter. The sections the index overlay shows are the first letters
 * of the row titles (convertToString of the column), in alphabetical order; each leads to the
 * first row with that letter.
 */
abstract class SectionCursorAdapter extends BaseCursorAdapter implements SectionIndexer {

	/** Column of the text a row is indexed by: the store name of a local deals row. */
	private static final int SECTION_COLUMN = 2;

	private String[] sections = new String[0];
	private int[] sectionPositions = new int[0];

	public SectionCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
		buildSections(cursor);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor oldCursor = super.swapCursor(newCursor);
		buildSections(newCursor);
		return oldCursor;
	}

	@Override
	public int getPositionForSection(int section) {
		if (sectionPositions.length == 0) {
			return 0;
		}
		if (section < 0) {
			section = 0;
		} else if (section >= sectionPositions.length) {
			section = sectionPositions.length - 1;
		}
		return sectionPositions[section];
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	private void buildSections(Cursor cursor) {
		TreeMap<String, Integer> firstPositions = new TreeMap<String, Integer>();
		if (cursor != null && !cursor.isClosed()) {
			int savedPosition = cursor.getPosition();
			if (cursor.moveToFirst()) {
				do {
					String text = convertToString(cursor.getString(SECTION_COLUMN));
					String section = "#";
					if (!TextUtils.isEmpty(text) && Character.isLetter(text.charAt(0))) {
						section = text.substring(0, 1).toUpperCase(Locale.US);
					}
					if (!firstPositions.containsKey(section)) {
						firstPositions.put(section, cursor.getPosition());
					}
				} while (cursor.moveToNext());
			}
			cursor.moveToPosition(savedPosition);
		}
		sections = firstPositions.keySet().toArray(new String[firstPositions.size()]);
		sectionPositions = new int[sections.length];
		int i = 0;
		for (int position : firstPositions.values()) {
			sectionPositions[i++] = position;
		}
	}
}
