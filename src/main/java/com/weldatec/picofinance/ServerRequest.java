/*
 * Builds a binary request in memory, posts it over HTTP on a separate thread, and then exposes the
 * reply through typed read methods. startRequest resets per-request state, and sendRequest writes
 * a fixed handshake header and shows a progress form; further writeRequest calls append after that
 * header. Starting the thread runs run, which posts the buffer and opens the reply. In streamed
 * mode the read methods read straight from the live connection; otherwise the whole body is first
 * buffered in memory while a gauge tracks it. On success listener.accept(requestType) is called,
 * where the reply is read, and then everything is closed. The Stop command and read failures close
 * the streams, and failures surface as unchecked IOExceptions.
 */
package com.weldatec.picofinance;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.CommandListener;

/**
 * Acts as its own CommandListener so the Stop and OK commands on its progress and error forms come
 * back here on the UI thread.
 */
final class ServerRequest extends Thread implements CommandListener
{

	/**
	 * While true, each value returned by a read method is also written to recordStream in the same
	 * DataOutput encoding.
	 */
	private boolean recording;
	private java.io.ByteArrayOutputStream recordBuffer = null;
	private java.io.DataOutputStream recordStream = null;
	private byte replyCache[] = null;
	private boolean loadImages;
	private byte imageMode;
	private javax.microedition.lcdui.Displayable previousScreen;
	/**
	 * Chooses between reading directly from the connection's stream and buffering the full body of
	 * known length first.
	 */
	private boolean streamed;
	private ByteCallback listener;
	private javax.microedition.lcdui.Display display;
	private javax.microedition.lcdui.Form progressForm;
	private javax.microedition.lcdui.Form readForm;
	private javax.microedition.lcdui.Gauge sendGauge;
	private javax.microedition.lcdui.Gauge readGauge;
	private java.io.ByteArrayOutputStream requestBuffer;
	private java.io.DataOutputStream requestStream;
	private java.io.DataInputStream responseStream;
	private byte requestType;
	private HttpConnection connection;
	private OutputStream requestOutput;
	private InputStream responseInput;
	private String page;
	/**
	 * Written only into the record header; startRequest resets it to false.
	 */
	private boolean sessionFlag;
	private String tickerText;
	private boolean showProgress;
	/**
	 * Volatile because commandAction sets it on the UI thread while run reads it on the request
	 * thread.
	 */
	private volatile boolean stopped;

	/**
	 Creates new ServerRequest 
	 */
	public ServerRequest()
	{
		progressForm = null;
		readForm = null;
		sendGauge = null;
		readGauge = null;
		requestBuffer = null;
		requestStream = null;
		responseStream = null;
		connection = null;
		requestOutput = null;
		responseInput = null;
		page = null;
		tickerText = null;
	}

	/**
	 * Writes into the in-memory request buffer, so nothing reaches the network until run posts it;
	 * IOExceptions are dropped.
	 */
	private void writeRequestByte(byte p)
	{
		try
		{
			requestStream.writeByte(p);
		} catch (java.io.IOException e)
		{
		}
	}

	/**
	 write a boolean to the request
	 */
	public final void writeRequestBoolean(boolean p)
	{
		try
		{
			requestStream.writeBoolean(p);
		} catch (java.io.IOException e)
		{
		}
	}

	/**
	 write a string to the request
	 */
	public final void writeRequestString(String p)
	{
		// writeUTF emits a two-byte length followed by modified UTF-8, matching the server-side
		// readUTF; any exception, such as from an over-long string, is dropped and the field is
		// left out.
		try
		{
			requestStream.writeUTF(p);
		} catch (Exception e)
		{
		}
	}

	/**
	 write an int to the request
	 */
	public final void writeRequestInt(int p)
	{
		try
		{
			requestStream.writeInt(p);
		} catch (java.io.IOException err)
		{
		}
	}

