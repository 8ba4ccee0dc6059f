/*
 * Adapter over two caller-owned Vectors that are read, never copied; rows are built from the same
 * index in both.
 */
package com.velvalin.dialer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvalin.R;

import java.util.Vector;

/** Rows of MoreNumbersDialog: a label and its number, from two parallel lists. */
public class MoreNumbersAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final Vector<String> labels, numbers;

	public MoreNumbersAdapter(LayoutInflater inflater, Vector<String> labels, Vector<String> numbers) {
		this.inflater = inflater;
		this.labels = labels;
		this.numbers = numbers;
	}

	/**
	 * The row count comes from numbers, so labels needs an entry for every number index or getView
	 * fails.
	 */
	public int getCount() { return numbers.size(); }

	/**
	 * The item is the number string itself.
	 */
	public Object getItem(int position) { return numbers.get(position); }

	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; both texts are set on every call, so a reused row shows no
		// earlier values.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.more_numbers_row, parent, false);
		((TextView) convertView.findViewById(R.id.more_numbers_label)).setText(labels.get(position));
		((TextView) convertView.findViewById(R.id.more_numbers_number)).setText(numbers.get(position));
		return convertView;
	}
}
