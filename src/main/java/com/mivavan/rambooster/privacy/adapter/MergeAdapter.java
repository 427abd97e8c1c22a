/*
 * Concatenates ListAdapters into one list. Each call that takes a list position walks the pieces
 * in order, subtracting each piece's count until the position falls inside one, then forwards that
 * local position. With pieces of 3 and 2 rows, position 4 becomes row 1 of the second piece. View
 * types are kept apart by adding the view type counts of all earlier pieces. Counts are read live
 * on each call, so a piece whose count changes shifts every row after it.
 */
package com.mivavan.rambooster.privacy.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows views and adapters one after another in one list. Each sub-adapter gets its own
 * position, and its view types are offset so they never mix with another piece's.
 */
public class MergeAdapter extends BaseAdapter {
	private final ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
	}

	/** A single, not clickable row. */
	public void addView(final View view) {
		pieces.add(new BaseAdapter() {
			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public Object getItem(int position) {
				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public boolean isEnabled(int position) {
				return false;
			}

			@Override
			public int getItemViewType(int position) {
				// An ignored view type keeps this single shared View out of recycling, so it is
				// not handed back as convertView to another piece's row.
				return Adapter.IGNORE_ITEM_VIEW_TYPE;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return view;
			}
		});
	}

	@Override
	public int getCount() {
		int total = 0;
		for (ListAdapter piece : pieces)
			total += piece.getCount();
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount())
				return piece.getItem(position);
			position -= piece.getCount();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int total = 0;
		for (ListAdapter piece : pieces)
			total += piece.getViewTypeCount();
		// A ListView needs at least one view type, so an empty merge still reports 1.
		return Math.max(total, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int offset = 0;
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount()) {
				int type = piece.getItemViewType(position);
				// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted. Otherwise
				// type 0 of a piece that follows one with 2 types becomes 2.
				return type < 0 ? type : offset + type;
			}
			position -= piece.getCount();
			offset += piece.getViewTypeCount();
		}
		return Adapter.IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount())
				return piece.isEnabled(position);
			position -= piece.getCount();
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount())
				return piece.getView(position, convertView, parent);
			position -= piece.getCount();
		}
		return null;
	}
}
