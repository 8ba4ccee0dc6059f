/*
 * Shows a fixed menu whose rows come from the more_items string array, and starts a different
 * screen depending on which row is tapped. The adapter builds one view per array entry up front
 * and hands these back by position. The ID constants therefore have to follow the order of the
 * entries in the array.
 */
package com.velvalin.dialer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalin.R;
import com.velvalin.dialer.callback.gui.Callback;
import com.velvalin.dialer.sms.MessagesView;

import java.util.LinkedList;

public class MoreView extends ListActivity {

	/**
	 * These values are list positions and must match the order of the more_items array. Positions
	 * above 3 do nothing.
	 */
	private final int LIST_SMS_ID = 0;
	private final int LIST_CALLBACK_ID = 1;
	private final int LIST_CHECK_RATE_ID = 2;
	private final int LIST_SETTINGS_ID = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			String[] resourceArray = getResources().getStringArray(
					R.array.more_items);
			ListAdapter adapter = new MoreViewAdapter(getWindow()
					.getLayoutInflater(), resourceArray);

			super.onCreate(savedInstanceState);
			setContentView(R.layout.more_menu);

			setListAdapter(adapter);
		} catch (Exception ex) {
		}

	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		switch (position) {
		case LIST_SMS_ID:
			startActivity(MessagesView.class);
			break;
		case LIST_CALLBACK_ID:
			startActivity(Callback.class);
			break;
		case LIST_CHECK_RATE_ID:
			startActivity(CheckRate.class);
			break;
		case LIST_SETTINGS_ID:
			startActivity(Settings.class);
			break;
		default:
			break;
		}
	}

	/**
	 * Just logic for starting activities.
	 * 
	 * @param activityClass
	 *            : Class of the activity to be started.
	 */
	private void startActivity(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);

		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		// Back returns false without calling the superclass, so this activity does not handle or
		// finish on Back itself.
		case KeyEvent.KEYCODE_BACK:
			return false;
		case KeyEvent.KEYCODE_CALL:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every row view is inflated once in the constructor and stored in singleViews. getView
	 * returns the stored view for a position and ignores convertView, and the count is the number
	 * of array items.
	 */
	class MoreViewAdapter extends BaseAdapter {

		public LinkedList<View> singleViews;
		public LayoutInflater inflater;
		public String[] items;

		public MoreViewAdapter(LayoutInflater layoutInflater,
				String[] itemArray) {

			items = itemArray;
			inflater = layoutInflater;
			singleViews = new LinkedList<View>();

			for (int i = 0; i < items.length; i++) {
				addRowView(items[i], i);
			}
		}

		private void addRowView(String text, int position) {
			View v = inflater.inflate(R.layout.single_more_row, null);
			TextView textView = (TextView) v.findViewById(R.id.text);
			// The row text is set only if the row layout contains a view with the id text.
			if (textView != null) {
				textView.setText(text);
			}
			singleViews.addLast(v);
		}

		public int getCount() {
			return singleViews.size();
		}

		public Object getItem(int index) {
			return items[index];
		}

		/**
		 * Every row reports id 0, and the click handler uses the position instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return singleViews.get(position);
		}

	}
}
