package com.weldatec.picofinance;

/**
 * The Settings hold the PicoFinance options kept in RMS, the session
 * and handshake values sent with each request and what the device supports.
 */
final class Settings {

	// stored settings, in the order of the settings record
	byte dataVersion = 1;
	String clientId = "";
	int startupFlags;
	int deviceFlags;
	boolean identifyAsFirefox;
	boolean cookiesEnabled = true;
	boolean storedFlag1;
	int storedInt1;
	String storedText1 = "";
	boolean storedFlag2;

	boolean loadImages = true;
	byte imageMode = 1;
	boolean storedFlag3;

	int storedInt2;
	boolean selectWithCommand;
	boolean saveFormData;
	int fontSize = 1;
	boolean storedFlag4;
	boolean storedFlag5;

	int storedInt3;
	boolean animatedGifs = true;
	boolean storedFlag6;
	boolean storedFlag7;
	boolean javaScriptEnabled;
	String storedText2 = "";
	boolean hasLaunchScreen;

	int storedInt4;
	boolean topBottomCommands;
	boolean storedFlag8;

	// stats
	boolean showChart;
	boolean showAsk;
	boolean showBid;
	boolean showChange = true;
	boolean showOpen = true;
	boolean showPriceEarnings;
	boolean showDaysHigh;
	boolean showDaysLow;
	boolean showDaysRange = true;
	boolean showVolume = true;
	boolean showYearRange = true;

	boolean setFontEnabled;
	boolean showArticleSnippet;
	boolean storedFlag9;

	boolean showAfterhoursChange;
	boolean showShortRatio;
	boolean showPriceSales;
	boolean showPriceBook;
	boolean showLastTradeWithTime;
	boolean showLastTradePrice;
	boolean showLastTradeDate;
	boolean showLastTradeTime;
	boolean showChangePercent;
	boolean showTickerTrend;
	boolean showAverageDailyVolume;
	boolean showBidSize;
	boolean showAskSize;
	boolean showPreviousClose;
	boolean showChangeFromYearLow;
	boolean showPercentChangeFromYearLow;
	boolean showChangeFromYearHigh;
	boolean showPercentChangeFromYearHigh;
	boolean showEarningsPerShare;
	boolean showDividendPayDate;
	boolean showDividendPerShare;
	boolean showDividendYield;
	boolean showMarketCap;
	boolean showTargetPrice;
	boolean showEpsCurrentYear;
	boolean showEpsNextYear;
	boolean showEpsNextQuarter;
	boolean showPegRatio;
	boolean showBookValue;
	boolean showEbitda;
	boolean show50DayAverage;
	boolean showChangeFrom50DayAverage;
	boolean showPercentChangeFrom50DayAverage;
	boolean show200DayAverage;
	boolean showChangeFrom200DayAverage;
	boolean showPercentChangeFrom200DayAverage;
	boolean showStockExchange;
	boolean tickerEnabled = true;
	int displayMode;

	// session and handshake values sent with each request
	String sessionId = "";
	int handshakeOption;
	int handshakeOptionExtra;
	String[] handshakeEntries;
	String handshakeProperty = "";
	String handshakePropertyExtra = "";
	String handshakeDetail = "";
	String handshakeReference = "";
	String handshakeReferenceExtra = "";

	// content types of the device
	String[] supportedContentTypes;
	boolean gifSupported;
	boolean jpegSupported;

	// display and font flags of the choice groups
	int displayFlags;
	int fontFlags;

}