	/**
	 closes the connection and fails the current read with an IOException
	 */
	private void failConnection()
	{
		closeStreams(true);
		throw ServerRequest.<RuntimeException>sneakyThrow(new java.io.IOException("Connection closed"));
	}

	/**
	 read a string from the server
	 */
	public final String readString()
	{
		String p = null;

		try
		{
			// When recording, the value is mirrored in the same format, so the record holds the
			// reply exactly as it was read.
			p = responseStream.readUTF();
			if (recording)
				recordStream.writeUTF(p);
		} catch (Exception e)
		{
			failConnection();
		}
		return p;
	}

	/**
	 read an int from the server
	 */
	public final int readInt()
	{
		int p = 0;
		try
		{
			p = responseStream.readInt();
			if (recording)
				recordStream.writeInt(p);
		} catch (Exception e)
		{
			failConnection();
		}
		return p;
	}

	/**
	 read a boolean from the server
	 */
	public final boolean readBoolean()
	{
		boolean b = false;

		try
		{
			b = responseStream.readBoolean();
			if (recording)
				recordStream.writeBoolean(b);
		} catch (Exception e)
		{
			failConnection();
		}
		return b;
	}

	/**
	 read a byte string from the server
	 */
	public final byte[] readBytes(int bytes_to_read)
	{
		byte b[] = null;

		try
		{
			// A negative length throws NegativeArraySizeException, which the catch turns into a
			// failed connection; readFully blocks until every byte arrives or the stream ends.
			b = new byte[bytes_to_read];
			responseStream.readFully(b,0,bytes_to_read);
			if (recording)
				recordStream.write(b,0,bytes_to_read);
		} catch (Exception e)
		{
			failConnection();
		}
		return b;
	}

	/**
	 read a byte from the server
	 */
	public final byte readByte()
	{
		byte b = 0;

		try
		{
			b = responseStream.readByte();
			if (recording)
				recordStream.writeByte(b);
		} catch (Exception e)
		{
			failConnection();
		}
		return b;
	}

	/**
	 start a new request
	 */
	public final void startRequest(javax.microedition.lcdui.Display display, ByteCallback callback, byte requestType, boolean streamMode, boolean loadImages, byte imageMode, boolean playbackMode, String page, boolean showProg, String tickerText)
	{
		// Must be called before sendRequest, because it creates the request buffer that every
		// write method uses.
		this.loadImages = loadImages;
		this.imageMode = imageMode;
		streamed = streamMode;
		this.display = display;
		listener = callback;
		requestBuffer = new java.io.ByteArrayOutputStream();
		requestStream = new java.io.DataOutputStream(requestBuffer);
		responseStream = null;
		this.requestType = requestType;
		recording = false;
		sessionFlag = false;
		this.page = page;
		this.tickerText = tickerText;
		showProgress = true;
	}

