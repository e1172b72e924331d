package com.weldatec.picofinance;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class QueryStringTest {

	@Test
	public void formStateIsEncodedIntoTheQuery() throws Exception {
		Phone.start();
		Phone.settings(5);
		Phone.page("Credits");
		Form sample = Phone.follow("Browse the sample page", "Sample page");
		for (int i = 0; i < sample.size(); i++) {
			Item item = sample.get(i);
			if (item instanceof TextField && ((TextField) item).getString().equals("acme"))
				((TextField) item).setString("a&b=c d/?#%+:;@[]");
			else if (item instanceof TextField && ((TextField) item).getMaxSize() == 8)
				((TextField) item).setString("!$'()*,");
			else if (item instanceof ChoiceGroup && ((ChoiceGroup) item).getString(0).equals("Daily news"))
				((ChoiceGroup) item).setSelectedIndex(1, true);
			else if (item instanceof ChoiceGroup && ((ChoiceGroup) item).getString(0).equals("NYSE"))
				((ChoiceGroup) item).setSelectedIndex(1, true);
		}
		// Reserved characters become upper-case percent escapes and a space becomes +; a choice
		// group with two selected entries gives its name twice, as in news=daily&news=weekly.
		String query = "q=a%26b%3Dc+d%2F%3F%23%25%2B%3A%3B%40%5B%5D&pin=%21%24%27%28%29%2A%2C&from=sample+page"
				+ "&color=red&news=daily&news=weekly&market=nasdaq&go=Search";

		// a GET submit is a page request with the query
		Phone.press(Phone.item("Search"), "Submit");
		Phone.page("Received");
		assertEquals("http://pico.example/search.html?" + query, Phone.request(5).fields.get(0));
		Phone.press("Back");
		Phone.waitFor("Sample page");

		// an event:// link sends every form's action and query
		Phone.press(Phone.item("Send forms"), "Select link");
		Phone.page("Received");
		// The event request's fields are the event URL, then each form's action followed by its
		// query.
		assertEquals(Arrays.asList("event://refresh", "http://pico.example/search.html", query,
				"http://pico.example/post.html", "note=hello"), Phone.request(5).fields);
	}

}
