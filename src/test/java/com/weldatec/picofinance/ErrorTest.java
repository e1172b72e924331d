/*
 * Covers three failures of a request: a stopped proxy, a server that accepts but never answers
 * (cancelled with Stop), and a reply shorter than its Content-Length. The first and the last end
 * on an Error screen with the same message.
 */
package com.weldatec.picofinance;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ErrorTest {

	@Test
	public void unreachableServerShowsTheErrorAndStopCancelsARequest() throws Exception {
		List portfolio = Phone.start();
		Phone.proxy.stop();

		Phone.press("Refresh");
		assertEquals("There was an issue communicating with the server, please try your request again\n",
				Phone.text(Phone.waitFor("Error")));
		Phone.press("Ok");
		assertSame(portfolio, Phone.waitFor("Portfolio"));

		ServerSocket silent = new ServerSocket(0);
		PicoFinance.serverAddress = "http://127.0.0.1:" + silent.getLocalPort();
		Phone.press("Refresh");
		Phone.waitFor("Progress");
		Socket request = silent.accept();
		request.setSoTimeout(5000);
		Phone.readRequest(request);
		Phone.press("Stop");
		// Stop, while the reply is awaited, closes the connection
		InputStream in = request.getInputStream();
		// This read loop reaches end of stream only once the app has closed its side, bounded by
		// the 5 second timeout, so it checks that Stop closed the connection.
		while (in.read() != -1)
			;
		silent.close();

		// a reply that ends before its content length is an error, not a reply
		ServerSocket cut = new ServerSocket(0);
		PicoFinance.serverAddress = "http://127.0.0.1:" + cut.getLocalPort();
		byte[] accepted = { 0 };
		ServerRequest worker = new ServerRequest();
		// A ServerRequest is driven directly; the lambda records the byte given to the callback,
		// which must stay 0 because the cut reply is not accepted.
		worker.startRequest(Display.getDisplay(Phone.midlet), b -> accepted[0] = b, (byte) 38, false, false, (byte) 0,
				false, null, false, null);
		worker.sendRequest();
		worker.start();
		request = cut.accept();
		Phone.readRequest(request);
		request.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\nabcd".getBytes());
		request.close();
		worker.join();
		assertEquals(0, accepted[0]);
		assertEquals("There was an issue communicating with the server, please try your request again\n",
				Phone.text(Phone.waitFor("Error")));
		cut.close();
	}

}
