/*
 * Saves a list of strings to an app-private file using Java object serialization and reads it
 * back, treating any read failure as an empty list.
 */
package com.velvalin.dialer.callback.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class FileHandler {

	@SuppressWarnings("unchecked")
	public static void writeList(List<String> list, String filePath, Context context) throws Exception {
		ObjectOutputStream output = null;
		try {
			// MODE_PRIVATE replaces any earlier file with this name, so each call stores exactly
			// the given list.
			output = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filePath, Context.MODE_PRIVATE)));
			output.writeObject(list);
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static List readList(String filePath, Context context) throws Exception {
		ObjectInputStream input = null;
		List<String> list = null;
		try {
			input = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filePath)));
			list = (ArrayList<String>) input.readObject();
		} catch (Exception nofile) {
			list = new ArrayList<String>();
		} finally {
			if (input != null) {
				input.close();
			}
		}
		return list;
	}
}
