/*
 * On each resume, messages are reloaded through IncomingMessageService.getMessages. Each row shows
 * the sender, resolved through MessageUtils.overwriteWithUserName, with the body and the time. A
 * tap passes the raw sender address, not the shown name, to NewConversationView.
 */
package com.velvalin.dialer.sms;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalin.R;
import com.velvalin.dialer.sms.controller.IncomingMessageService;
import com.velvalin.dialer.sms.model.Message;
import com.velvalin.util.MessageUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Stored messages, newest first. A tap opens NewConversationView to reply to the sender.
 */
public class MessagesView extends ListActivity {

	/**
	 * One formatter per screen, used only from getView; it shows minutes, not seconds.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private List<Message> messages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so messages received meanwhile are shown.
		messages = IncomingMessageService.getMessages();
		setListAdapter(new ArrayAdapter<Message>(this, R.layout.message_row, messages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused; all three texts are reset, so no earlier values
				// remain.
				View row = convertView != null ? convertView : getLayoutInflater()
						.inflate(R.layout.message_row, parent, false);
				Message msg = getItem(position);
				((TextView) row.findViewById(R.id.sms_from)).setText(MessageUtils
						.overwriteWithUserName(msg.getAddress()));
				((TextView) row.findViewById(R.id.sms_body)).setText(msg.getBody());
				((TextView) row.findViewById(R.id.sms_date)).setText(dateFormat
						.format(msg.getMsgTimeSent()));
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, NewConversationView.class);
		// messages is the adapter's list from the last onResume, so the position matches the
		// tapped row.
		intent.putExtra("DestinationNumber", messages.get(position).getAddress());
		startActivity(intent);
	}
}
