/*
 * Gives each stored Settings field a value derived from its index, saves, and builds a new
 * PicoFinance so that the settings are read back, then compares them field by field.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SettingsRecordTest {

	@Test
	public void everyStoredSettingIsReadBackByTheNextRun() throws Exception {
		Phone.start();
		// Fields the test neither sets nor checks.
		List<String> notStored = Arrays.asList("sessionId", "handshakeOption", "handshakeOptionExtra", "handshakeEntries",
				"handshakeProperty", "handshakePropertyExtra", "handshakeDetail", "handshakeReference",
				"handshakeReferenceExtra", "supportedContentTypes", "gifSupported", "jpegSupported", "displayFlags", "fontFlags");
		Field[] fields = Settings.class.getDeclaredFields();
		Object[] saved = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if (notStored.contains(f.getName()))
				continue;
			// Each value comes from the field's index; index 7, for example, gives false for a
			// boolean, 107 for an int, 7 for a byte and "text 7" otherwise.
			if (f.getType() == boolean.class)
				f.setBoolean(PicoFinance.settings, i % 2 == 0);
			else if (f.getType() == int.class)
				f.setInt(PicoFinance.settings, 100 + i);
			else if (f.getType() == byte.class)
				f.setByte(PicoFinance.settings, (byte) i);
			else
				f.set(PicoFinance.settings, "text " + i);
			saved[i] = f.get(PicoFinance.settings);
		}
		PicoFinance.saveSettings();

		new PicoFinance();
		for (int i = 0; i < fields.length; i++)
			if (saved[i] != null)
				assertEquals(fields[i].getName(), saved[i], fields[i].get(PicoFinance.settings));
	}

}
