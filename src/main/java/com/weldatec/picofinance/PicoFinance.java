/*
 * Runs a stock portfolio application on a MIDP device. A main list shows quotes, and its menus
 * lead to settings, portfolio editing, news headlines, statistics and rendered web-style pages.
 * Settings, stocks and optional launch screen data are kept in three record stores, and the
 * settings record is written and read in one fixed field order. Every server exchange follows the
 * same order: startWorker creates a ServerRequest, the send helpers write that mode's parameters,
 * worker.start runs it, and accept reads the reply according to the mode. commandAction routes
 * screen commands by comparing the source with the screen fields, while its item form acts on the
 * links, buttons and images of the page on top of articleStack.
 */
package com.weldatec.picofinance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.weldatec.video.VideoPlayerBase;

/**
 * Implements several roles at once: it is the MIDlet, the ByteCallback whose accept is called with
 * the mode of a request, the listener for screen and item commands, the item-state listener of the
 * image settings form, and the RecordComparator that orders stock records when they are
 * enumerated. Many screens are fields that are created on demand and set to null when left.
 * commandAction tells them apart by identity, so a screen must be stored in its field before its
 * commands can be routed.
 */
public class PicoFinance extends MIDlet implements ByteCallback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

	// message types read by showArticle
	private static final byte MSG_TEXT = 1;
	private static final byte MSG_IMAGE = 3;
	private static final byte MSG_LINK = 4;
	private static final byte MSG_TITLE = 5;
	private static final byte MSG_CLIENT_ID = 8;
	private static final byte MSG_OPEN_URL = 9;
	private static final byte MSG_FORM_START = 10;
	private static final byte MSG_FORM_FIELD = 11;
	private static final byte MSG_FORM_END = 12;
	private static final byte MSG_PHONE = 13;
	private static final byte MSG_MEDIA = 14;
	/**
	 * MSG_IGNORED_STRING and MSG_IGNORED_STRING_ALT each carry one string, which showArticle reads
	 * and drops so the next message starts at the right byte.
	 */
	private static final byte MSG_IGNORED_STRING = 15;
	private static final byte MSG_SELECT = 16;
	private static final byte MSG_IGNORED_STRING_ALT = 17;
	/**
	 * MSG_ALERT carries an int style and a text; a nonzero style is followed by a title string,
	 * which must be read in every branch.
	 */
	private static final byte MSG_ALERT = 20;
	private static final byte MSG_TITLE_SUFFIX = 21;
	private static final byte MSG_GAUGE = 22;

	// form field types
	private static final byte ITEM_TEXT = 1;
	private static final byte ITEM_PASSWORD = 2;
	private static final byte ITEM_SUBMIT = 3;
	private static final byte ITEM_HIDDEN = 4;
	private static final byte ITEM_RADIO = 5;
	/**
	 * ITEM_SELECT never arrives as a form field type; showArticle builds it from MSG_SELECT
	 * messages, and buildQueryString treats it like radio and checkbox groups.
	 */
	private static final byte ITEM_SELECT = 6;
	private static final byte ITEM_CHECKBOX = 7;

	// menu item types
	private static final byte MENU_LINK = 2;
	/**
	 * MENU_EXTERNAL and MENU_PHONE entries are handed to platformRequest rather than loaded
	 * through the worker.
	 */
	private static final byte MENU_EXTERNAL = 3;
	private static final byte MENU_SUBMIT = 4;
	private static final byte MENU_PHONE = 6;
	private static final byte MENU_TEXT = 11;
	private static final byte MENU_TEXT_FIELD = 19;
	private static final byte MENU_PASSWORD = 20;
	private static final byte MENU_IMAGE = 22;
	/**
	 * MENU_FONT is the only menu type whose command does not stop a running request.
	 */
	private static final byte MENU_FONT = 23;

	// worker modes
	static final byte MODE_PAGE = 5;
	static final byte MODE_POST = 10;
	private static final byte MODE_FULLSIZE = 17;
	static final byte MODE_OCR = 18;
	private static final byte MODE_NEWS = 29;
	private static final byte MODE_TWEET = 30;
	static final byte MODE_STARTUP = 31;
	static final byte MODE_ARTICLE = 32;
	private static final byte MODE_NEWS_TITLES = 33;
	private static final byte MODE_QUOTES = 38;
	private static final byte MODE_CHECK_SYMBOL = 39;
	private static final byte MODE_COMPANY_SEARCH = 40;
	private static final byte MODE_STATS = 41;
	static final byte MODE_SNIPPET = 43;
	private static final byte MODE_ZOOM = 49;

	// alert kinds
	private static final byte ALERT_INFO = 1;
	private static final byte ALERT_WARNING = 2;
	private static final byte ALERT_ERROR = 3;

	// alert states
	private static final byte STATE_FULLSIZE_FAILED = -127;
	private static final byte STATE_NO_HEADLINES = -78;
	private static final byte STATE_NO_MORE_HEADLINES = -77;
	private static final byte STATE_NO_SEARCH_TERM = -72;
	private static final byte STATE_NO_SEARCH_RESULTS = -70;
	private static final byte STATE_STOCK_ADDED = -68;
	private static final byte STATE_STOCK_NOT_FOUND = -67;
	private static final byte STATE_NO_SYMBOL = -66;
	private static final byte STATE_AD_CANCELLED = 117;
	private static final byte STATE_CALL_FAILED = 119;
	private static final byte STATE_URL_FAILED = 122;

	/**
	 * The stock symbol is appended to this feed address for both the headline list request and the
	 * article snippet request.
	 */
	private static final String NEWS_FEED_URL = "http://finance.yahoo.com/rss/headline?s=";

	private static Display display;

	/**
	 * The state recorded by the last showAlert call, read when Ok is pressed on alertForm.
	 */
	private byte pageState;
	/**
	 * The screen that was showing when the last alert opened; it is the fallback target of the
	 * alert's Ok.
	 */
	private Displayable previousScreen;
	private Form alertForm;

	// app flow and GUI
	private SplashCanvas startScreen = null;
	private Displayable pausedScreen = null;
	/**
	 * Stack of rendered pages, where the last element is the page on screen. resetState replaces
	 * it with an empty vector without releasing the old pages.
	 */
	private Vector articleStack;
	/**
	 * Set while a zoom request renders, so showArticle titles the page "Zoom Image", leaves out
	 * the Top and Bottom commands and the image menus. It is cleared when rendering ends.
	 */
	private boolean fromImage = false;
	private ImageCanvas imageViewer = null;

	/**
	 * The image menu entry the user chose last; its url feeds the zoom and fullsize requests, and
	 * its extra becomes the label of the fullsize canvas.
	 */
	private MenuItem currentLink;
	private ItemList imageMenu;
	/**
	 * Positions of Fullsize and Zoom in imageMenu, or -1 when that entry was not added, which no
	 * selection index can equal.
	 */
	private int fullsizeIndex;
	private int zoomIndex;

	// media
	private MediaPlayerForm mediaForm;
	private String mediaTitle;

	public static TextBox sharedTextBox = null;

	// platform information
	public static String appJarSize = "";
	public static String serverAddress = "http://203.0.113.10";
	public static String platformName = null;
	public static String profilesName = null;
	public static String configurationName = null;
	public static String localeName = null;
	public static String encodingName = null;

	private static String snapshotEncodings = null;
	public static String timeZoneId = null;

	/**
	 * Counter that resetState sets back to 0 whenever the page stack is discarded.
	 */
	public static int nextSectionId = 0;

	public static Settings settings;

	// settings GUI
	private ItemList settingsList;

	private Form mainSettingsForm;

	private ItemList statsList;
	private Form browserForm;
	private Form imageForm;

	// portfolio
	private boolean portfolioDirty = false;
	/**
	 * The display mode as it was when the main settings form opened, compared with the saved mode
	 * to decide whether quotes must be fetched again.
	 */
	private int displayIndex;

	/**
	 * Link entries in the same order as the rows of mainList and portfolioList. Indices taken from
	 * either list are used directly with elementAt, so any insert or delete must change all three
	 * together.
	 */
	private Vector stocks;
	private ItemList portfolioList = null;
	private ItemList mainList = null;
	/**
	 * The main list row to select again once showPortfolio rebuilds the list, or -1 for none.
	 */
	private int selectedStock;

	// multimedia
	public static VideoPlayerBase library = null;

	// fonts
	private static int charWidth = 4;
	public static Font baseFont;
	private static Font boldFont, italicFont, boldItalicFont;

	private boolean firstRun = true;
	private ServerRequest worker = null;
	/**
	 * Address of the request being built. loadUrl sets it, and showArticle uses it as the page
	 * title and as the Screen url, which form submits fall back to when a form has no action.
	 */
	private String currentUrl;
	/**
	 * Copies of the image options given to startWorker, kept so showArticle can store them in the
	 * new Screen and later requests from that page reuse them.
	 */
	private boolean loadImages;
	private byte imageMode;

	/**
	 * Icons for the indicator byte of each quote row: 0 red, 1 blue, 2 green.
	 */
	private Image redImage = null;
	private Image greenImage = null;
	private Image blueImage = null;

	private Form editForm;

	private ItemList addStockList;
	private Form newStockForm;
	private Form searchForm;
	private String newSymbol;
	private ItemList searchResultsList;

	private ItemList newsList;
	/**
	 * Link strings parallel to the rows of newsList, looked up by the selected row index.
	 */
	private Vector newsLinks;

	private Hashtable hashtable = null;
	private Image greenIcon = null;
	private Image grayIcon = null;

	// **COMMANDS**
	private static Command addCommand = new Command("Add", Command.SCREEN, 1);
	private static Command newCommand = new Command("New", Command.SCREEN, 10);
	private static Command newsCommand = new Command("News", Command.SCREEN, 2);
	private static Command statsCommand = new Command("Stats", Command.SCREEN, 3);
	private static Command refreshCommand = new Command("Refresh", Command.SCREEN,
			1);
	private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
	private static Command settingsCommand = new Command("Settings",
			Command.SCREEN, 100);
	private static Command exitCommand = new Command("Exit", "Quit",
			Command.EXIT, 99);
	private static Command topCommand = new Command("Top", Command.SCREEN, 5);
	private static Command bottomCommand = new Command("Bottom", Command.SCREEN, 6);
	private static Command selectCommand = new Command("Select", Command.SCREEN, 4);
	static final Command okCommand = new Command("Ok", Command.OK, 2);
	private static Command cancelCommand = new Command("Cancel",
			Command.CANCEL, 2);
	static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
	private static Command backCommand = new Command("Back", Command.BACK, 98);
	private static Command searchCommand = new Command("Search", Command.SCREEN, 1);
	private static Command openCommand = new Command("Open", Command.SCREEN, 1);
	private static Command editCommand = new Command("Edit", Command.SCREEN, 11);
	private static Command deleteCommand = new Command("Delete", Command.SCREEN, 12);

	private Vector newsTitles;

	// created but never used
	static {
		new Command("Add feed", Command.SCREEN, 10);
		new Command("Confirm", Command.SCREEN, 1);
	}

	/**
	 * Releases an enumeration and then its store, either of which may be null. Errors are
	 * swallowed, so it can run in finally blocks without hiding the outcome of the work before it.
	 */
	private static void closeRecordStores(RecordEnumeration recordEnumeration,
			RecordStore recordStore) {
		if (recordEnumeration != null)
			try {
				recordEnumeration.destroy();
			} catch (Exception e) {
			}

		if (recordStore != null)
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
	}

	/**
	 * Counts the selected entries of a choice group through getSelectedFlags. It gives 0 for a
	 * null or empty group, or if the call throws. buildQueryString adds this to its argument
	 * count, so that count matches what appendSelectedFlags later uses up.
	 */
	private static int countSelected(FontChoiceGroup g) {
		if (g == null)
			return 0;
		int total = g.size();
		if (total == 0)
			return 0;
		boolean flags[] = new boolean[total];
		try {
			return g.getSelectedFlags(flags);
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Percent-encodes a value for a query string. Letters, digits and - _ . ~ pass through, a
	 * space becomes +, the listed reserved characters map to fixed codes, and any other character
	 * is written as its UTF-8 bytes. For example, "a b&c" becomes "a+b%26c". A null input gives an
	 * empty string instead of failing.
	 */
	private static String urlEncode(String source) {
		if (source == null)
			return "";

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);

			switch (ch) {
			case ' ':
				// space
				buffer.append("+");
				break;

			case '!':
				buffer.append("%21");
				break;

			case '$':
				buffer.append("%24");
				break;

			case '&':
				buffer.append("%26");
				break;

			case '\'':
				buffer.append("%27");
				break;

			case '(':
				buffer.append("%28");
				break;

			case ')':
				buffer.append("%29");
				break;

			case '*':
				buffer.append("%2A");
				break;

			case '+':
				buffer.append("%2B");
				break;

			case ',':
				buffer.append("%2C");
				break;

			case '/':
				buffer.append("%2F");
				break;

			case ':':
				buffer.append("%3A");
				break;

			case ';':
				buffer.append("%3B");
				break;

			case '=':
				buffer.append("%3D");
				break;

			case '?':
				buffer.append("%3F");
				break;

			case '@':
				buffer.append("%40");
				break;

			case '[':
				buffer.append("%5B");
				break;

			case ']':
				buffer.append("%5D");
				break;

			case '#':
				buffer.append("%23");
				break;

			case '%':
				buffer.append("%25");
				break;

			default:
				if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
						|| (ch >= '0' && ch <= '9') || "-_.~".indexOf(ch) != -1)
					buffer.append(ch);
				else
					try {
						// any other character as its UTF-8 bytes
						byte bytes[] = String.valueOf(ch).getBytes("UTF-8");

						// Each byte is masked to 0-255 and ORed with 0x100, so toHexString always
						// returns three digits and the first is dropped. For byte 0xC3 this gives
						// "1c3", then "c3", then "%C3". A newline gives "10a", then "%0A", so the
						// leading zero is kept.
						for (int j = 0; j < bytes.length; j++)
							buffer.append("%" + Integer.toHexString(
									0x100 | (bytes[j] & 0xFF)).substring(1).toUpperCase());
					} catch (Exception e) {
					}
				break;
			}
		}

		return (buffer.toString());
	}

	/**
	 * Writes name=value for each selected entry of a choice field, taking the name and the encoded
	 * value from the spec's parallel arrays at the entry's index, and returns the count of
	 * arguments still to come. Every selected entry lowers the count, even when it writes nothing
	 * because it has no name or lies beyond the arrays. As a result, the count drops by exactly
	 * the number that countSelected added in the caller's first pass.
	 */
	private int appendSelectedFlags(StringBuffer buffer, ItemSpec spec,
			int queryArgs) {

		if (spec != null) {
			FontChoiceGroup group = (FontChoiceGroup) spec.item;
			String fieldNames[] = spec.names;
			String fieldValues[] = spec.values;

			if (group != null) {
				int total = group.size();
				boolean flags[] = new boolean[total];

				if (group.getSelectedFlags(flags) > 0)
					for (int i = 0; i < total; i++)
						if (flags[i]) {
							if (i < fieldNames.length && i < fieldValues.length) {
								String name = fieldNames[i];

								if (name != null && name.length() != 0) {
									String v = urlEncode(fieldValues[i]);
									buffer.append(name + "=" + v);
									queryArgs--;

									// An ampersand follows only while arguments remain, so the
									// last pair written has none after it.
									if (queryArgs > 0)
										buffer.append("&");
								} else
									queryArgs--;
							} else
								queryArgs--;
						}
			}
		}

		return (queryArgs);
	}

	/**
	 * Shows a form with the text and a single Ok command. It records the current screen and the
	 * state before switching, so that commandAction can later send the user back to the right
	 * place.
	 */
	private void showAlert(byte kind, byte type, String text) {
		String title;

		previousScreen = display.getCurrent();
		pageState = kind;

		if (type == ALERT_INFO)
			title = "Info";
		else if (type == ALERT_WARNING)
			title = "Warning";
		else if (type == ALERT_ERROR)
			title = "Error";
		else
			title = "Alert";

		alertForm = createForm(title);
		alertForm.append(text);
		alertForm.addCommand(okCommand);
		alertForm.setCommandListener(this);
		display.setCurrent(alertForm);
	}

	/**
	 * Builds the query for one form in two passes: the first counts the name=value pairs that will
	 * be written, and the second writes them, adding & until the count reaches zero. Text,
	 * password and hidden fields always count, and choice fields count their selected entries. A
	 * submit counts only if it is the pressed button, or no button was given, and it has both a
	 * name and a value. Example: a text field q holding "x y" and a hidden field h of "1" count 2
	 * and give "q=x+y&h=1". Field names are written unencoded.
	 */
	private String buildQueryString(Section section, ItemSpec button) {
		StringBuffer buffer = new StringBuffer();
		Vector content;

		if ((content = section.items) != null) {
			int total = content.size();

			if (total > 0) {
				int queryArgs = 0;

				for (int i = 0; i < total; i++) {
					ItemSpec spec = (ItemSpec) content.elementAt(i);
					int type = spec.type;

					if (type == ITEM_TEXT
							|| type == ITEM_PASSWORD
							|| type == ITEM_HIDDEN)
						queryArgs++;
					else if (type == ITEM_RADIO
							|| type == ITEM_SELECT
							|| type == ITEM_CHECKBOX)
						queryArgs += countSelected((FontChoiceGroup) spec.item);
					else if (type == ITEM_SUBMIT
							&& (button == null || button == spec)) {

						if (spec.name != null && spec.name.length() != 0) {
							if (spec.value != null && spec.value.length() != 0)
								queryArgs++;
						}
					}
				}

				for (int i = 0; i < total; i++) {
					ItemSpec spec = (ItemSpec) content.elementAt(i);
					int type = spec.type;

					if (type == ITEM_TEXT
							|| type == ITEM_PASSWORD
							|| type == ITEM_HIDDEN
							|| type == ITEM_SUBMIT) {
						String name = spec.name;
						String value = null;

						if (type == ITEM_HIDDEN
								|| type == ITEM_SUBMIT)
							value = urlEncode(spec.value);
						else
							value = urlEncode(((TextField) spec.item).getString());

						// For a submit, the name and value are swapped, so the button's value
						// becomes the parameter name and its encoded name becomes the value: name
						// "Go" with value "buy" is written as "buy=Go". A button that is not the
						// pressed one, or that lacks a name or value, is skipped without touching
						// the count, which matches the first pass.
						if (type == ITEM_SUBMIT) {
							if (button == null || button == spec)
								if (name != null && name.length() != 0) {
									if (value != null && value.length() != 0) {
										String temp = urlEncode(name);
										name = value;
										value = temp;
									} else
										continue;
								} else
									continue;
							else
								continue;
						}

						buffer.append(name + "=" + value);
						queryArgs--;

						if (queryArgs > 0)
							buffer.append("&");
					} else if (type == ITEM_RADIO
							|| type == ITEM_SELECT
							|| type == ITEM_CHECKBOX)
						queryArgs = appendSelectedFlags(buffer, spec, queryArgs);
				}
			}
		}

		return (buffer.toString());
	}

	/**
	 * Clips the initial text to nominalSize before constructing the field, because a TextField
	 * rejects text longer than its maximum size. A 70-character name in a 64-character field keeps
	 * its first 64 characters. The layout puts the field on its own full-width line.
	 */
	private static TextField createTextField(String label, String text,
			int nominalSize, int constraints) {

		if (text != null && text.length() > nominalSize)
			text = text.substring(0, nominalSize);

		TextField textField = new TextField(label, text, nominalSize,
				constraints);
		textField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND
				| Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);

		return (textField);
	}

	public static Form createForm(String title) {
		return (new Form(title));
	}

	/**
	 * Asks the media manager which content types it supports over http, lowercases each one in
	 * place, and sets the gif and jpeg flags from the type prefixes. A null array leaves both
	 * flags as they were.
	 */
	private static void loadContentTypes() {
		settings.supportedContentTypes = Manager.getSupportedContentTypes("http");

		if (settings.supportedContentTypes != null) {
			for (int i = 0; i < settings.supportedContentTypes.length; i++)
				if (settings.supportedContentTypes[i] != null) {
					settings.supportedContentTypes[i] = settings.supportedContentTypes[i].toLowerCase();
					if (settings.supportedContentTypes[i].startsWith("image/gif"))
						settings.gifSupported = true;
					else if (settings.supportedContentTypes[i].startsWith("image/jpeg")
							|| settings.supportedContentTypes[i].startsWith("image/jpg"))
						settings.jpegSupported = true;
				}
		}
	}

	/**
	 * Rebuilds stocks from the stock record store. It enumerates with this object as comparator,
	 * so entries come back ordered by symbol, ignoring case. Each record holds the symbol and name
	 * written by saveStock, and the record id is kept in the Link for later updates and deletes.
	 * Any failure, including a store that does not exist yet, keeps the entries read so far.
	 */
	private void loadStocks() {
		RecordStore recordStore = null;
		RecordEnumeration recordEnumeration = null;

		stocks = new Vector();

		try {
			recordStore = RecordStore.openRecordStore("PicoFinanceo", false);
			recordEnumeration = recordStore.enumerateRecords(null, this, false);

			while (recordEnumeration.hasNextElement()) {
				int recordId = recordEnumeration.nextRecordId();
				byte data[] = recordStore.getRecord(recordId);
				DataInputStream dataInput = new DataInputStream(
						new ByteArrayInputStream(data));

				Link stock = new Link(dataInput.readUTF(),
						dataInput.readUTF(), recordId);
				stocks.addElement(stock);
			}
		} catch (Exception e) {
		} finally {
			closeRecordStores(recordEnumeration, recordStore);
		}
	}

	/**
	 * Loads persisted state and platform details before anything is shown: settings from record 1
	 * of the settings store, the supported media types, and the stock list. The fields are read in
	 * exactly the order saveSettings writes them, and unused ints and longs are read and thrown
	 * away. A missing store or a short record stops reading, and every field not reached keeps the
	 * value the Settings constructor gave it.
	 */
	public PicoFinance() {
		settings = new Settings();

		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("PicoFinances", false);

			byte data[] = recordStore.getRecord(1);
			DataInputStream dataInput = new DataInputStream(
					new ByteArrayInputStream(data));

			settings.dataVersion = dataInput.readByte();
			// Discards the placeholders that saveSettings writes as fixed values (int 0, long 0,
			// long 0, then int -1 and long 0); they hold the positions of the fields that follow.
			dataInput.readInt();
			dataInput.readLong();
			dataInput.readLong();

			dataInput.readInt();
			dataInput.readLong();

			settings.clientId = dataInput.readUTF();
			settings.startupFlags = dataInput.readInt();
			settings.deviceFlags = dataInput.readInt();
			settings.identifyAsFirefox = dataInput.readBoolean();
			settings.cookiesEnabled = dataInput.readBoolean();
			settings.storedFlag1 = dataInput.readBoolean();
			settings.storedInt1 = dataInput.readInt();

			settings.storedText1 = dataInput.readUTF();
			settings.storedFlag2 = dataInput.readBoolean();

			// Four more discarded longs, matching the four zero longs written by saveSettings.
			dataInput.readLong();
			dataInput.readLong();
			dataInput.readLong();
			dataInput.readLong();

			settings.loadImages = dataInput.readBoolean();
			settings.imageMode = dataInput.readByte();
			settings.storedFlag3 = dataInput.readBoolean();

			settings.storedInt2 = dataInput.readInt();
			settings.selectWithCommand = dataInput.readBoolean();
			settings.saveFormData = dataInput.readBoolean();
			settings.fontSize = dataInput.readInt();
			settings.storedFlag4 = dataInput.readBoolean();
			settings.storedFlag5 = dataInput.readBoolean();

			settings.storedInt3 = dataInput.readInt();
			settings.animatedGifs = dataInput.readBoolean();
			settings.storedFlag6 = dataInput.readBoolean();
			settings.storedFlag7 = dataInput.readBoolean();
			settings.javaScriptEnabled = dataInput.readBoolean();
			settings.storedText2 = dataInput.readUTF();
			settings.hasLaunchScreen = dataInput.readBoolean();

			settings.storedInt4 = dataInput.readInt();
			settings.topBottomCommands = dataInput.readBoolean();
			settings.storedFlag8 = dataInput.readBoolean();
			settings.showChart = dataInput.readBoolean();
			settings.showAsk = dataInput.readBoolean();
			settings.showBid = dataInput.readBoolean();
			settings.showChange = dataInput.readBoolean();
			settings.showOpen = dataInput.readBoolean();
			settings.showPriceEarnings = dataInput.readBoolean();
			settings.showDaysHigh = dataInput.readBoolean();
			settings.showDaysLow = dataInput.readBoolean();
			settings.showDaysRange = dataInput.readBoolean();
			settings.showVolume = dataInput.readBoolean();
			settings.showYearRange = dataInput.readBoolean();

			settings.setFontEnabled = dataInput.readBoolean();
			settings.showArticleSnippet = dataInput.readBoolean();
			settings.storedFlag9 = dataInput.readBoolean();

			settings.showAfterhoursChange = dataInput.readBoolean();
			settings.showShortRatio = dataInput.readBoolean();
			settings.showPriceSales = dataInput.readBoolean();
			settings.showPriceBook = dataInput.readBoolean();
			settings.showLastTradeWithTime = dataInput.readBoolean();
			settings.showLastTradePrice = dataInput.readBoolean();
			settings.showLastTradeDate = dataInput.readBoolean();
			settings.showLastTradeTime = dataInput.readBoolean();
			settings.showChangePercent = dataInput.readBoolean();
			settings.showTickerTrend = dataInput.readBoolean();
			settings.showAverageDailyVolume = dataInput.readBoolean();
			settings.showBidSize = dataInput.readBoolean();
			settings.showAskSize = dataInput.readBoolean();
			settings.showPreviousClose = dataInput.readBoolean();
			settings.showChangeFromYearLow = dataInput.readBoolean();
			settings.showPercentChangeFromYearLow = dataInput.readBoolean();
			settings.showChangeFromYearHigh = dataInput.readBoolean();
			settings.showPercentChangeFromYearHigh = dataInput.readBoolean();
			settings.showEarningsPerShare = dataInput.readBoolean();
			settings.showDividendPayDate = dataInput.readBoolean();
			settings.showDividendPerShare = dataInput.readBoolean();
			settings.showDividendYield = dataInput.readBoolean();
			settings.showMarketCap = dataInput.readBoolean();
			settings.showTargetPrice = dataInput.readBoolean();
			settings.showEpsCurrentYear = dataInput.readBoolean();
			settings.showEpsNextYear = dataInput.readBoolean();
			settings.showEpsNextQuarter = dataInput.readBoolean();
			settings.showPegRatio = dataInput.readBoolean();
			settings.showBookValue = dataInput.readBoolean();
			settings.showEbitda = dataInput.readBoolean();
			settings.show50DayAverage = dataInput.readBoolean();
			settings.showChangeFrom50DayAverage = dataInput.readBoolean();
			settings.showPercentChangeFrom50DayAverage = dataInput.readBoolean();
			settings.show200DayAverage = dataInput.readBoolean();
			settings.showChangeFrom200DayAverage = dataInput.readBoolean();
			settings.showPercentChangeFrom200DayAverage = dataInput.readBoolean();
			settings.showStockExchange = dataInput.readBoolean();
			settings.tickerEnabled = dataInput.readBoolean();
			settings.displayMode = dataInput.readInt();
		} catch (Exception e) {
		} finally {
			closeRecordStores(null, recordStore);
			// Runs in finally, so the media type flags are set even when no settings record exists
			// yet.
			loadContentTypes();
		}

		loadStocks();

		display = Display.getDisplay(this);

		try {
			// An application property, when present, replaces the default server address.
			appJarSize = this.getAppProperty("MIDlet-Jar-Size");
			if (this.getAppProperty("PicoFinance-Server") != null)
				serverAddress = this.getAppProperty("PicoFinance-Server");
		} catch (Exception e) {
		}

		try {
			platformName = System.getProperty("microedition.platform");
		} catch (Exception e) {
		}

		try {
			profilesName = System.getProperty("microedition.profiles");
		} catch (Exception e) {
		}

		try {
			configurationName = System.getProperty("microedition.configuration");
		} catch (Exception e) {
		}

		try {
			encodingName = System.getProperty("microedition.encoding");
		} catch (Exception e) {
		}

		try {
			snapshotEncodings = System.getProperty("video.snapshot.encodings");
		} catch (Exception e) {
		}

		// A blank snapshot encoding list is stored as null, so a non-null value is a usable list.
		if (snapshotEncodings != null) {
			snapshotEncodings = snapshotEncodings.trim();

			if (snapshotEncodings == null || snapshotEncodings.length() == 0)
				snapshotEncodings = null;
		}

		try {
			timeZoneId = TimeZone.getDefault().getID();
		} catch (Exception e) {
		}

		// Each property that could not be read becomes an empty string, so all of these are
		// non-null once construction finishes.
		if (platformName == null)
			platformName = "";
		if (profilesName == null)
			profilesName = "";
		if (encodingName == null)
			encodingName = "";
		if (configurationName == null)
			configurationName = "";
		if (timeZoneId == null)
			timeZoneId = "";
		if (appJarSize == null)
			appJarSize = "";

		try {
			localeName = System.getProperty("microedition.locale");
		} catch (Exception e) {
		}

		if (localeName == null)
			localeName = "";

		// The fonts depend on settings.fontSize, so they are built only after the settings have
		// been read.
		applyFonts();

		try {
			// When the video support class cannot be found, library stays null, and media playback
			// is later created with that null.
			library = VideoPlayerBase.getInstance();
		} catch (ClassNotFoundException e) {
			library = null;
		}

		// These icons mark the portfolio rows in showPortfolio; if one fails to load, it and the
		// ones after it stay null and their rows show no icon.
		try {
			redImage = Image.createImage("/red.png");
			greenImage = Image.createImage("/green.png");
			blueImage = Image.createImage("/blue.png");
		} catch (IOException e) {
		}
	}

	/**
	 * Rebuilds the plain, bold, italic and bold-italic fonts at the size index in
	 * settings.fontSize (0 small, 1 medium, 2 large). Any other value leaves sizeField at 0, which
	 * is the value of Font.SIZE_MEDIUM. charWidth becomes the width of a space, used by
	 * addSpacerBefore for word gaps.
	 */
	private static void applyFonts() {
		int sizeField = 0;

		if (settings.fontSize == 0)
			sizeField = Font.SIZE_SMALL;
		else if (settings.fontSize == 1)
			sizeField = Font.SIZE_MEDIUM;
		else if (settings.fontSize == 2)
			sizeField = Font.SIZE_LARGE;

		baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizeField);
		charWidth = baseFont.charWidth(' ');

		boldFont = Font.getFont(baseFont.getFace(), Font.STYLE_BOLD, sizeField);
		italicFont = Font.getFont(baseFont.getFace(), Font.STYLE_ITALIC,
				sizeField);
		boldItalicFont = Font.getFont(baseFont.getFace(), Font.STYLE_BOLD
				| Font.STYLE_ITALIC, sizeField);
	}

	/**
	 * Serializes the settings in the fixed field order that the constructor reads back. A field
	 * that is added, removed or moved must change both places in the same way, or every later
	 * field is misread. The record is written only if serialization succeeded. Fonts are rebuilt
	 * at the end, so a new font size takes effect at once.
	 */
	public static void saveSettings() {
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteOutput);
		boolean ok = true;

		try {
			dataOutput.writeByte(settings.dataVersion);

			dataOutput.writeInt(0);
			dataOutput.writeLong(0);
			dataOutput.writeLong(0);

			dataOutput.writeInt(-1);
			dataOutput.writeLong(0);

			dataOutput.writeUTF(settings.clientId);

			dataOutput.writeInt(settings.startupFlags);
			dataOutput.writeInt(settings.deviceFlags);
			dataOutput.writeBoolean(settings.identifyAsFirefox);
			dataOutput.writeBoolean(settings.cookiesEnabled);
			dataOutput.writeBoolean(settings.storedFlag1);
			dataOutput.writeInt(settings.storedInt1);

			dataOutput.writeUTF(settings.storedText1);
			dataOutput.writeBoolean(settings.storedFlag2);

			dataOutput.writeLong(0);
			dataOutput.writeLong(0);
			dataOutput.writeLong(0);
			dataOutput.writeLong(0);

			dataOutput.writeBoolean(settings.loadImages);
			dataOutput.writeByte(settings.imageMode);
			dataOutput.writeBoolean(settings.storedFlag3);

			dataOutput.writeInt(settings.storedInt2);
			dataOutput.writeBoolean(settings.selectWithCommand);
			dataOutput.writeBoolean(settings.saveFormData);
			dataOutput.writeInt(settings.fontSize);
			dataOutput.writeBoolean(settings.storedFlag4);
			dataOutput.writeBoolean(settings.storedFlag5);

			dataOutput.writeInt(settings.storedInt3);
			dataOutput.writeBoolean(settings.animatedGifs);
			dataOutput.writeBoolean(settings.storedFlag6);
			dataOutput.writeBoolean(settings.storedFlag7);
			dataOutput.writeBoolean(settings.javaScriptEnabled);
			dataOutput.writeUTF(settings.storedText2);
			dataOutput.writeBoolean(settings.hasLaunchScreen);

			dataOutput.writeInt(settings.storedInt4);
			dataOutput.writeBoolean(settings.topBottomCommands);
			dataOutput.writeBoolean(settings.storedFlag8);
			dataOutput.writeBoolean(settings.showChart);
			dataOutput.writeBoolean(settings.showAsk);
			dataOutput.writeBoolean(settings.showBid);
			dataOutput.writeBoolean(settings.showChange);
			dataOutput.writeBoolean(settings.showOpen);
			dataOutput.writeBoolean(settings.showPriceEarnings);
			dataOutput.writeBoolean(settings.showDaysHigh);
			dataOutput.writeBoolean(settings.showDaysLow);
			dataOutput.writeBoolean(settings.showDaysRange);
			dataOutput.writeBoolean(settings.showVolume);
			dataOutput.writeBoolean(settings.showYearRange);

			dataOutput.writeBoolean(settings.setFontEnabled);
			dataOutput.writeBoolean(settings.showArticleSnippet);

			dataOutput.writeBoolean(settings.storedFlag9);

			dataOutput.writeBoolean(settings.showAfterhoursChange);
			dataOutput.writeBoolean(settings.showShortRatio);
			dataOutput.writeBoolean(settings.showPriceSales);
			dataOutput.writeBoolean(settings.showPriceBook);
			dataOutput.writeBoolean(settings.showLastTradeWithTime);
			dataOutput.writeBoolean(settings.showLastTradePrice);
			dataOutput.writeBoolean(settings.showLastTradeDate);
			dataOutput.writeBoolean(settings.showLastTradeTime);
			dataOutput.writeBoolean(settings.showChangePercent);
			dataOutput.writeBoolean(settings.showTickerTrend);
			dataOutput.writeBoolean(settings.showAverageDailyVolume);
			dataOutput.writeBoolean(settings.showBidSize);
			dataOutput.writeBoolean(settings.showAskSize);
			dataOutput.writeBoolean(settings.showPreviousClose);
			dataOutput.writeBoolean(settings.showChangeFromYearLow);
			dataOutput.writeBoolean(settings.showPercentChangeFromYearLow);
			dataOutput.writeBoolean(settings.showChangeFromYearHigh);
			dataOutput.writeBoolean(settings.showPercentChangeFromYearHigh);
			dataOutput.writeBoolean(settings.showEarningsPerShare);
			dataOutput.writeBoolean(settings.showDividendPayDate);
			dataOutput.writeBoolean(settings.showDividendPerShare);
			dataOutput.writeBoolean(settings.showDividendYield);
			dataOutput.writeBoolean(settings.showMarketCap);
			dataOutput.writeBoolean(settings.showTargetPrice);
			dataOutput.writeBoolean(settings.showEpsCurrentYear);
			dataOutput.writeBoolean(settings.showEpsNextYear);
			dataOutput.writeBoolean(settings.showEpsNextQuarter);
			dataOutput.writeBoolean(settings.showPegRatio);
			dataOutput.writeBoolean(settings.showBookValue);
			dataOutput.writeBoolean(settings.showEbitda);
			dataOutput.writeBoolean(settings.show50DayAverage);
			dataOutput.writeBoolean(settings.showChangeFrom50DayAverage);
			dataOutput.writeBoolean(settings.showPercentChangeFrom50DayAverage);
			dataOutput.writeBoolean(settings.show200DayAverage);
			dataOutput.writeBoolean(settings.showChangeFrom200DayAverage);
			dataOutput.writeBoolean(settings.showPercentChangeFrom200DayAverage);
			dataOutput.writeBoolean(settings.showStockExchange);
			dataOutput.writeBoolean(settings.tickerEnabled);

			dataOutput.writeInt(settings.displayMode);

			dataOutput.flush();
		} catch (IOException e) {
			ok = false;
		}

		if (ok) {
			RecordStore recordStore = null;

			try {
				recordStore = RecordStore.openRecordStore("PicoFinances", true);
				byte data[] = byteOutput.toByteArray();

				try {
					// A new store has no record 1, so setRecord throws and the bytes are added
					// instead; the first record added to a new store receives id 1.
					recordStore.setRecord(1, data, 0, data.length);
				} catch (InvalidRecordIDException e) {
					recordStore.addRecord(data, 0, data.length);
				}
			} catch (RecordStoreException e) {
			} finally {
				closeRecordStores(null, recordStore);
			}
		}

		applyFonts();
	}

	/**
	 * Shows the splash canvas built from record 1 of the launch store, or with null data when
	 * there is none or it cannot be read.
	 */
	private void showLaunchScreen() {
		RecordStore recordStore = null;
		byte data[] = null;

		try {
			recordStore = RecordStore.openRecordStore("PicoFinancel", false);
			data = recordStore.getRecord(1);
		} catch (Exception e) {
			data = null;
		} finally {
			closeRecordStores(null, recordStore);
		}

		startScreen = new SplashCanvas(this, data, null, this, selectCommand);
		display.setCurrent(startScreen);
	}

	/**
	 * Writes a stock's symbol and name to the stock store. It adds a record when recordId is -1
	 * and overwrites the existing record otherwise. A null or empty symbol saves nothing and
	 * returns false. Only a newly added stock is appended to stocks and to whichever of the
	 * portfolio and main lists exist, at the end and selected, so rows stay aligned with stocks
	 * until the next loadStocks sorts them by symbol.
	 */
	private boolean saveStock(Link stock) {
		boolean ok = false;

		if (stock != null && stock.symbol != null && stock.symbol.length() != 0) {
			stock.name = stock.getDisplayName();
			RecordStore recordStore = null;
			int id = -1;

			try {
				recordStore = RecordStore.openRecordStore("PicoFinanceo", true);
				ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
				DataOutputStream dataOutput = new DataOutputStream(byteOutput);

				dataOutput.writeUTF(stock.symbol);
				dataOutput.writeUTF(stock.name);
				dataOutput.flush();

				byte data[] = byteOutput.toByteArray();

				if (stock.recordId == -1)
					id = recordStore.addRecord(data, 0, data.length);
				else
					recordStore.setRecord(stock.recordId, data, 0, data.length);

				ok = true;
			} catch (Exception e) {

			} finally {
				// The record id and the list rows are updated in finally, and only after the write
				// succeeded, so a failed add leaves stocks and the lists untouched.
				if (ok && stock.recordId == -1) {
					stock.recordId = id;
					stocks.addElement(stock);

					if (portfolioList != null)
						portfolioList.setSelectedIndex(portfolioList.append(
								stock.getDisplayName(), null), true);
					if (mainList != null)
						mainList.setSelectedIndex(mainList.append(
								stock.getDisplayName(), null), true);
				}

				closeRecordStores(null, recordStore);
			}
		}

		return (ok);
	}

	/**
	 * On resume, the screen saved by pauseApp is shown again and nothing else happens. On a fresh
	 * start it runs the one-time setup, then either shows a stored launch screen or asks the
	 * server for startup data, whose reply reaches accept with MODE_STARTUP.
	 */
	public void startApp() {
		if (pausedScreen != null)
			Display.getDisplay(this).setCurrent(pausedScreen);
		else {
			// Bit 0 of startupFlags marks that first-run setup is done. It is set before the setup
			// starts and saved by the saveSettings call at its end.
			if ((settings.startupFlags & 1) == 0) {
				settings.startupFlags |= 1;

				// probe whether list entries accept fonts
				try {
					// If setting a font on a list entry throws IndexOutOfBoundsException, bit 0 of
					// deviceFlags is set, and the code that fills lists and choice groups then
					// skips setFont.
					ItemList messages = new ItemList("", List.IMPLICIT);
					display.setCurrent(messages);

					messages.setFont(messages.append("", null), boldFont);
					messages.append("", null);
				} catch (IndexOutOfBoundsException e) {
					settings.deviceFlags |= 1;
				}

				// Seeds the portfolio with ten default symbols. The lists are still null here, so
				// each saveStock only changes the store and the stocks vector.
				saveStock(new Link("^IXIC", "Nasdaq Composite", -1));
				saveStock(new Link("^GSPC", "S&P 500", -1));
				saveStock(new Link("AAPL", "Apple", -1));
				saveStock(new Link("MSFT", "Microsoft", -1));
				saveStock(new Link("NOK", "Nokia", -1));
				saveStock(new Link("F", "Ford", -1));
				saveStock(new Link("GE", "General Electric", -1));
				saveStock(new Link("HPQ", "HP", -1));
				saveStock(new Link("VZ", "Verizon", -1));
				saveStock(new Link("GM", "GM", -1));
				saveSettings();
			}

			if (settings.hasLaunchScreen) {
				showLaunchScreen();
				return;
			}

			// The worker is configured and its parameters are written before start; every request
			// in this class uses this order.
			startWorker(MODE_STARTUP, true, true, (byte) 0, "Initializing...");
			this.loadUrl("<PicoFinance>");

			worker.start();
		}
	}

	/**
	 * Remembers the visible screen so that startApp can restore it instead of starting over.
	 */
	public void pauseApp() {
		pausedScreen = Display.getDisplay(this).getCurrent();
	}

	/**
	 * Settings are saved whenever the application is destroyed.
	 */
	public void destroyApp(boolean cond) {
		saveSettings();
	}

	private void loadUrl(String url) {
		currentUrl = url;
		sendString(url);

		if (url.startsWith("event://")) {
			if (articleStack == null || articleStack.isEmpty()) {
				sendInt(0);
				return;
			}

			Screen screen = ((Screen) articleStack.lastElement());

			if (screen == null || screen.sections == null) {
				sendInt(0);
				return;
			}

			int total = screen.sections.size();
			sendInt(total);

			for (int i = 0; i < total; i++) {
				Section section = (Section) screen.sections.elementAt(i);

				if (section == null || section.action == null
						|| section.action.length() == 0)
					sendString("");
				else
					sendString(section.action);

				String form = buildQueryString(section, null);
				if (form == null)
					form = "";

				sendString(form);
			}
		}
	}

	/**
	 * Creates a new ServerRequest for one request and hands it this object, the mode and the image
	 * options. loadImages and imageMode are copied first, because showArticle stores them in the
	 * next Screen. Callers then write the mode's parameters through the send helpers and call
	 * worker.start, so the worker field must not be replaced between this call and start.
	 */
	private void startWorker(byte mode, boolean flag,
			boolean withImages, byte withImageMode, String msg) {
		loadImages = withImages;
		imageMode = withImageMode;

		worker = new ServerRequest();
		worker.startRequest(display, this, mode, true, withImages, withImageMode,
				false, currentUrl, false, msg);

		if (!firstRun) {
			firstRun = true;
			worker.hideProgress();
		}

		worker.sendRequest();
	}

	/**
	 * The send helpers write request parameters to the current worker; they belong between
	 * startWorker and worker.start.
	 */
	private void sendString(String s) {
		worker.writeRequestString(s);
	}

	private void sendBoolean(boolean b) {
		worker.writeRequestBoolean(b);
	}

	private void sendInt(int value) {
		worker.writeRequestInt(value);
	}

	private byte[] readBytes(int dataLength) {
		return (worker.readBytes(dataLength));
	}

	/**
	 * Closes the worker's streams and waits for its thread to end, so a new request is not started
	 * while the old one is still running. An interrupted wait is ignored.
	 */
	private void stopWorker() {
		if (worker != null) {
			worker.closeStreams(true);

			try {
				worker.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Drops every rendered page by replacing articleStack, restarts section numbering at 0, and
	 * then asks for garbage collection so the old forms and images can be freed.
	 */
	private void resetState() {
		articleStack = new Vector();
		nextSectionId = 0;
		System.gc();
	}

	/**
	 * Opens an article on a fresh page stack. A MODE_ARTICLE request carries the search term
	 * first, followed by the url fields written by loadUrl.
	 */
	private void searchAndLoad(String term, String link) {
		resetState();
		startWorker(MODE_ARTICLE, true, settings.loadImages, settings.imageMode, null);
		sendString(term);
		this.loadUrl(link);

		worker.start();
	}

	/**
	 * Keeps the image form in step with its first choice. When images are on and only that group
	 * exists, it adds type and quality groups preselected from imageMode, with the type in the
	 * upper bits and the quality in the low two bits. When images are off, it removes both groups.
	 * For imageMode 10, the type is 10>>2 = 2 (Sepia) and the quality is 10&3 = 2 (High).
	 */
	private void updateImageSettings() {
		FontChoiceGroup imagesGroup = (FontChoiceGroup) imageForm.get(0);

		if (imagesGroup.isSelected(0)) {
			if (imageForm.size() == 1) {
				FontChoiceGroup typeGroup = new FontChoiceGroup("Image Type: ",
						Choice.EXCLUSIVE, new String[] { "Color",
								"Black & White", "Sepia" }, null);
				typeGroup.setSelectedIndex(settings.imageMode >> 2, true);
				imageForm.append(typeGroup);

				FontChoiceGroup qualityGroup = new FontChoiceGroup(
						"Image quality: ", Choice.EXCLUSIVE, new String[] {
								"Low", "Medium", "High" }, null);
				qualityGroup.setSelectedIndex(settings.imageMode & 0x3, true);
				imageForm.append(qualityGroup);
			}
		} else {
			// Deleting index 1 twice removes both added groups, because the quality group moves
			// into slot 1 after the first delete.
			if (imageForm.size() > 1)
				imageForm.delete(1);
			if (imageForm.size() > 1)
				imageForm.delete(1);
		}
	}

	/**
	 * Handles the settings menu. Back returns to the portfolio; when portfolioDirty is set, it
	 * first reloads stocks from the store and requests fresh quotes, whose reply rebuilds
	 * mainList. Select opens the page for the chosen row, and the row numbers here must match the
	 * order in which commandAction appended the rows.
	 */
	private void handleSettingsCommand(Command command) {
		if (command == backCommand) {
			if (portfolioDirty) {
				portfolioDirty = false;
				loadStocks();
				refreshPortfolio(-1);
			} else
				display.setCurrent(mainList);

			settingsList = null;
		} else if (command == selectCommand
				|| (command == List.SELECT_COMMAND && !settings.selectWithCommand)) {
			int index = settingsList.getSelectedIndex();

			if (index != -1) {
				if (index == 0) {
					mainSettingsForm = createForm("Main Screen");
					FontChoiceGroup g = new FontChoiceGroup("Ticker:", Choice.EXCLUSIVE,
							new String[] { "On", "Off" }, null);
					g.setSelectedIndex(settings.tickerEnabled ? 0 : 1, true);
					mainSettingsForm.append(g);

					g = new FontChoiceGroup("Display:", Choice.EXCLUSIVE, new String[] {
							"Price change", "Percentage change", "Price",
							"Price and percentage change", "Bid", "Ask" }, null);
					g.setSelectedIndex(settings.displayMode, true);
					// displayIndex keeps the mode at opening, so handleMainSettingsCommand can
					// tell whether it changed.
					displayIndex = settings.displayMode;
					mainSettingsForm.append(g);

					mainSettingsForm.setCommandListener(this);
					mainSettingsForm.addCommand(cancelCommand);
					mainSettingsForm.addCommand(saveCommand);
					display.setCurrent(mainSettingsForm);
				} else if (index == 1) {
					portfolioList = new ItemList("Portfolio Settings",
							List.IMPLICIT);
					int size = stocks.size();

					for (int i = 0; i < size; i++) {
						Link stock = (Link) stocks.elementAt(i);
						portfolioList.append(stock.getDisplayName(), null);
					}

					portfolioList.addCommand(newCommand);
					if (portfolioList.size() > 0) {
						portfolioList.addCommand(editCommand);
						portfolioList.addCommand(deleteCommand);
					}
					portfolioList.addCommand(backCommand);
					portfolioList.setCommandListener(this);
					display.setCurrent(portfolioList);
				} else if (index == 2) {
					// The append order here defines the indices read back when Save is pressed on
					// statsList, so adding or moving an entry must change both places.
					statsList = new ItemList("Stats", List.MULTIPLE);
					statsList.setSelectedIndex(statsList.append("Chart", null),
							settings.showChart);
					statsList.setSelectedIndex(statsList.append("Ask", null),
							settings.showAsk);
					statsList.setSelectedIndex(
							statsList.append("Ask Size", null), settings.showAskSize);
					statsList.setSelectedIndex(statsList.append("Bid", null),
							settings.showBid);
					statsList.setSelectedIndex(
							statsList.append("Bid Size", null), settings.showBidSize);
					statsList.setSelectedIndex(
							statsList.append("Change", null), settings.showChange);
					statsList.setSelectedIndex(statsList.append(
							"Change in Percent", null), settings.showChangePercent);
					statsList
							.setSelectedIndex(statsList.append("Open", null),
									settings.showOpen);
					statsList.setSelectedIndex(
							statsList.append("Price/Earnings", null),
							settings.showPriceEarnings);
					statsList.setSelectedIndex(
							statsList.append("Price/Sales", null), settings.showPriceSales);
					statsList.setSelectedIndex(
							statsList.append("Price/Book", null), settings.showPriceBook);
					statsList.setSelectedIndex(
							statsList.append("Day's High", null), settings.showDaysHigh);
					statsList.setSelectedIndex(
							statsList.append("Day's Low", null), settings.showDaysLow);
					statsList.setSelectedIndex(
							statsList.append("Day's Range", null), settings.showDaysRange);
					statsList.setSelectedIndex(
							statsList.append("Volume", null), settings.showVolume);
					statsList
							.setSelectedIndex(statsList.append(
									"52 Week Range", null), settings.showYearRange);
					statsList
							.setSelectedIndex(statsList.append(
									"Afterhours Change", null), settings.showAfterhoursChange);
					statsList
							.setSelectedIndex(statsList.append("Short Ratio",
									null), settings.showShortRatio);
					statsList.setSelectedIndex(statsList.append(
							"Last Trade (with time)", null), settings.showLastTradeWithTime);
					statsList.setSelectedIndex(statsList.append(
							"Last Trade (price only)", null), settings.showLastTradePrice);
					statsList.setSelectedIndex(statsList.append(
							"Last Trade Date", null), settings.showLastTradeDate);
					statsList.setSelectedIndex(statsList.append(
							"Last Trade Time", null), settings.showLastTradeTime);
					statsList.setSelectedIndex(statsList.append("Ticker Trend",
							null), settings.showTickerTrend);
					statsList.setSelectedIndex(statsList.append(
							"Average Daily Volume", null), settings.showAverageDailyVolume);
					statsList.setSelectedIndex(
							statsList.append("Previous Close", null),
							settings.showPreviousClose);
					statsList.setSelectedIndex(statsList.append(
							"Change From 52-Week Low", null), settings.showChangeFromYearLow);
					statsList.setSelectedIndex(
							statsList.append(
									"Percentage Change From 52-Week Low", null),
							settings.showPercentChangeFromYearLow);
					statsList.setSelectedIndex(statsList.append(
							"Change From 52-Week High", null), settings.showChangeFromYearHigh);
					statsList.setSelectedIndex(
							statsList.append(
									"Percentage Change From 52-Week High", null),
							settings.showPercentChangeFromYearHigh);
					statsList.setSelectedIndex(statsList.append("Earnings/Share",
							null), settings.showEarningsPerShare);
					statsList.setSelectedIndex(statsList.append(
							"Dividend Pay Date", null), settings.showDividendPayDate);
					statsList.setSelectedIndex(
							statsList.append("Dividend/Share", null),
							settings.showDividendPerShare);
					statsList.setSelectedIndex(
							statsList.append("Dividend Yield", null),
							settings.showDividendYield);
					statsList.setSelectedIndex(statsList.append(
							"Market Capitalization", null), settings.showMarketCap);
					statsList.setSelectedIndex(statsList.append(
							"1-Year Target Price", null), settings.showTargetPrice);
					statsList.setSelectedIndex(statsList.append(
							"EPS Estimate Current Year", null), settings.showEpsCurrentYear);
					statsList.setSelectedIndex(statsList.append(
							"EPS Estimate Next Year", null), settings.showEpsNextYear);
					statsList.setSelectedIndex(statsList.append(
							"EPS Estimate Next Quarter", null), settings.showEpsNextQuarter);
					statsList.setSelectedIndex(statsList
							.append("PEG Ratio", null), settings.showPegRatio);
					statsList.setSelectedIndex(
							statsList.append("Book Value", null), settings.showBookValue);
					statsList.setSelectedIndex(
							statsList.append("EBITDA", null), settings.showEbitda);
					statsList.setSelectedIndex(statsList.append(
							"50-Day Moving Average", null), settings.show50DayAverage);
					statsList.setSelectedIndex(
							statsList.append(
									"Change From 50-Day Moving Average", null),
							settings.showChangeFrom50DayAverage);
					statsList.setSelectedIndex(
							statsList.append(
									"Percentage Change From 50-Day Moving Average",
									null), settings.showPercentChangeFrom50DayAverage);
					statsList.setSelectedIndex(statsList.append(
							"200-Day Moving Average", null), settings.show200DayAverage);
					statsList.setSelectedIndex(
							statsList.append(
									"Change From 200-Day Moving Average", null),
							settings.showChangeFrom200DayAverage);
					statsList.setSelectedIndex(
							statsList.append(
									"Percentage Change From 200-Day Moving Average",
									null), settings.showPercentChangeFrom200DayAverage);
					statsList.setSelectedIndex(statsList.append(
							"Stock Exchange", null), settings.showStockExchange);
					statsList.setCommandListener(this);
					statsList.addCommand(cancelCommand);
					statsList.addCommand(saveCommand);
					display.setCurrent(statsList);
				} else if (index == 3) {
					imageForm = createForm("Image Settings");
					imageForm.setItemStateListener(this);
					imageForm.setCommandListener(this);
					imageForm.addCommand(cancelCommand);
					imageForm.addCommand(saveCommand);

					FontChoiceGroup imagesGroup = new FontChoiceGroup(
							"Images: ", Choice.EXCLUSIVE, new String[] { "On",
									"Off" }, null);
					imagesGroup.setSelectedIndex(settings.loadImages ? 0 : 1, true);
					imageForm.append(imagesGroup);

					updateImageSettings();
					display.setCurrent(imageForm);
				} else if (index == 4) {
					browserForm = createForm("Browser Settings");

					FontChoiceGroup g = new FontChoiceGroup("Font size: ",
							Choice.EXCLUSIVE, new String[] { "Small", "Medium",
									"Large" }, null);
					g.setSelectedIndex(settings.fontSize, true);
					browserForm.append(g);

					g = new FontChoiceGroup("Browsing options: ",
							Choice.MULTIPLE, new String[] {
									"Select item with 'Select' command",
									"Identify as firefox", "Cookies enabled",
									"Enable 'top','bottom' commands",
									"Save form data", "Show animated GIFs",
									"JavaScript enabled", "Enable 'Set font'",
									"Show article snippet" }, null);
					// Checkbox positions 0 to 8 match the flags array that commandAction reads
					// back on Save.
					g.setSelectedIndex(0, settings.selectWithCommand);
					g.setSelectedIndex(1, settings.identifyAsFirefox);
					g.setSelectedIndex(2, settings.cookiesEnabled);
					g.setSelectedIndex(3, settings.topBottomCommands);
					g.setSelectedIndex(4, settings.saveFormData);
					g.setSelectedIndex(5, settings.animatedGifs);
					g.setSelectedIndex(6, settings.javaScriptEnabled);
					g.setSelectedIndex(7, settings.setFontEnabled);
					g.setSelectedIndex(8, settings.showArticleSnippet);
					browserForm.append(g);

					browserForm.addCommand(cancelCommand);
					browserForm.addCommand(saveCommand);
					browserForm.setCommandListener(this);
					display.setCurrent(browserForm);
				} else if (index == 5) {
					// Credits load as an ordinary page. Back on its bottom page returns to this
					// menu because settingsList still has row 5 selected.
					resetState();
					startWorker(MODE_PAGE, true, settings.loadImages, settings.imageMode, null);
					this.loadUrl("http://proxy.vendor.example/app/3.5/credit.html");

					worker.start();
				}
			}
		}
	}

	/**
	 * Runs the function chosen from the image menu for currentLink, and both requests reuse the
	 * image options stored with the page. Zoom sets fromImage and renders a new page through
	 * showArticle. Fullsize asks for the image bytes, and accept shows them in an ImageCanvas.
	 */
	private void handleImageMenuCommand(Command command) {
		if (command == backCommand) {
			Screen screen = (Screen) articleStack.lastElement();
			display.setCurrent(screen.form);
		} else if (command == selectCommand
				|| (command == List.SELECT_COMMAND && !settings.selectWithCommand)) {
			int index = imageMenu.getSelectedIndex();

			if (index != -1) {
				Screen screen = (Screen) articleStack.lastElement();
				boolean auto = screen.loadImages;
				byte mode = screen.imageMode;

				if (index == zoomIndex) {
					fromImage = true;
					startWorker(MODE_ZOOM, true, auto, mode, null);
					this.loadUrl(currentLink.url);
					// After the url fields, an int 0 and an empty string complete the zoom
					// request.
					sendInt(0);
					sendString("");

					worker.start();
				} else if (index == fullsizeIndex) {
					startWorker(MODE_FULLSIZE, true, auto, mode, null);
					// The fullsize request writes its fields directly rather than through loadUrl,
					// so currentUrl keeps the page's address.
					sendBoolean(false);
					sendString(currentLink.url);
					sendInt(0);
					sendString("");

					worker.start();
				}
			}
		}
	}

	/**
	 * Appends one row per string until a read throws, which marks the end of the reply. An empty
	 * result shows an info alert that returns to the search form. Otherwise the list offers Back
	 * and Add, and Add takes the text before the first space as the symbol.
	 */
	private void showSearchResults() {
		searchResultsList = new ItemList("Search Results", List.IMPLICIT);

		// reads results until the stream ends
		try {
			for (;;)
				searchResultsList.append(worker.readString(), null);
		} catch (Exception e) {
			if (searchResultsList.size() == 0) {
				showAlert(STATE_NO_SEARCH_RESULTS, ALERT_INFO,
						"Your search found no results. Try entering different search terms and trying again.");
				return;
			}

			searchResultsList.addCommand(backCommand);
			searchResultsList.addCommand(addCommand);
			searchResultsList.setCommandListener(this);
			display.setCurrent(searchResultsList);
		}
	}

	/**
	 * Search sends the encoded partial name as a MODE_COMPANY_SEARCH request, and an empty entry
	 * shows an error alert that returns to the search form. Cancel drops the form and goes back to
	 * the add-stock menu.
	 */
	private void handleSearchCommand(Command command) {
		if (command == searchCommand) {
			String query = ((TextField) searchForm.get(0)).getString();

			if (query == null || query.length() == 0)
				showAlert(STATE_NO_SEARCH_TERM, ALERT_ERROR,
						"Enter at least one search term");
			else {
				startWorker(MODE_COMPANY_SEARCH, true, settings.loadImages, settings.imageMode, null);
				sendString(urlEncode(query));

				worker.start();
			}
		} else if (command == cancelCommand) {
			searchForm = null;
			display.setCurrent(addStockList);
		}
	}

	/**
	 * Save applies the ticker choice to mainList at once and stores the display mode. Both Save
	 * and Cancel leave the form. If the saved mode differs from the one shown at opening,
	 * portfolioDirty makes leaving settings fetch quotes in the new mode.
	 */
	private void handleMainSettingsCommand(Command command) {
		if (command == saveCommand) {
			FontChoiceGroup tickerGroup = (FontChoiceGroup) mainSettingsForm.get(0);
			settings.tickerEnabled = tickerGroup.isSelected(0);
			if (settings.tickerEnabled)
				updateTicker();
			else
				mainList.setTicker(null);

			FontChoiceGroup displayGroup = (FontChoiceGroup) mainSettingsForm.get(1);
			settings.displayMode = displayGroup.getSelectedIndex();
			saveSettings();
		}

		mainSettingsForm = null;

		if (displayIndex != settings.displayMode)
			portfolioDirty = true;

		display.setCurrent(settingsList);
	}

	/**
	 * Routes a screen command by comparing the source screen with each screen field in turn, and
	 * the first field equal to it handles the command. The last branch covers the page on top of
	 * articleStack.
	 */
	public void commandAction(Command command, Displayable screen) {
		if (screen == mainList) {
			int index = mainList.getSelectedIndex();
			// resetState runs for every main-list command, including Exit and Refresh, and
			// discards all rendered pages.
			resetState();

			if (command == exitCommand) {
				stopWorker();
				saveSettings();
				notifyDestroyed();
			} else if (command == settingsCommand) {
				settingsList = new ItemList("Settings", List.IMPLICIT);
				settingsList.append("Main screen", null);
				settingsList.append("Portfolio", null);
				settingsList.append("Stats", null);
				settingsList.append("Images", null);
				settingsList.append("Browsing", null);
				settingsList.append("Credits", null);

				settingsList.addCommand(backCommand);
				settingsList.addCommand(selectCommand);
				settingsList.setCommandListener(this);
				display.setCurrent(settingsList);
			} else if (command == refreshCommand) {
				refreshPortfolio(mainList.getSelectedIndex());
			} else if ((command == newsCommand || (command == List.SELECT_COMMAND && !settings.selectWithCommand))) {
				if (index >= 0) {
					Link stock = (Link) stocks.elementAt(index);
					String symbol = stock.symbol;

					if (symbol != null && symbol.length() != 0) {
						String link = NEWS_FEED_URL + symbol;

						// newsList is cleared first, so accept builds a new list titled for this
						// stock instead of extending the previous one.
						newsList = null;
						startWorker(MODE_NEWS, true, settings.loadImages, settings.imageMode, null);
						sendString(link);
						sendInt(0);
						sendInt(100);
						sendBoolean(true);

						worker.start();
					}
				}
			} else if (command == statsCommand) {
				int statsIndex = mainList.getSelectedIndex();

				if (statsIndex >= 0) {
					Link stock = (Link) stocks.elementAt(statsIndex);
					String symbol = stock.symbol;

					// The stats request sends the symbol and then one flag per statistic. This
					// order differs from the order of the rows in the stats settings list, so the
					// two must be kept in step by name, not by position.
					startWorker(MODE_STATS, true, settings.loadImages, settings.imageMode, null);
					sendString(symbol);

					sendBoolean(settings.showChart);
					sendBoolean(settings.showAsk);
					sendBoolean(settings.showAskSize);
					sendBoolean(settings.showBid);
					sendBoolean(settings.showBidSize);
					sendBoolean(settings.showChange);
					sendBoolean(settings.showChangePercent);
					sendBoolean(settings.showOpen);
					sendBoolean(settings.showPriceEarnings);
					sendBoolean(settings.showPriceSales);
					sendBoolean(settings.showPriceBook);
					sendBoolean(settings.showEarningsPerShare);
					sendBoolean(settings.showDaysHigh);
					sendBoolean(settings.showDaysLow);
					sendBoolean(settings.showDaysRange);
					sendBoolean(settings.showVolume);
					sendBoolean(settings.showYearRange);
					sendBoolean(settings.showAfterhoursChange);
					sendBoolean(settings.showShortRatio);
					sendBoolean(settings.showLastTradeWithTime);
					sendBoolean(settings.showLastTradePrice);
					sendBoolean(settings.showLastTradeDate);
					sendBoolean(settings.showLastTradeTime);
					sendBoolean(settings.showTickerTrend);
					sendBoolean(settings.showAverageDailyVolume);
					sendBoolean(settings.showPreviousClose);
					sendBoolean(settings.showChangeFromYearLow);
					sendBoolean(settings.showPercentChangeFromYearLow);
					sendBoolean(settings.showChangeFromYearHigh);
					sendBoolean(settings.showPercentChangeFromYearHigh);
					sendBoolean(settings.showDividendPayDate);
					sendBoolean(settings.showDividendPerShare);
					sendBoolean(settings.showDividendYield);
					sendBoolean(settings.showMarketCap);
					sendBoolean(settings.showTargetPrice);
					sendBoolean(settings.showEpsCurrentYear);
					sendBoolean(settings.showEpsNextYear);
					sendBoolean(settings.showEpsNextQuarter);
					sendBoolean(settings.showPegRatio);
					sendBoolean(settings.showBookValue);
					sendBoolean(settings.showEbitda);
					sendBoolean(settings.show50DayAverage);
					sendBoolean(settings.showChangeFrom50DayAverage);
					sendBoolean(settings.showPercentChangeFrom50DayAverage);
					sendBoolean(settings.show200DayAverage);
					sendBoolean(settings.showChangeFrom200DayAverage);
					sendBoolean(settings.showPercentChangeFrom200DayAverage);
					sendBoolean(settings.showStockExchange);

					worker.start();
				}
			}
		} else if (screen == mainSettingsForm)
			handleMainSettingsCommand(command);
		else if (screen == newsList) {
			if (command == backCommand)
				display.setCurrent(mainList);
			else if ((command == openCommand || (command == List.SELECT_COMMAND && !settings.selectWithCommand))) {
				int index = newsList.getSelectedIndex();

				if (index >= 0) {
					String headline = newsList.getString(index);
					String link = (String) newsLinks.elementAt(index);

					// With snippets enabled, the headline opens through a MODE_SNIPPET request
					// carrying the feed address, the headline and the link. Otherwise
					// searchAndLoad opens the article directly, with the headline as the search
					// term.
					if (settings.showArticleSnippet) {
						// The main list selection tells which stock's feed to use, since the news
						// list was built for that stock.
						int stockIndex = mainList.getSelectedIndex();

						if (stockIndex >= 0) {
							Link stock = (Link) stocks.elementAt(stockIndex);
							String symbol = stock.symbol;

							if (symbol != null && symbol.length() != 0) {
								resetState();
								startWorker(MODE_SNIPPET, true, settings.loadImages,
										settings.imageMode, null);
								sendString(NEWS_FEED_URL + symbol);
								sendString(headline);
								sendString(link);

								worker.start();
							}
						}
					} else
						searchAndLoad(headline, link);
				}
			}
		} else if (screen == editForm) {
			if (command == cancelCommand)
				display.setCurrent(portfolioList);
			else {
				if (command == saveCommand) {
					// The edited stock is found through the portfolioList selection, which lines
					// up with stocks. saveStock overwrites the existing record because recordId is
					// set, and both lists get the new display name in place.
					int index = portfolioList.getSelectedIndex();

					if (index >= 0) {
						Link stock = (Link) stocks.elementAt(index);

						if (stock != null) {
							stock.name = ((TextField) editForm.get(0)).getString();

							saveStock(stock);
							portfolioDirty = true;

							if (mainList != null && index < mainList.size())
								mainList.set(index, stock.getDisplayName(), null);

							if (portfolioList != null
									&& index < portfolioList.size())
								portfolioList.set(index, stock.getDisplayName(), null);
						}
					}
				}
			}

			editForm = null;
			display.setCurrent(portfolioList);
		} else if (screen == searchResultsList) {
			if (command == backCommand) {
				searchResultsList = null;
				display.setCurrent(searchForm);
			} else {
				if (command == addCommand) {
					int index = searchResultsList.getSelectedIndex();

					if (index >= 0) {
						String entry = searchResultsList.getString(index);

						if (entry != null && entry.length() != 0) {
							// Result rows begin with the symbol followed by a space; a row without
							// a space is ignored.
							int space = entry.indexOf(' ');

							if (space != -1) {
								String symbol = entry.substring(0, space);

								if (symbol != null && symbol.length() != 0) {
									startWorker(MODE_CHECK_SYMBOL, true,
											settings.loadImages, settings.imageMode, null);
									sendString(symbol);

									worker.start();
								}
							}
						}
					}
				}
			}
		} else if (screen == newStockForm) {
			if (command == cancelCommand) {
				newStockForm = null;
				display.setCurrent(addStockList);
			} else if (command == okCommand) {
				// The entered symbol is kept in newSymbol so that accept can save it once the
				// server confirms it.
				newSymbol = ((TextField) newStockForm.get(0)).getString();

				if (newSymbol == null || newSymbol.length() == 0)
					showAlert(STATE_NO_SYMBOL, ALERT_ERROR,
							"Enter the stock symbol");
				else {
					startWorker(MODE_CHECK_SYMBOL, true, settings.loadImages, settings.imageMode, null);
					sendString(newSymbol);

					worker.start();
				}
			}
		} else if (screen == searchForm)
			handleSearchCommand(command);
		else if (screen == addStockList) {
			if (command == cancelCommand) {
				addStockList = null;
				display.setCurrent(portfolioList);
			} else if (command == selectCommand
					|| (command == List.SELECT_COMMAND && !settings.selectWithCommand)) {
				int index = addStockList.getSelectedIndex();

				// Row 0 leads to entering a symbol and row 1 to company search. accept and the
				// alert handler read this selection later to know which path produced the symbol.
				if (index == 0) {
					newStockForm = createForm("New Stock");
					newStockForm
							.append(createTextField("Symbol: ", null, 50, 0));
					newStockForm.addCommand(okCommand);
					newStockForm.addCommand(cancelCommand);
					newStockForm.setCommandListener(this);
					display.setCurrent(newStockForm);
				} else if (index == 1) {
					searchForm = createForm("Search Stock");
					searchForm.append(createTextField("Partial name: ", null,
							50, 0));
					searchForm.addCommand(searchCommand);
					searchForm.addCommand(cancelCommand);
					searchForm.setCommandListener(this);
					display.setCurrent(searchForm);
				}
			}
		} else if (screen == portfolioList) {
			int index = portfolioList.getSelectedIndex();

			if (command == newCommand) {
				addStockList = new ItemList("Add Stock", List.IMPLICIT);
				addStockList.append("Enter Symbol", null);
				addStockList.append("Company Search", null);

				addStockList.addCommand(cancelCommand);
				addStockList.addCommand(selectCommand);
				addStockList.setCommandListener(this);
				display.setCurrent(addStockList);
			} else if (command == editCommand) {
				if (index >= 0) {
					Link stock = (Link) stocks.elementAt(index);

					if (stock != null) {
						editForm = createForm("Edit Stock");
						editForm.append(createTextField("Display: ", stock.name,
								64, 0));
						editForm.append("Symbol: " + stock.symbol);

						editForm.addCommand(cancelCommand);
						editForm.addCommand(saveCommand);
						editForm.setCommandListener(this);
						display.setCurrent(editForm);
					}
				}
			} else if (command == deleteCommand) {
				// Deletes the stock's record, then removes the same index from stocks, mainList
				// and portfolioList so the three stay aligned.
				if (index >= 0) {
					Link stock = (Link) stocks.elementAt(index);

					if (stock != null) {
						RecordStore recordStore = null;
						int recordId = stock.recordId;

						try {
							recordStore = RecordStore.openRecordStore(
									"PicoFinanceo", false);
							recordStore.deleteRecord(recordId);
						} catch (Exception e) {
						} finally {
							closeRecordStores(null, recordStore);
						}

						stocks.removeElement(stock);
						mainList.delete(index);
						portfolioList.delete(index);
					}

					// When the last stock is gone, the empty portfolio list is skipped and the
					// settings menu is shown.
					if (portfolioList.size() != 0)
						display.setCurrent(portfolioList);
					else
						display.setCurrent(settingsList);
				}
			} else if (command == backCommand) {
				portfolioList = null;
				display.setCurrent(settingsList);
			}
		} else if (screen == statsList) {
			// Each index reads back the row appended at that position in handleSettingsCommand,
			// from Chart at 0 to Stock Exchange at 47.
			if (command == saveCommand) {
				settings.showChart = statsList.isSelected(0);
				settings.showAsk = statsList.isSelected(1);
				settings.showAskSize = statsList.isSelected(2);
				settings.showBid = statsList.isSelected(3);
				settings.showBidSize = statsList.isSelected(4);
				settings.showChange = statsList.isSelected(5);
				settings.showChangePercent = statsList.isSelected(6);
				settings.showOpen = statsList.isSelected(7);
				settings.showPriceEarnings = statsList.isSelected(8);
				settings.showPriceSales = statsList.isSelected(9);
				settings.showPriceBook = statsList.isSelected(10);
				settings.showDaysHigh = statsList.isSelected(11);
				settings.showDaysLow = statsList.isSelected(12);
				settings.showDaysRange = statsList.isSelected(13);
				settings.showVolume = statsList.isSelected(14);
				settings.showYearRange = statsList.isSelected(15);
				settings.showAfterhoursChange = statsList.isSelected(16);
				settings.showShortRatio = statsList.isSelected(17);
				settings.showLastTradeWithTime = statsList.isSelected(18);
				settings.showLastTradePrice = statsList.isSelected(19);
				settings.showLastTradeDate = statsList.isSelected(20);
				settings.showLastTradeTime = statsList.isSelected(21);
				settings.showTickerTrend = statsList.isSelected(22);
				settings.showAverageDailyVolume = statsList.isSelected(23);
				settings.showPreviousClose = statsList.isSelected(24);
				settings.showChangeFromYearLow = statsList.isSelected(25);
				settings.showPercentChangeFromYearLow = statsList.isSelected(26);
				settings.showChangeFromYearHigh = statsList.isSelected(27);
				settings.showPercentChangeFromYearHigh = statsList.isSelected(28);
				settings.showEarningsPerShare = statsList.isSelected(29);
				settings.showDividendPayDate = statsList.isSelected(30);
				settings.showDividendPerShare = statsList.isSelected(31);
				settings.showDividendYield = statsList.isSelected(32);
				settings.showMarketCap = statsList.isSelected(33);
				settings.showTargetPrice = statsList.isSelected(34);
				settings.showEpsCurrentYear = statsList.isSelected(35);
				settings.showEpsNextYear = statsList.isSelected(36);
				settings.showEpsNextQuarter = statsList.isSelected(37);
				settings.showPegRatio = statsList.isSelected(38);
				settings.showBookValue = statsList.isSelected(39);
				settings.showEbitda = statsList.isSelected(40);
				settings.show50DayAverage = statsList.isSelected(41);
				settings.showChangeFrom50DayAverage = statsList.isSelected(42);
				settings.showPercentChangeFrom50DayAverage = statsList.isSelected(43);
				settings.show200DayAverage = statsList.isSelected(44);
				settings.showChangeFrom200DayAverage = statsList.isSelected(45);
				settings.showPercentChangeFrom200DayAverage = statsList.isSelected(46);
				settings.showStockExchange = statsList.isSelected(47);

				saveSettings();
			}

			statsList = null;
			display.setCurrent(settingsList);
		} else if (screen == imageMenu)
			handleImageMenuCommand(command);
		else if (screen == imageViewer)
			display.setCurrent(imageMenu);
		else if (screen == browserForm) {
			if (command == saveCommand) {
				FontChoiceGroup g = (FontChoiceGroup) browserForm.get(0);
				settings.fontSize = g.getSelectedIndex();

				g = (FontChoiceGroup) browserForm.get(1);
				// Nine flags, one per browsing option, in the order the options were appended.
				boolean flags[] = new boolean[9];
				g.getSelectedFlags(flags);

				settings.selectWithCommand = flags[0];
				settings.identifyAsFirefox = flags[1];
				settings.cookiesEnabled = flags[2];
				settings.topBottomCommands = flags[3];
				settings.saveFormData = flags[4];
				settings.animatedGifs = flags[5];
				settings.javaScriptEnabled = flags[6];
				settings.setFontEnabled = flags[7];
				settings.showArticleSnippet = flags[8];

				saveSettings();
			}

			display.setCurrent(settingsList);
		} else if (screen == settingsList) {
			handleSettingsCommand(command);
		} else if (screen == imageForm) {
			if (command == saveCommand) {
				FontChoiceGroup g = (FontChoiceGroup) imageForm.get(0);
				// Choice 0 is On. The type and quality groups exist only while images are on; then
				// imageMode packs the type into bits 2 and up and the quality into bits 0-1, so
				// Black & White (1) at Medium (1) gives (1<<2)+1 = 5. With images off, imageMode
				// keeps its old value.
				settings.loadImages = g.getSelectedIndex() == 0;

				if (imageForm.size() > 1) {
					g = (FontChoiceGroup) imageForm.get(1);
					int typeField = g.getSelectedIndex();

					g = (FontChoiceGroup) imageForm.get(2);
					int qualityField = g.getSelectedIndex();
					settings.imageMode = (byte) ((typeField << 2) + qualityField);
				}

				saveSettings();
			}

			imageForm = null;
			display.setCurrent(settingsList);
		} else if (screen == alertForm) {
			// Ok on the alert form returns according to the state recorded by showAlert. A
			// stock-added alert also marks the portfolio dirty, so leaving settings refreshes the
			// quotes.
			switch (pageState) {
			case STATE_NO_HEADLINES:
				display.setCurrent(mainList);
				break;

			case STATE_NO_MORE_HEADLINES:
				display.setCurrent(newsList);
				break;

			case STATE_NO_SEARCH_TERM:
			case STATE_NO_SEARCH_RESULTS:
				display.setCurrent(searchForm);
				break;

			case STATE_STOCK_ADDED:
				portfolioDirty = true;
				display.setCurrent(portfolioList);
				break;

			case STATE_STOCK_NOT_FOUND:
				// A symbol that was not found returns to the form that produced it, chosen by the
				// add-stock menu row that is still selected.
				switch (addStockList.getSelectedIndex()) {
				case 0:
					display.setCurrent(newStockForm);
					break;

				case 1:
					display.setCurrent(searchForm);
					break;
				}

				break;

			// Link and phone failures return to the page on top of the stack.
			case STATE_AD_CANCELLED:
			case STATE_CALL_FAILED: {
				Screen articleScreen = (Screen) articleStack.lastElement();
				display.setCurrent(articleScreen.form);
			}
				break;

			default:
				display.setCurrent(previousScreen);
				break;
			}
		} else if (articleStack != null && articleStack.size() > 0
				&& screen == ((Screen) articleStack.lastElement()).form) {
			Screen state = null;

			if (articleStack != null && articleStack.size() > 0)
				state = (Screen) articleStack.lastElement();

			if (command == backCommand) {
				// The running request is stopped before the stack changes.
				stopWorker();

				// A zoom page returns to the image menu, and a stats page returns to the
				// portfolio. Other pages pop to the one below. The bottom page is released but
				// stays on the stack, and it returns to the settings menu when the credits row is
				// selected there, otherwise to the news list.
				if (state != null && state.mode == MODE_ZOOM) {
					articleStack.removeElement(state);
					display.setCurrent(imageMenu);
				} else if (state.mode == MODE_STATS)
					display.setCurrent(mainList);
				else {
					if (articleStack.size() > 1) {
						articleStack.removeElement(state);
						state.release();
						Screen previousState = (Screen) articleStack
								.lastElement();
						display.setCurrent(previousState.form);
					} else if (articleStack.size() == 1) {
						if (articleStack.size() == 1) {
							Screen previousState = (Screen) articleStack
									.lastElement();
							previousState.release();
						}

						if (settingsList != null
								&& settingsList.getSelectedIndex() == 5)
							display.setCurrent(settingsList);
						else
							display.setCurrent(newsList);
					}
				}
			} else if (command == stopCommand) {
				// Stop ends the request and removes the loading ticker and the Stop command, the
				// same cleanup that showArticle does when its stream ends.
				stopWorker();
				state.form.removeCommand(stopCommand);
				state.form.setTicker(null);
			} else if (command == topCommand || command == bottomCommand) {
				// Top and Bottom move focus to the first or last item; if the display refuses, the
				// form is simply shown again.
				if (state != null) {
					Item anchorItem = null;

					if (command == topCommand)
						anchorItem = state.form.get(0);
					else
						anchorItem = state.form.get(state.form.size() - 1);

					try {
						display.setCurrentItem(anchorItem);
					} catch (Exception e) {
						display.setCurrent(state.form);
					}
				}
			}
		}
	}

	/**
	 * Requests quotes for every stock in stocks order: the display mode, the count, then each
	 * symbol. showPortfolio reads the reply in the same order, one entry per stock, and restores
	 * selectedIndex there (-1 means none).
	 */
	public final void refreshPortfolio(int selectedIndex) {
		selectedStock = selectedIndex;
		startWorker(MODE_QUOTES, true, settings.loadImages, settings.imageMode, null);

		sendInt(settings.displayMode);

		int total = stocks.size();
		sendInt(total);

		for (int i = 0; i < total; i++) {
			Link stock = (Link) stocks.elementAt(i);
			sendString(stock.symbol);
		}

		worker.start();
	}

	/**
	 * Reads an animated image as a frame count followed, for each frame, by a delay, a length and
	 * that many bytes. A frame with length 0 or bytes that cannot be decoded is kept as a null
	 * entry, so frames and delays keep the same indices. The animation is added to the page's list
	 * and started before its item is returned.
	 */
	private ImageItem readImageBlock(Screen s) {
		// animated image: frame count, then a delay and the image data per frame
		FrameAnimator animation = new FrameAnimator();
		animation.frameCount = worker.readInt();

		animation.frameDelays = new int[animation.frameCount];
		animation.frames = new Vector();

		for (int i = 0; i < animation.frameCount; i++) {
			animation.frameDelays[i] = worker.readInt();

			int imageLength = worker.readInt();
			byte block[] = null;

			if (imageLength > 0)
				block = readBytes(imageLength);

			Image image = null;

			try {
				image = Image.createImage(block, 0, imageLength);
			} catch (Exception e) {
				image = null;
			}

			animation.frames.addElement(image);
		}

		ImageItem imageItem = animation.createImageItem();
		s.animations.addElement(animation);
		animation.startAnimation();
		return (imageItem);
	}

	/**
	 * Builds the scrolling text as name:tickerText... for every stock, using the ticker text saved
	 * by showPortfolio. With no stocks, mainList's ticker is left as it was.
	 */
	private void updateTicker() {
		int total = stocks.size();
		StringBuffer ticker = new StringBuffer();

		for (int i = 0; i < total; i++) {
			Link stock = (Link) stocks.elementAt(i);
			ticker = ticker.append(stock.getDisplayName() + ":" + stock.tickerText + "...");
		}

		if (ticker.length() > 0)
			mainList.setTicker(new Ticker(ticker.toString()));
	}

	/**
	 * Builds a new main list from the quotes reply. For each stock, in stocks order, it reads an
	 * indicator byte (0 red, 1 blue, 2 green, other values no icon), the quote text shown before
	 * the name, and the ticker text kept on the Link. A read error ends the list early, so later
	 * stocks are left out while the rows still match the start of stocks. Refresh, News and Stats
	 * are added only when at least one row exists.
	 */
	private void showPortfolio() {
		mainList = new ItemList("Portfolio", List.IMPLICIT);
		mainList.addCommand(exitCommand);
		mainList.addCommand(settingsCommand);
		mainList.setCommandListener(this);

		int count = 0;
		int total = stocks.size();

		try {
			while (count < total) {
				Link stock = (Link) stocks.elementAt(count);
				byte indicator = worker.readByte();
				Image icon = null;

				if (indicator == 0)
					icon = redImage;
				else if (indicator == 1)
					icon = blueImage;
				else if (indicator == 2)
					icon = greenImage;

				String quote = worker.readString();

				mainList.append(quote + " " + stock.getDisplayName(), icon);

				String ticker = worker.readString();
				stock.tickerText = ticker;

				count++;
			}
		} catch (Exception e) {
		}

		if (mainList.size() > 0) {
			mainList.addCommand(refreshCommand);
			mainList.addCommand(newsCommand);
			mainList.addCommand(statsCommand);

			if (settings.tickerEnabled)
				updateTicker();
		}

		// The earlier selection is restored only if that row still exists in the rebuilt list.
		if (selectedStock != -1 && selectedStock < mainList.size())
			mainList.setSelectedIndex(selectedStock, true);

		display.setCurrent(mainList);
	}

	private void addFontLink(int scale, int size, Screen s) {
		int fontMode = scale == settings.fontSize ? Item.PLAIN : Item.HYPERLINK;
		StringItem linkItem = new StringItem(null, "A ", fontMode);
		linkItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size));

		Command cmd = new Command("Select link", Command.ITEM, 1);
		linkItem.addCommand(cmd);
		linkItem.setDefaultCommand(cmd);
		linkItem.setItemCommandListener(this);

		if (scale == 0 && s.form.size() > 0)
			linkItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);

		s.form.append(linkItem);
		s.menuItems.addElement(new MenuItem(cmd, linkItem, MENU_FONT, "sf://" + scale,
				null));
	}

	/**
	 * Adds the three font links and the (Set font) label once per page when the option is enabled,
	 * and returns true once they are added. Callers pass the returned flag back in, so later calls
	 * on the same page do nothing. The label must follow the links directly, because the font
	 * handler recognizes the links by finding it within three items.
	 */
	private boolean addFontOption(Screen s, boolean added) {
		if (settings.setFontEnabled && !added) {
			added = true;
			addFontLink(0, Font.SIZE_SMALL, s);
			addFontLink(1, Font.SIZE_MEDIUM, s);
			addFontLink(2, Font.SIZE_LARGE, s);

			StringItem msg = new StringItem(null, "(Set font)");
			msg.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);

			s.form.append(msg);
		}

		return (added);
	}

	/**
	 * Renders a page reply. It pushes a new Screen onto articleStack and shows it with Back, Stop
	 * and a loading ticker, then reads message bytes in a loop that only a thrown Throwable ends,
	 * normally at the end of the stream. Each message becomes items and menu entries on the page.
	 * Forms open in the local sections stack and move to the Screen when they are closed.
	 */
	private void showArticle(byte mode) {
		String title = null;

		// Zoom pages are titled "Zoom Image". Page and post requests show the url, or nothing for
		// event urls. Several other modes get fixed labels, with "Article" as the fallback.
		if (fromImage)
			title = "Zoom Image";
		else if (mode == MODE_PAGE || mode == MODE_POST) {
			if (currentUrl != null && currentUrl.startsWith("event://"))
				title = "";
			else
				title = currentUrl;
		} else if (mode == MODE_QUOTES)
			title = "Fetching quotes...";
		else if (mode == MODE_OCR)
			title = "OCR Results";
		else if (mode == MODE_TWEET)
			title = "Tweet Results";

		if (title == null)
			title = "Article";

		// The Screen is pushed before any reading, so Back and item commands can find it while the
		// page is still loading.
		Screen state = new Screen(title, currentUrl, mode, loadImages,
				imageMode);
		articleStack.addElement(state);

		state.form.setCommandListener(this);
		state.form.addCommand(backCommand);
		state.form.addCommand(stopCommand);

		if (settings.topBottomCommands && !fromImage) {
			state.form.addCommand(topCommand);
			state.form.addCommand(bottomCommand);
		}

		state.form.setTicker(new Ticker("Loading..."));
		display.setCurrent(state.form);
		Vector sections = new Vector();

		try {
			// pendingLineFeeds means the next item must start a new line. didAddParagraphBreaks
			// means the last text ended with a newline; it turns into a pending line feed at the
			// top of the next pass, so the break comes before the next item rather than the
			// current one.
			boolean pendingLineFeeds = false;
			boolean didAddParagraphBreaks = false;
			String titlePrefix = null;
			boolean fontOptionAdded = false;

			for (;;) {
				if (didAddParagraphBreaks) {
					didAddParagraphBreaks = false;
					pendingLineFeeds = true;
				}

				// An IllegalArgumentException while building one item is swallowed here, so that
				// item is skipped and reading continues with the next message.
				try {
					byte type = worker.readByte();
					Item item = null;
					Command linkCommand = null;
					boolean postLineBreak = false;

					switch (type) {
					case MSG_TEXT: {
						int styleCode = worker.readByte();
						int sizeChange = worker.readByte();
						String fullText = worker.readString();

						// Leading newlines and spaces are stripped, and each leading newline marks
						// a line break before this text; trailing ones are stripped next, and a
						// trailing newline marks a break after it. Example: "\nHi \n" sets
						// pendingLineFeeds, becomes "Hi \n", sets didAddParagraphBreaks and ends
						// as "Hi". Text made only of whitespace becomes null and adds nothing.
						while (fullText != null && fullText.length() != 0) {
							if (fullText.charAt(0) == '\n') {
								pendingLineFeeds = true;

								if (fullText.length() == 1) {
									fullText = null;
									break;
								}

								fullText = fullText.substring(1);
							} else if (fullText.charAt(0) == ' ') {
								if (fullText.length() == 1) {
									fullText = null;
									break;
								}

								fullText = fullText.substring(1);
							} else
								break;
						}

						while (fullText != null && fullText.length() != 0) {
							int endpoint = fullText.length();

							if (fullText.charAt(endpoint - 1) == '\n') {
								didAddParagraphBreaks = true;

								if (fullText.length() == 1) {
									fullText = null;
									break;
								}

								fullText = fullText.substring(0, endpoint - 1);
							} else if (fullText.charAt(endpoint - 1) == ' ') {
								if (fullText.length() == 1) {
									fullText = null;
									break;
								}

								fullText = fullText.substring(0, endpoint - 1);
							} else
								break;
						}

						if (fullText != null && fullText.length() != 0) {
							// The spacer is added before the new text is appended, so it lands
							// between this text and the previous one.
							addSpacerBefore(state, pendingLineFeeds);

							StringItem stringItem = new StringItem(null, fullText);

							state.menuItems.addElement(new MenuItem(null, stringItem,
									MENU_TEXT, null, null));
							setTextFont(stringItem, styleCode, sizeChange);
							item = stringItem;
						}

						break;
					}

					case MSG_IMAGE: {
						// An image message holds the animated flag and the line-break flag. A
						// still image then has a length and bytes, and both kinds then have the
						// image source and the link strings. An animated image's frames follow
						// those strings and are read by readImageBlock.
						boolean animated = worker.readBoolean();
						postLineBreak = worker.readBoolean();
						byte block[];
						String imageSource;
						String linkSource;

						if (!animated) {
							block = readBytes(worker.readInt());
							imageSource = worker.readString();
							linkSource = worker.readString();
						} else {
							block = null;
							imageSource = worker.readString();
							linkSource = worker.readString();
						}

						if (animated)
							item = readImageBlock(state);
						else {
							try {
								item = new ImageItem(null, Image.createImage(
										block, 0, block.length),
										ImageItem.LAYOUT_DEFAULT, null);
							} catch (Exception e) {
								item = null;
							}
						}

						if (item != null) {
							// A line-breaking image becomes an external Open link on its source
							// and gets no image or link menu. The break only leaves the switch, so
							// the shared code below still appends the image and a spacer.
							if (postLineBreak) {
								item.setLayout(item.getLayout()
										| Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
								linkCommand = new Command("Open", Command.ITEM, 1);
								state.menuItems.addElement(new MenuItem(linkCommand,
										item, MENU_EXTERNAL, imageSource, imageSource));
								break;
							}

							// bit 1: zoom, bit 2: full size
							int options = 0;

							// Still images on ordinary pages get both functions (value 3). Images
							// on a zoom page and animated images get no image menu. commandAction
							// treats bit value 2 as Fullsize and 1 as Zoom.
							if (!fromImage && !animated)
								options = 3;

							if (options != 0) {
								linkCommand = new Command("Image", Command.ITEM, 2);
								item.addCommand(linkCommand);
								MenuItem menuItem = new MenuItem(linkCommand,
										item, MENU_IMAGE, imageSource, imageSource);
								menuItem.options = (byte) options;
								state.menuItems.addElement(menuItem);
							}

							if (linkSource != null && linkSource.length() != 0) {
								linkCommand = new Command("Select link",
										Command.ITEM, 3);
								item.addCommand(linkCommand);
								state.menuItems.addElement(new MenuItem(linkCommand,
										item, MENU_LINK, imageSource, linkSource));
							}
						}

						break;
					}

					case MSG_LINK: {
						// A link message holds the line-break flag, the text, the destination, and
						// then the style and size codes. Unlike text, only leading newlines are
						// stripped here, not spaces, while the trailing trim is the same. If
						// nothing is left, the destination itself is shown; when that is empty
						// too, the link is dropped.
						postLineBreak = worker.readBoolean();
						String fullText = worker.readString();
						String destLink = worker.readString();
						int styleCode = worker.readByte();
						int sizeChange = worker.readByte();

						while (fullText != null && fullText.length() != 0) {
							if (fullText.charAt(0) != '\n')
								break;

							pendingLineFeeds = true;

							if (fullText.length() == 1) {
								fullText = null;
								break;
							}

							fullText = fullText.substring(1);
						}

						while (fullText != null && fullText.length() != 0) {
							int endpoint = fullText.length();

							if (fullText.charAt(endpoint - 1) == '\n') {
								didAddParagraphBreaks = true;

								if (fullText.length() == 1) {
									fullText = null;
									break;
								}

								fullText = fullText.substring(0, endpoint - 1);
							} else if (fullText.charAt(endpoint - 1) == ' ') {
								if (fullText.length() == 1) {
									fullText = null;
									break;
								}

								fullText = fullText.substring(0, endpoint - 1);
							} else
								break;
						}

						if (fullText == null || fullText.length() == 0) {
							fullText = destLink;

							if (destLink == null || fullText.length() == 0)
								break;
						}

						addSpacerBefore(state, pendingLineFeeds);
						boolean mailLink = false;

						// A mailto destination of at least 9 characters, whose part after the
						// 7-character prefix is not blank, is shown as plain text without a
						// command, so it cannot be followed.
						if (!postLineBreak && destLink.startsWith("mailto:")) {
							String address = destLink;
							address = address != null
									&& address.length() != 0
									&& address.length() >= 9 ? address
									.substring(7).trim() : null;

							if (address != null && address.length() != 0)
								mailLink = true;
						}

						int stringMode = mailLink ? Item.PLAIN
								: Item.HYPERLINK;
						StringItem stringItem = new StringItem(null, fullText,
								stringMode);

						if (postLineBreak)
							stringItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);

						setTextFont(stringItem, styleCode, sizeChange);

						if (!mailLink) {
							linkCommand = new Command("Select link",
									Command.ITEM, 1);
							// Line-breaking links open outside the application through
							// platformRequest; other links load through the worker as pages.
							state.menuItems.addElement(new MenuItem(linkCommand, stringItem,
									postLineBreak ? MENU_EXTERNAL : MENU_LINK,
									destLink, destLink));
						}

						item = stringItem;
						break;
					}

					case MSG_TITLE: {
						// The title is kept so that later MSG_TITLE_SUFFIX messages append to the
						// base title rather than to an already suffixed one.
						String newTitle = worker.readString();
						state.form.setTitle(newTitle);
						titlePrefix = newTitle;
						break;
					}

					case MSG_CLIENT_ID: {
						String clientId = worker.readString();

						// A non-empty client id from the server replaces the stored one and is
						// saved right away.
						if (clientId != null && clientId.length() != 0) {
							settings.clientId = clientId;
							saveSettings();
						}

						break;
					}

					case MSG_OPEN_URL: {
						String source = worker.readString();

						try {
							// A failed platform request shows an info alert. Its state has no case
							// in the alert handler, so Ok returns to the screen shown before the
							// alert.
							this.platformRequest(source);
						} catch (Exception e) {
							showAlert(STATE_URL_FAILED, ALERT_INFO,
									"Cannot display this URL");
						}

						break;
					}

					case MSG_FORM_START: {
						// A form start opens a section with its action and method flag. The
						// section stays on the local stack until MSG_FORM_END, and the fields that
						// follow go into it. A pending line feed puts the form on a new line.
						Section sectionObj = new Section();
						sectionObj.action = worker.readString();
						sectionObj.post = worker.readBoolean();

						sections.addElement(sectionObj);
						pendingLineFeeds = true;
						break;
					}

					case MSG_FORM_FIELD: {
						// A field message starts with a type byte. For a submit, a flag then says
						// whether an image button follows with its bytes and label. Other fields
						// carry a name (except radio and checkbox), a hidden value or a size,
						// per-entry data for radio and checkbox, an initial text, and then either
						// a value and url for submits or a visibility flag for text fields.
						byte fieldType = worker.readByte();
						String fieldName = null;
						ItemSpec spec = null;

						if (fieldType == ITEM_SUBMIT) {
							if (worker.readBoolean()) {
								byte block[] = readBytes(worker.readInt());
								String label = worker.readString();
								spec = new ItemSpec(fieldType, block, label);
							}
						}

						int fieldSize = 0;
						String fieldValue = null;
						String initialText = null;
						boolean visible = true;

						if (spec == null) {
							if (fieldType != ITEM_RADIO
									&& fieldType != ITEM_CHECKBOX)
								fieldName = worker.readString();

							if (fieldType == ITEM_HIDDEN)
								fieldValue = worker.readString();
							else
								fieldSize = worker.readInt();

							if (fieldType == ITEM_HIDDEN)
								spec = new ItemSpec(fieldType, fieldName,
										fieldValue);
							else if (fieldType != ITEM_RADIO
									&& fieldType != ITEM_CHECKBOX)
								spec = new ItemSpec(fieldType, fieldName,
										fieldSize);
							else {
								int listType;

								if (fieldType == ITEM_RADIO)
									listType = Choice.EXCLUSIVE;
								else
									listType = Choice.MULTIPLE;

								FontChoiceGroup group = new FontChoiceGroup(
										null, listType);
								String fieldNames[] = null;
								String fieldValues[] = null;

								// Each radio or checkbox entry carries a name, a value, a label
								// and a selected flag. The name and value arrays run parallel to
								// the group entries and are read back by appendSelectedFlags.
								if (fieldSize > 0) {
									fieldNames = new String[fieldSize];
									fieldValues = new String[fieldSize];
								}

								// The font links are added before the group is appended, unless
								// they are already on the page.
								fontOptionAdded = addFontOption(state, fontOptionAdded);

								for (int i = 0; i < fieldSize; i++) {
									fieldNames[i] = worker.readString();
									fieldValues[i] = worker.readString();

									int index = group.append(worker.readString(),
											null);

									if (worker.readBoolean())
										group.setSelectedIndex(index, true);

									if ((settings.deviceFlags & 1) == 0)
										group.setFont(index, baseFont);
								}

								spec = new ItemSpec(fieldType,
										group, fieldNames, fieldValues);
							}

							initialText = worker.readString();

							// Empty initial text is turned into null before it reaches
							// createTextField.
							if (initialText == null || initialText.length() == 0)
								initialText = null;

							if (fieldType == ITEM_SUBMIT) {
								spec.value = worker.readString();
								spec.url = worker.readString();
							} else if (fieldType == ITEM_TEXT)
								visible = worker.readBoolean();
						}

						// A field outside any form gets a section of its own, which is moved to
						// the Screen right after this field so the field can still be submitted.
						boolean completeForm = false;

						if (sections.size() == 0) {
							completeForm = true;
							sections.addElement(new Section());
						}

						Section newSection = (Section) sections.lastElement();
						newSection.items.addElement(spec);

						switch (spec.type) {
						// Text and password fields are appended here directly, skipping invisible
						// ones. item stays null, so the shared append below does not add them a
						// second time.
						case ITEM_TEXT:
						case ITEM_PASSWORD:
							spec.item = createTextField(null, initialText,
									spec.size,
									spec.type == ITEM_PASSWORD ? TextField.PASSWORD
											: TextField.ANY);

							if (visible)
								state.form.append(spec.item);

							state.menuItems.addElement(new MenuItem(
									null,
									spec.item,
									spec.type == ITEM_TEXT ? MENU_TEXT_FIELD
											: MENU_PASSWORD, spec));
							break;

						// A submit becomes a button label or, for an image button, an image item.
						// Its command is stored in the spec so findSectionHandler can match the
						// press. The menu entry carries the section id as text in its url slot, so
						// commandAction can find the section.
						case ITEM_SUBMIT: {
							if (spec.imageData == null) {
								StringItem stringItem = new StringItem(null,
										spec.name, Item.BUTTON);
								stringItem.setFont(baseFont);
								item = stringItem;
							} else {
								try {
									item = new ImageItem(null, Image
											.createImage(spec.imageData, 0,
													spec.imageData.length),
											ImageItem.LAYOUT_DEFAULT, "Submit");
								} catch (Exception e) {
									item = null;
								}
							}

							linkCommand = new Command("Submit", Command.ITEM, 1);
							spec.command = linkCommand;

							state.menuItems.addElement(new MenuItem(linkCommand,
									item, MENU_SUBMIT, null,
									"" + newSection.id));
						}
							break;

						// Radio and checkbox groups are appended by the shared code below; hidden
						// fields produce no item at all.
						case ITEM_RADIO:
						case ITEM_CHECKBOX:
							item = spec.item;
							break;
						}

						if (completeForm) {
							Section currentForm = (Section) sections
									.lastElement();
							sections.removeElement(currentForm);
							state.sections.addElement(currentForm);
						}

						break;
					}

					case MSG_FORM_END: {
						// A form end closes the innermost open section; an end with no open
						// section is ignored.
						if (sections.size() > 0) {
							Section lastForm = (Section) sections.lastElement();
							sections.removeElement(lastForm);
							state.sections.addElement(lastForm);
						}

						break;
					}

					case MSG_PHONE: {
						// A phone link shows its text as a hyperlink and is dialled through
						// platformRequest when chosen.
						String phoneString = worker.readString();
						String link = worker.readString();

						StringItem phoneItem = new StringItem(null,
								phoneString, Item.HYPERLINK);
						phoneItem.setFont(baseFont);
						linkCommand = new Command("Phone", Command.ITEM, 1);
						state.menuItems.addElement(new MenuItem(linkCommand, phoneItem,
								MENU_PHONE, link, link));
						item = phoneItem;
						break;
					}

					case MSG_MEDIA: {
						// The media title is applied to the page, and a player form is shown in
						// its place. If playback cannot start, the player is shut down at once.
						mediaTitle = worker.readString();
						state.form.setTitle(mediaTitle);

						mediaForm = new MediaPlayerForm(display, mediaTitle,
								state.form, true, library, null);
						mediaForm.setCommandListener(mediaForm);
						display.setCurrent(mediaForm);

						if (!mediaForm.startPlayback())
							mediaForm.shutdown(false);

						break;
					}

					case MSG_IGNORED_STRING:
						worker.readString();
						break;

					case MSG_SELECT: {
						// A select list carries an option count, a multiple flag, and a link name
						// that becomes the parameter name of every option; then comes a label, a
						// value and a selected flag per option. It is stored as an ITEM_SELECT
						// spec in the open section, or in a section of its own when none is open.
						// A count of zero or less reads nothing more.
						int optionCount = worker.readInt();

						if (optionCount > 0) {
							boolean listbox = worker.readBoolean();
							String linkHref = worker.readString();
							FontChoiceGroup group = new FontChoiceGroup(null,
									listbox ? Choice.MULTIPLE : Choice.EXCLUSIVE);
							String fieldNames[] = new String[optionCount];
							String fieldValues[] = new String[optionCount];
							fontOptionAdded = addFontOption(state, fontOptionAdded);

							for (int i = 0; i < optionCount; i++) {
								fieldNames[i] = linkHref;

								int index = group.append(worker.readString(), null);
								fieldValues[i] = worker.readString();

								if (worker.readBoolean())
									group.setSelectedIndex(index, true);

								if ((settings.deviceFlags & 1) == 0)
									group.setFont(index, baseFont);
							}

							ItemSpec spec = new ItemSpec(ITEM_SELECT,
									group, fieldNames, fieldValues);
							boolean additionalSection = false;

							if (sections.size() == 0) {
								additionalSection = true;
								sections.addElement(new Section());
							}

							Section newSection = (Section) sections
									.lastElement();
							newSection.items.addElement(spec);
							item = group;

							if (additionalSection) {
								Section currentForm = (Section) sections
										.lastElement();
								sections.removeElement(currentForm);
								state.sections.addElement(currentForm);
							}
						}

						break;
					}

					case MSG_IGNORED_STRING_ALT:
						worker.readString();
						break;

					case MSG_ALERT: {
						int alertStyle = worker.readInt();
						String alertText = worker.readString();

						// If an alert is already showing, the new text is appended to it on a new
						// line. Otherwise, an alert that stays until dismissed is shown and
						// returns to the page. In both branches a nonzero style is followed by a
						// title string, which is read even when unused to keep the stream aligned.
						if (display.getCurrent() instanceof Alert) {
							Alert current = (Alert) display.getCurrent();
							StringBuffer buffer = new StringBuffer();

							if (alertStyle != 0)
								worker.readString();

							buffer.append("\n" + alertText);

							current.setString(current.getString()
									+ buffer.toString());
						} else {
							Alert alert;

							switch (alertStyle) {
							case 0:
								alert = new Alert("Alert", alertText, null,
										AlertType.INFO);
								break;

							default:
								alert = new Alert(worker.readString(), alertText,
										null, AlertType.INFO);
								break;
							}

							alert.setTimeout(Alert.FOREVER);
							display.setCurrent(alert, state.form);
							// Waits until the display actually shows the alert, so a following
							// alert message sees it as the current screen and appends to it.
							while (display.getCurrent() != alert) {
								Thread.yield();
								try {
									Thread.sleep(1);
								} catch (Exception e) {
								}
							}
						}

						break;
					}

					case MSG_TITLE_SUFFIX: {
						String suffix = worker.readString();

						// A suffix that arrives before any title is ignored.
						if (titlePrefix != null)
							state.form.setTitle(titlePrefix + suffix);

						break;
					}

					case MSG_GAUGE: {
						String label = worker.readString();
						int maxValue = worker.readInt();
						int initialValue = worker.readInt();

						// Adds a non-interactive gauge with the given label, range and initial
						// value.
						item = new Gauge(label, false, maxValue, initialValue);
						break;
					}

					default:
						break;
					}

					// An item with a command gets it as its default command, so selecting the item
					// calls commandAction(Command, Item).
					if (item != null && linkCommand != null) {
						item.setDefaultCommand(linkCommand);
						item.setItemCommandListener(this);
					}

					if (item != null) {
						// A pending line break moves this item to a new line, and this replaces
						// any layout set above.
						if (pendingLineFeeds) {
							pendingLineFeeds = false;
							item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
						}

						// Text and link items that do not break the line get the font option
						// placed before them the first time.
						if (item instanceof StringItem) {
							if (postLineBreak)
								state.form.append(item);
							else {
								fontOptionAdded = addFontOption(state, fontOptionAdded);
								state.form.append(item);
							}
						} else
							state.form.append(item);
					}

					// A line-breaking item is followed by a small spacer that ends the line.
					if (postLineBreak) {
						Spacer spacer = new Spacer(1, 8);
						spacer.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
						state.form.append(spacer);
					}
				} catch (IllegalArgumentException e) {
				}
			}
		} catch (Throwable e) {
			// The loop ends only here. On out of memory, garbage collection is requested before
			// cleanup. Sections still open are moved to the Screen so their fields can still be
			// submitted.
			if (e instanceof OutOfMemoryError)
				System.gc();

			while (sections.size() > 0) {
				Section newSection = (Section) sections.lastElement();
				sections.removeElement(newSection);
				state.sections.addElement(newSection);
			}

			state.form.removeCommand(stopCommand);
			state.form.setTicker(null);
			fromImage = false;
		}
	}

	/**
	 * Called with a request mode; it reads that mode's reply from the worker. Each reader must
	 * consume the fields in the order the reply holds them. Page-like modes are rendered by
	 * showArticle, and the other modes update the portfolio screens, the lists or the settings.
	 */
	public final void accept(byte messageId) {
		switch (messageId) {
		case MODE_PAGE:
		case MODE_POST:
		case MODE_ARTICLE:
		case MODE_STATS:
		case MODE_SNIPPET:
		case MODE_ZOOM:
			showArticle(messageId);
			return;

		case MODE_FULLSIZE: {
			boolean ok;

			try {
				// A fullsize reply is a success flag followed by length-prefixed image bytes. The
				// canvas returns to the page it came from and shows the image entry's extra as its
				// label. Any failure, including a canvas that cannot load the bytes, shows an
				// error alert.
				if (ok = worker.readBoolean()) {
					Screen screen = (Screen) articleStack.lastElement();
					byte block[] = readBytes(worker.readInt());

					imageViewer = new ImageCanvas(screen.form, block,
							(String) currentLink.extra);

					if (ok = imageViewer.isLoaded()) {
						imageViewer.addCommand(backCommand);
						imageViewer.setCommandListener(this);
						display.setCurrent(imageViewer);
					}
				}
			} catch (Throwable e) {
				ok = false;
			}

			if (!ok)
				showAlert(STATE_FULLSIZE_FAILED, ALERT_ERROR,
						"Failed to display image in fullsize mode");

			return;
		}

		case MODE_NEWS: {
			// The news list is titled after the stock selected in the main list, which is the
			// stock whose feed was requested.
			Link stock = (Link) stocks.elementAt(mainList.getSelectedIndex());
			String title = stock.name.trim() + " News";
			boolean created = false;
			boolean readAny = false;

			if (newsList == null) {
				created = true;
				newsList = new ItemList(title, List.IMPLICIT);
				newsLinks = new Vector();

				if (messageId == MODE_NEWS_TITLES)
					newsTitles = new Vector();
			} else {
				newsList.setTicker(null);
				newsList.setTitle(title);

				// When an existing list is extended, a trailing "Load More..." row is removed
				// before new headlines are added.
				int total = newsList.size();

				if (total > 0
						&& "Load More...".equals(newsList.getString(total - 1)))
					newsList.delete(total - 1);
			}

			// reads headlines until the stream ends
			try {
				for (;;) {
					String headlineTitle;

					if (messageId == MODE_NEWS_TITLES)
						headlineTitle = worker.readString();
					else
						headlineTitle = null;

					// Each record is a headline, a link, an image flag and, if the flag is set,
					// length-prefixed image bytes. Records with an empty headline or link are
					// skipped, and an image that fails to decode gives a row without an icon.
					String headline = worker.readString();
					String link = worker.readString();
					boolean hasImage = worker.readBoolean();
					Image image = null;

					if (hasImage) {
						try {
							int length = worker.readInt();
							image = Image.createImage(readBytes(length), 0, length);
						} catch (Exception e) {
							image = null;
						}
					}

					if (headline != null && headline.length() != 0
							&& link != null && link.length() != 0) {
						Image icon;

						if (image != null && settings.loadImages)
							icon = image;
						else
							icon = null;

						int index = newsList.append(headline, icon);

						// A row without an icon is bold and a row with one uses the base font;
						// this is skipped when bit 0 of deviceFlags is set.
						if ((settings.deviceFlags & 1) == 0) {
							if (icon == null)
								newsList.setFont(index, boldFont);
							else
								newsList.setFont(index, baseFont);
						}

						if (messageId == MODE_NEWS_TITLES)
							newsTitles.addElement(headlineTitle);

						newsLinks.addElement(link);

						// Only the first record can select its row, so a new list opens on its
						// first headline. readAny is set after the first record even if that
						// record was skipped.
						if (!readAny)
							newsList.setSelectedIndex(index, true);
					}

					readAny = true;
				}
			} catch (Exception e) {
				// A read error ends the loop. A new non-empty list is shown with Back and Open. An
				// existing list that received records is shown again, and an existing list that
				// received none gets a no-more-headlines alert. An empty list gets a no-headlines
				// alert that returns to the portfolio.
				if (newsList.size() > 0) {
					if (created) {
						newsList.addCommand(backCommand);
						newsList.addCommand(openCommand);
						newsList.setCommandListener(this);
						display.setCurrent(newsList);
						break;
					}

					if (readAny) {
						display.setCurrent(newsList);
						break;
					}

					showAlert(STATE_NO_MORE_HEADLINES, ALERT_INFO,
							"No more headlines were found");
					break;
				}

				showAlert(STATE_NO_HEADLINES, ALERT_INFO,
						"No headlines were found");
				return;
			}
		}

		case MODE_STARTUP: {
			byte[] data = null;

			try {
				// A startup reply holds optional length-prefixed launch screen data. When the data
				// is present, it is stored, hasLaunchScreen is set and the settings are saved, so
				// later starts show it without asking the server. The launch screen is shown
				// either way.
				int length = worker.readInt();

				if (length > 0)
					data = readBytes(length);
			} catch (Exception e) {
			}

			if (data != null && data.length > 0) {
				RecordStore recordStore = null;

				try {
					recordStore = RecordStore.openRecordStore("PicoFinancel",
							true);
					recordStore.addRecord(data, 0, data.length);

					settings.hasLaunchScreen = true;
					saveSettings();
				} catch (Exception e) {
				} finally {
					closeRecordStores(null, recordStore);
				}
			}

			showLaunchScreen();
			return;
		}

		case MODE_QUOTES:
			// A quotes reply rebuilds the main list.
			showPortfolio();
			break;

		case MODE_CHECK_SYMBOL: {
			boolean ok = false;

			try {
				// A symbol check reply is one flag saying whether the symbol exists; a failed read
				// counts as not found.
				ok = worker.readBoolean();
			} catch (Exception e) {
			}

			if (ok) {
				String symbol = null;

				// The symbol comes either from the entered text or from the first word of the
				// selected search result, depending on the add-stock path. It is uppercased and
				// saved with itself as the name, so "abc" is stored as "ABC".
				switch (addStockList.getSelectedIndex()) {
				case 0:
					symbol = newSymbol;
					break;

				case 1:
					symbol = searchResultsList
							.getString(searchResultsList.getSelectedIndex());
					if (symbol != null && symbol.length() != 0) {
						int space;

						if ((space = symbol.indexOf(' ')) != -1)
							symbol = symbol.substring(0, space);
					}

					break;
				}

				if (symbol != null && symbol.length() != 0) {
					symbol = symbol.toUpperCase();
					saveStock(new Link(symbol, symbol, -1));

					showAlert(STATE_STOCK_ADDED, ALERT_INFO,
							"Success! This stock is now part of your portfolio");
				}
			} else
				showAlert(STATE_STOCK_NOT_FOUND, ALERT_ERROR,
						"Failed to find the information for this stock symbol");

			break;
		}

		case MODE_COMPANY_SEARCH:
			showSearchResults();
			return;

		default:
			break;
		}
	}

	/**
	 * Returns the spec in the section whose command is the same object as the pressed one, or
	 * null. Only submit specs carry a command, so a match is the pressed button.
	 */
	private static ItemSpec findSectionHandler(Command command,
			Section lastForm) {

		if (lastForm != null) {
			Vector content = lastForm.items;

			if (content != null) {
				int total = content.size();

				if (total > 0)
					for (int i = 0; i < total; i++) {
						ItemSpec spec = (ItemSpec) content.elementAt(i);

						if (command == spec.command)
							return (spec);
					}
			}
		}

		return (null);
	}

	/**
	 * Inserts a word gap one space wide when the new text would otherwise touch the previous text.
	 * That is the case when the last item is text ending in a non-space character, no line break
	 * is pending, and that item does not end its line. Example: "Price" followed by "up" gets a
	 * spacer of charWidth by 4 pixels between them.
	 */
	private static void addSpacerBefore(Screen s, boolean pendingLineFeeds) {
		int itemCount = s.form.size();

		if (itemCount > 0) {
			Item oldItem = s.form.get(itemCount - 1);

			if (oldItem instanceof StringItem) {
				StringItem stringItem = (StringItem) oldItem;
				String text = stringItem.getText();

				if (text != null && text.length() != 0) {
					char last = text.charAt(text.length() - 1);

					if (last != ' ' && !pendingLineFeeds) {
						if ((oldItem.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0)
							s.form.append(new Spacer(charWidth, 4));
					}
				}
			}
		}
	}

	// sizeChange: 1 one step smaller, 2 one step larger
	private static void setTextFont(StringItem stringItem, int styleCode,
			int sizeChange) {
		// Starts from the base font in the style given by styleCode (0 plain, 1 bold, 2 italic, 3
		// bold italic, other codes plain). It then moves the size one step, clamped at small and
		// large: with a medium base, sizeChange 2 gives large, while a large base stays large.
		Font oldFont = baseFont;

		if (styleCode == 1)
			oldFont = boldFont;
		else if (styleCode == 2)
			oldFont = italicFont;
		else if (styleCode == 3)
			oldFont = boldItalicFont;
		else if (styleCode == 0)
			oldFont = baseFont;

		int size = oldFont.getSize();

		if (sizeChange == 1) {
			if (size == Font.SIZE_MEDIUM)
				size = Font.SIZE_SMALL;
			else if (size == Font.SIZE_LARGE)
				size = Font.SIZE_MEDIUM;
		} else if (sizeChange == 2) {
			if (size == Font.SIZE_MEDIUM)
				size = Font.SIZE_LARGE;
			else if (size == Font.SIZE_SMALL)
				size = Font.SIZE_MEDIUM;
		}

		Font newFont = Font.getFont(oldFont.getFace(), oldFont.getStyle(), size);
		stringItem.setFont(newFont);
	}

	/**
	 * True when the position start, below stop, holds the "(Set font)" label; used to recognize
	 * the three "A " links that come before it.
	 */
	private static boolean hasFontLink(Screen s, int start, int stop) {
		boolean found = false;
		Item check;

		if (start < stop && ((check = s.form.get(start)) instanceof StringItem)) {
			String label = ((StringItem) check).getText();

			if ("(Set font)".equals(label))
				found = true;
		}

		return (found);
	}

	/**
	 * Reacts only to the Images on/off group, which is the first item of the image form, by
	 * showing or hiding the type and quality groups.
	 */
	public void itemStateChanged(Item item) {
		if (imageForm != null && imageForm.size() > 0
				&& imageForm.get(0) == item)
			updateImageSettings();
	}

	/**
	 * Handles a command from an item on the visible page by finding the page menu entry whose
	 * command is the same object, and acts on the first match only. Every type except the font
	 * links first stops the running request. Requests started from here reuse the image options
	 * stored with the page.
	 */
	public void commandAction(Command command, Item item) {
		Screen state;
		boolean handled = false;

		if ((state = (Screen) articleStack.lastElement()).menuItems == null)
			return;

		for (int i = 0; i < state.menuItems.size() && !handled; i++) {
			MenuItem menuItem = (MenuItem) state.menuItems.elementAt(i);

			if (command != menuItem.command)
				continue;

			handled = true;
			if (menuItem.type != MENU_FONT)
				stopWorker();

			boolean auto = state.loadImages;
			byte mode = state.imageMode;

			if (menuItem.type == MENU_IMAGE) {
				currentLink = menuItem;
				byte options;

				// The image menu lists Fullsize when bit value 2 is set and Zoom when bit value 1
				// is set; the index of a missing entry is -1.
				if ((options = currentLink.options) != 0) {
					imageMenu = new ItemList("Image Functions",
							List.IMPLICIT);

					if ((options & 2) != 0)
						fullsizeIndex = imageMenu.append("Fullsize", null);
					else
						fullsizeIndex = -1;

					if ((options & 1) != 0)
						zoomIndex = imageMenu.append("Zoom", null);
					else
						zoomIndex = -1;

					imageMenu.addCommand(selectCommand);
					imageMenu.addCommand(backCommand);
					imageMenu.setCommandListener(this);
					display.setCurrent(imageMenu);
				}
			} else if (menuItem.type == MENU_LINK) {
				// An hl: link opens as an article, with an empty search term and the rest of the
				// url; other links load as pages.
				if (menuItem.url.startsWith("hl:")) {
					startWorker(MODE_ARTICLE, true, auto, mode, null);
					sendString("");
					this.loadUrl(menuItem.url.substring(3));

					worker.start();
				} else {
					startWorker(MODE_PAGE, true, auto, mode, null);

					this.loadUrl(menuItem.url);

					worker.start();
				}
			} else if (menuItem.type == MENU_EXTERNAL) {
				try {
					this.platformRequest(menuItem.url);
				} catch (Exception e) {
					showAlert(STATE_AD_CANCELLED, ALERT_INFO,
							"Opening this advertisement was cancelled");
				}
			} else if (menuItem.type == MENU_PHONE) {
				try {
					this.platformRequest(menuItem.url);
				} catch (Exception e) {
					showAlert(STATE_CALL_FAILED, ALERT_ERROR,
							"Unable to place this phone call");
				}
			} else if (menuItem.type == MENU_SUBMIT) {
				Section lastForm = null;

				// The submit entry's url slot holds its section id as text, and the matching
				// section is found by comparing that text with each section's id.
				for (Enumeration e = state.sections.elements(); e.hasMoreElements();) {
					Section section = (Section) e.nextElement();

					if (menuItem.url.equals("" + section.id)) {
						lastForm = section;
						break;
					}
				}

				if (lastForm != null) {
					ItemSpec button;

					// A button with its own url loads that url directly. Otherwise the form's
					// fields are encoded, and only this button is included among the submits.
					if ((button = findSectionHandler(command, lastForm)) != null
							&& button.url != null && button.url.length() != 0) {
						startWorker(MODE_PAGE, true, auto, mode, null);
						this.loadUrl(button.url);

						worker.start();
					} else {
						String request = buildQueryString(lastForm, button);
						String action = lastForm.action;

						// A form without an action submits to the page's own url. GET appends
						// ?query when the query is not empty. POST sends the action and the body
						// as separate strings and sets currentUrl, so the result page is titled
						// with the action.
						if (action == null || action.length() == 0)
							action = state.url;

						if (lastForm.post == false) {
							StringBuffer urlBuffer = new StringBuffer(action);

							if (request != null && request.length() != 0)
								urlBuffer.append("?" + request);

							startWorker(MODE_PAGE, true, auto, mode,
									null);
							this.loadUrl(urlBuffer.toString());

							worker.start();
						} else {
							startWorker(MODE_POST, true, auto, mode,
									null);
							sendString(action);

							if (request == null)
								request = "";

							currentUrl = action;
							sendString(request);

							worker.start();
						}
					}
				}
			} else if (menuItem.type == MENU_FONT) {
				String label;

				// label is "sf://" followed by the font size index
				if ((label = (String) menuItem.extra) != null && label.length() == 6) {
					int newScale = settings.fontSize;

					try {
						newScale = Integer.parseInt(label.charAt(5) + "");
					} catch (Exception e) {
					}

					if (settings.fontSize != newScale) {
						int oldScale = settings.fontSize;
						settings.fontSize = newScale;

						// Fonts and settings are updated first, so setTextFont below builds on the
						// new base size.
						applyFonts();
						saveSettings();

						int count = state.form.size();
						int linkCount = 0;

						for (int j = 0; j < count; j++) {
							Item check;

							// Every choice group gets all its entries in the new size, keeping the
							// face and style of entry 0.
							if ((check = state.form.get(j)) instanceof ChoiceGroup) {
								ChoiceGroup cg = (ChoiceGroup) check;
								int total = cg.size();

								if (total > 0) {
									Font oldFont = cg.getFont(0);
									Font newFont = Font.getFont(
											oldFont.getFace(),
											oldFont.getStyle(),
											newScale == 0 ? Font.SIZE_SMALL
													: newScale == 1 ? Font.SIZE_MEDIUM
															: Font.SIZE_LARGE);

									for (int k = 0; k < total; k++)
										cg.setFont(k, newFont);
								}
							} else if (check instanceof StringItem) {
								StringItem stringItem = (StringItem) check;

								// The three "A " links keep their sample sizes. An "A " item
								// counts as a link when "(Set font)" appears within the next three
								// items, and at most three are skipped. With links at j, j+1 and
								// j+2 and the label at j+3, each link finds the label at a
								// different offset.
								if (linkCount < 3
										&& "A ".equals(stringItem.getText()))
									if (hasFontLink(state, j + 1, count)
											|| hasFontLink(state, j + 2, count)
											|| hasFontLink(state, j + 3, count)) {
										linkCount++;
										continue;
									}

								// Other text keeps its style and its step relative to the old
								// base. The step comes from the old size and the old scale: with
								// oldScale 1 (medium base), a small item was one step down, so
								// sizeChange is 1, and under the new scale 2 it becomes medium.
								Font oldFont = stringItem.getFont();
								int styleCode;

								int oldStyle = oldFont.getStyle();
								if (oldStyle == 3)
									styleCode = 3;
								else if (oldStyle == 1)
									styleCode = 1;
								else if (oldStyle == 2)
									styleCode = 2;
								else
									styleCode = 0;

								int sizeChange = 0;

								switch (oldFont.getSize()) {
								case Font.SIZE_MEDIUM:
									switch (oldScale) {
									case 0:
										sizeChange = 2;
										break;

									case 1:
										sizeChange = 0;
										break;

									case 2:
										sizeChange = 1;
										break;
									}
									break;

								case Font.SIZE_SMALL:
									switch (oldScale) {
									case 0:
										sizeChange = 0;
										break;

									case 1:
										sizeChange = 1;
										break;

									case 2:
										sizeChange = 1;
										break;
									}
									break;

								case Font.SIZE_LARGE:
									switch (oldScale) {
									case 0:
										sizeChange = 2;
										break;

									case 1:
										sizeChange = 2;
										break;

									case 2:
										sizeChange = 0;
										break;
									}
									break;
								}

								setTextFont(stringItem, styleCode, sizeChange);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Orders stock records by their first string, the symbol, ignoring case; if the symbol is
	 * blank, the second string, the name, is used instead. For example, "xyz" and "ABC" compare as
	 * "xyz" after "abc", giving FOLLOWS. Records that cannot be read sort as FOLLOWS.
	 */
	public int compare(byte[] one, byte[] two) {
		DataInputStream d1 = new DataInputStream(new ByteArrayInputStream(one));
		DataInputStream d2 = new DataInputStream(new ByteArrayInputStream(two));
		String s1, s2;

		try {
			s1 = d1.readUTF();
			s2 = d2.readUTF();

			if (s1 == null || s1.trim().length() == 0)
				s1 = d1.readUTF();
			if (s2 == null || s2.trim().length() == 0)
				s2 = d2.readUTF();
		} catch (IOException e) {
			return (RecordComparator.FOLLOWS);
		}

		int compare = s1.toLowerCase().compareTo(s2.toLowerCase());

		if (compare > 0)
			return (RecordComparator.FOLLOWS);
		else if (compare < 0)
			return (RecordComparator.PRECEDES);
		else
			return (RecordComparator.EQUIVALENT);
	}
}
