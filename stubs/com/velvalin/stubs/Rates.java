// Stands in for the provider's rate service (http://m.dialer.example/api/rate?number=): price per
// minute by the longest matching prefix from stubs/rates.txt (found like the accounts file, from
// the project folder), "UNKNOWN" when no prefix matches. Served by WebServices.
package com.velvalin.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class Rates {
	static String answer(Map<String, String> q) {
		String number = String.valueOf(q.get("number")).replaceAll("[^0-9]", "");
		String prefix = "";
		String price = "UNKNOWN";
		List<String> lines;
		try {
			lines = Files.readAllLines(WebServices.file("stubs/rates.txt").toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String line : lines) {
			String[] entry = line.trim().split(":");
			if (entry.length == 2 && number.startsWith(entry[0]) && entry[0].length() > prefix.length()) {
				prefix = entry[0];
				price = entry[1];
			}
		}
		return price;
	}
}
