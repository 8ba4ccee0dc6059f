package com.velvalin.persistence;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import java.io.InputStream;

/** Looks numbers up in the Android phone book. */
public class AndroidContentHelper {

	private static Context mContext;

	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * The phone book's name and photo for a number, as a Contact without id or numbers; null when
	 * there is no match or the lookup fails.
	 */
	public static Contact fetch(String number) {
		if (mContext == null || number == null || number.length() == 0)
			return null;
		Cursor c = null;
		try {
			ContentResolver resolver = mContext.getContentResolver();
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			c = resolver.query(uri, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI }, null, null, null);
			if (c == null || !c.moveToFirst())
				return null;
			Contact contact = new Contact();
			contact.setName(c.getString(0));
			String photo = c.getString(1);
			if (photo != null) {
				InputStream in = resolver.openInputStream(Uri.parse(photo));
				if (in != null) {
					contact.setImage(BitmapFactory.decodeStream(in));
					in.close();
				}
			}
			return contact;
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}
}