	/**
	 send off a server request
	 */
	public final void sendRequest()
	{
		String initMessage;
		int h;

		// Recording is kept only for request type 4 and the listed page, post, OCR, snippet and
		// article modes.
		if (recording && (requestType != 4) && (requestType != PicoFinance.MODE_PAGE) && (requestType != PicoFinance.MODE_POST) && (requestType != PicoFinance.MODE_OCR) && (requestType != PicoFinance.MODE_SNIPPET) && (requestType != PicoFinance.MODE_ARTICLE))
			recording = false;
		if (recording)
		{
			// Record header: the type byte, 64 space bytes, the page (null becomes ""), then
			// sessionFlag; any failure here turns recording off.
			recordBuffer = new java.io.ByteArrayOutputStream();
			recordStream = new java.io.DataOutputStream(recordBuffer);
			try
			{
				recordStream.writeByte(requestType);
				for (h = 0; h < 64; h++)
					recordStream.writeByte(' ');
				if (page == null)
					page = "";
				recordStream.writeUTF(page);
				recordStream.writeBoolean(sessionFlag);
			} catch (Exception e)
			{
				recording = false;
			}
		}
		// Saved so that Stop and OK can return the user to the screen that was showing before the
		// request.
		previousScreen = display.getCurrent();
		if (showProgress)
		{
			if (requestType == PicoFinance.MODE_STARTUP)
				initMessage = "Intializing splashpage";
			else
				initMessage = "Contacting server";
			progressForm = PicoFinance.createForm("Progress");
			sendGauge = new javax.microedition.lcdui.Gauge(initMessage, false, javax.microedition.lcdui.Gauge.INDEFINITE, javax.microedition.lcdui.Gauge.CONTINUOUS_RUNNING);
			progressForm.append(sendGauge);
		}
		else
		{
			progressForm = PicoFinance.createForm("");
		}
		// Type 42 gets neither a Stop command nor a ticker; otherwise a ticker text replaces the
		// Stop command.
		if ((requestType != 42) && (showProgress))
		{
			if (tickerText == null)
			{
				progressForm.addCommand(PicoFinance.stopCommand);
				progressForm.setCommandListener(this);
			}
			else
			{
				progressForm.setTicker(new javax.microedition.lcdui.Ticker(tickerText));
			}
		}
		if (showProgress)
		{
			// For the "Load More..." ticker the current screen stays visible and only shows the
			// ticker.
			if (!"Load More...".equals(tickerText))
			{
				display.setCurrent(progressForm);
			}
			else
			{
				previousScreen.setTicker(new javax.microedition.lcdui.Ticker(tickerText));
			}
		}
		// Handshake header; the server must read these fields in the same order and with the same
		// types, starting with three constant ints.
		writeRequestInt(36);
		writeRequestInt(1);
		writeRequestInt(70);
		writeRequestString(PicoFinance.settings.sessionId);
		writeRequestString(PicoFinance.platformName);
		writeRequestString(PicoFinance.profilesName);
		writeRequestString(PicoFinance.configurationName);
		writeRequestString(PicoFinance.localeName);
		writeRequestString(PicoFinance.encodingName);
		writeRequestBoolean(display.isColor());
		writeRequestInt(display.numColors());
		writeRequestInt(progressForm.getWidth());
		writeRequestInt(progressForm.getHeight());
		writeRequestInt(PicoFinance.settings.handshakeOption);
		writeRequestInt(PicoFinance.settings.handshakeOptionExtra);
		writeRequestBoolean(loadImages);
		writeRequestByte(imageMode);
		writeRequestByte(requestType);
		// Sends a count followed by that many strings, with null or empty entries sent as "", so
		// {"a", null} goes out as 2, "a", "".
		if ((PicoFinance.settings.handshakeEntries == null) || (PicoFinance.settings.handshakeEntries.length == 0))
		{
			writeRequestInt(0);
		}
		else
		{
			writeRequestInt(PicoFinance.settings.handshakeEntries.length);
			for (h = 0; h < PicoFinance.settings.handshakeEntries.length; h++)
			{
				String entry = PicoFinance.settings.handshakeEntries[h];

				if ((entry == null) || (entry.length() == 0))
					entry = "";
				writeRequestString(entry);
			}
		}
		writeRequestString(PicoFinance.settings.handshakeProperty);
		writeRequestString(PicoFinance.settings.handshakePropertyExtra);
		writeRequestString(PicoFinance.appJarSize);
		writeRequestBoolean(false);
		writeRequestString(PicoFinance.settings.handshakeDetail);
		writeRequestBoolean(false);
		writeRequestBoolean(PicoFinance.library != null);
		writeRequestBoolean(false);
		writeRequestBoolean(false);
		writeRequestBoolean(false);
		writeRequestBoolean(false);
		writeRequestInt(0);
		writeRequestString(PicoFinance.settings.handshakeReference);
		writeRequestString(PicoFinance.settings.handshakeReferenceExtra);
		writeRequestString(PicoFinance.timeZoneId);
		writeRequestInt(display.getBestImageHeight(javax.microedition.lcdui.Display.LIST_ELEMENT));
		writeRequestInt(display.getBestImageWidth(javax.microedition.lcdui.Display.LIST_ELEMENT));
		writeRequestByte((byte) 0);
	}

