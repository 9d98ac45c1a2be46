package com.renritec.android.rest.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Base of the local deals list adapter. The rows have no section headers, so a list position maps
 * to the cursor row of the same index. The sections the index overlay shows are the first letters
 * of the row titles, in alphabetical order; each leads to the first row with that letter.
 */
abstract class SectionCursorAdapter extends CursorAdapter implements SectionIndexer {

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

	/**
	 * The cursor row shown at a list position; bindView moves the cursor there.
	 */
	@Override
	public int getSectionForPosition(int position) {
		return position;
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

	/**
	 * Text of one item, as each adapter defines it; the sections are taken from it.
	 */
	public abstract String convertToString(Object object);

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
		ArrayList<Integer> positions = new ArrayList<Integer>(firstPositions.values());
		sectionPositions = new int[positions.size()];
		for (int i = 0; i < sectionPositions.length; i++) {
			sectionPositions[i] = positions.get(i);
		}
	}
}
