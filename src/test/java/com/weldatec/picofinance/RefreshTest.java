/*
 * Runs the app against a private copy of the proxy data so that quotes.txt can be edited mid-test,
 * then checks that Refresh sends a quote request and redraws Ford's row while keeping that row
 * selected.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class RefreshTest {

	@Test
	public void refreshReloadsQuotesAndKeepsTheSelectedStock() throws Exception {
		Path from = Paths.get("stubs/data"), data = Files.createTempDirectory("data");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk gives each folder before its contents, so each folder is created, empty,
			// before its files are copied in; the root itself maps onto the new temp folder.
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, data.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		List portfolio = Phone.start(data.toFile());
		int requests = Phone.proxy.requests.size();
		portfolio.setSelectedIndex(5, true);
		assertEquals("+0.33 Ford", portfolio.getString(5));

		// the quote changes on the server
		Path quotes = data.resolve("quotes.txt");
		Files.write(quotes, new String(Files.readAllBytes(quotes)).replace("F|Ford Motor Company|10.02|0.33|",
				"F|Ford Motor Company|9.61|-0.08|").getBytes());

		Phone.press("Refresh");
		List refreshed = Phone.waitFor("Portfolio");

		// The first request after the count taken above is the refresh; the proxy answers type 38
		// from quotes.txt, which it rereads for every request, so the edit shows.
		assertEquals(38, Phone.proxy.requests.get(requests).type);
		assertEquals(10, refreshed.size());
		assertEquals(5, refreshed.getSelectedIndex());
		assertEquals("-0.08 Ford", refreshed.getString(5));
	}

}