	/**
	 stops the progress bar from showing during a server request
	 */
	public final void hideProgress()
	{
		showProgress = false;
	}

	/**
	 * Asks for at most 256 bytes per read and updates readGauge after each one, so a 600-byte body
	 * reads as 256, 256 and 88 when each read is filled; -1 before count bytes means the
	 * connection ended early.
	 */
	private byte[] readReply(int count)
	{
		try
		{
			int chunk;
			byte buf[] = new byte[count];
			int offset = 0;

			while (offset < count)
			{
				if ((count - offset) < 256)
					chunk = responseInput.read(buf,offset,count - offset);
				else
					chunk = responseInput.read(buf,offset,256);
				if (chunk == -1)
					throw new java.io.IOException("Connection closed");
				offset += chunk;
				readGauge.setValue(offset);
			}
			return buf;
		} catch (java.io.IOException e)
		{
			// Rethrows the checked IOException undeclared, and run's Throwable handler catches it.
			throw ServerRequest.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 close the open streams and, when finished or not streamed, the connection
	 */
	public final void closeStreams(boolean finished)
	{
		// The request output is always closed. In streamed mode the reply stream and connection
		// stay open until finished, because the listener still reads from them. In buffered mode
		// they close at once, since the reply is already in responseStream's byte array.
		if (requestOutput != null)
		{
			try
			{
				requestOutput.close();
			} catch (java.io.IOException e)
			{
			}
			requestOutput = null;
		}
		if (streamed)
		{
			if (finished)
			{
				if (responseStream != null)
				{
					try
					{
						responseStream.close();
					} catch (java.io.IOException e)
					{
					}
					responseStream = null;
				}
				if (connection != null)
				{
					try
					{
						connection.close();
					} catch (java.io.IOException e)
					{
					}
					connection = null;
				}
			}
		}
		else
		{
			if (responseInput != null)
			{
				try
				{
					responseInput.close();
				} catch (java.io.IOException e)
				{
				}
				responseInput = null;
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				} catch (java.io.IOException e)
				{
				}
				connection = null;
			}
		}
	}

	/**
	 Runs this ServerRequest's thread
	 */
	public final void run()
	{
		boolean failed = false;

		try
		{
			int contentLength;
			byte replyBuffer[];

			// Posts to serverAddress plus "/Pico/" as an octet-stream body with caching disabled.
			connection = (HttpConnection) Connector.open(new StringBuffer().append(PicoFinance.serverAddress).append("/Pico/").toString());
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Accept", "application/octet-stream");
			requestOutput = connection.openDataOutputStream();
			// Flushes so the byte array holds every field written so far.
			requestStream.flush();
			byte pkt[] = requestBuffer.toByteArray();
			requestOutput.write(pkt);
			requestOutput.close();
			requestOutput = null;
			if (streamed)
			{
				responseStream = connection.openDataInputStream();

				String sidVal;
				// A non-empty X-PICOSID header replaces the stored session id and saves settings,
				// so the next sendRequest sends it.
				if (((sidVal = connection.getHeaderField("X-PICOSID")) != null) && (sidVal.length() != 0))
				{
					PicoFinance.settings.sessionId = sidVal;
					PicoFinance.saveSettings();
				}

				responseInput = null;
			}
			else
			{
				responseInput = connection.openInputStream();

				String sidVal;
				if (((sidVal = connection.getHeaderField("X-PICOSID")) != null) && (sidVal.length() != 0))
				{
					PicoFinance.settings.sessionId = sidVal;
					PicoFinance.saveSettings();
				}

				// getLength is -1 when the server sends no length; that is rejected because the
				// reply is read into an array of exactly this size.
				contentLength = (int) connection.getLength();
				if (contentLength < 0)
					throw new java.io.IOException("Invalid contentLength from server");
				readForm = PicoFinance.createForm("Progress");
				readForm.addCommand(PicoFinance.stopCommand);
				readForm.setCommandListener(this);
				// The gauge's maximum is the body length, and readReply sets its value to the
				// bytes read so far.
				readGauge = new javax.microedition.lcdui.Gauge("Reading reply", false, contentLength, javax.microedition.lcdui.Gauge.CONTINUOUS_IDLE);
				readForm.append(readGauge);
				display.setCurrent(readForm);
				replyBuffer = readReply(contentLength);
				if (replyBuffer != null)
				{
					responseStream = new java.io.DataInputStream(new java.io.ByteArrayInputStream(replyBuffer));
				}
			}
		} catch (Throwable error)
		{
			// OutOfMemoryError, IOException or NullPointerException, and SecurityException each
			// map to a fixed message; other exceptions use their own message. Other Errors, and
			// null or empty messages, fall back to the generic text.
			String s = null;

			if (error instanceof java.lang.OutOfMemoryError)
			{
				s = "Out of memory";
			}
			else
			{
				if (error instanceof Exception)
				{
					Exception exception;

					if (((exception = (Exception) error) instanceof java.io.IOException) || (exception instanceof java.lang.NullPointerException))
					{
						s = "There was an issue communicating with the server, please try your request again";
					}
					else
					if (exception instanceof SecurityException)
						s = "This application is currently not authorized to use the network. Please visit the 'Support' section of the Sample Vendor web site (http://www.vendor.example) for help";
					else
						s = exception.getMessage();
				}
			}
			if ((s == null) || (s.length() == 0))
				s = "Unknown error. Please try your request again";

			failed = true;
			// Replaces progressForm with an error form whose OK command returns to previousScreen.
			progressForm = PicoFinance.createForm("Error");
			progressForm.addCommand(PicoFinance.okCommand);
			progressForm.append(s);
			progressForm.setCommandListener(this);
		} finally
		{
			// On failure everything is closed; on success a streamed connection stays open for the
			// listener's reads.
			closeStreams(failed);
		}
		// After Stop no callback runs and the screen is left as commandAction set it.
		if (stopped)
			closeStreams(true);
		else
		if (failed)
		{
			// For startup and type 42 a failure still calls the listener instead of showing the
			// error form.
			if ((requestType != PicoFinance.MODE_STARTUP) && (requestType != 42))
			{
				display.setCurrent(progressForm);
			}
			else
			{
				listener.accept(requestType);
				closeStreams(true);
			}
		}
		else
		{
			// The listener reads the reply through the read methods during this call; only
			// afterwards are the streams and connection closed.
			listener.accept(requestType);
			closeStreams(true);
		}
	}

	/**
	 Callback from stop and OK commands
	 */
	public void commandAction(javax.microedition.lcdui.Command cmd, javax.microedition.lcdui.Displayable dp)
	{
		if (cmd == PicoFinance.stopCommand)
		{
			// run checks this flag after the network work ends and skips the callback.
			stopped = true;
			javax.microedition.lcdui.Displayable ds;
			// Restores the previous screen only if one of this request's progress forms is still
			// showing.
			if (((ds = display.getCurrent()) == progressForm) || (ds == readForm))
				display.setCurrent(previousScreen);
			closeStreams(true);
		}
		else
		if (cmd == PicoFinance.okCommand)
		{
			// Clears any ticker left by a "Load More..." request before going back.
			if (previousScreen.getTicker() != null)
				previousScreen.setTicker(null);
			display.setCurrent(previousScreen);
		}

	}

	/**
	 rethrows a checked exception without declaring it
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Type erasure makes this cast unchecked, so a checked exception is thrown without being
		// declared; the RuntimeException return type lets callers write throw.
		throw (T) thrown;
	}
}
