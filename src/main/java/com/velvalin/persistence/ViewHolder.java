package com.velvalin.persistence;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of one call log row, kept in the row's tag by CallLogAdapter. */
public class ViewHolder {
	public ImageView logIcon;
	public Drawable incomingIcon, outgoingIcon, missedIcon;
	public TextView number, date, duration;
}
