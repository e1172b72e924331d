/*
 * Stand-in for the phone's JSR-135 media device. MicroEmulator 2.0.4's Manager
 * has no player for a locator, and this machine has no sound or video device:
 * this Manager fetches the media and hands it to a StandInPlayer, which makes
 * no sound and draws no video. It comes before MicroEmulator's on the classpath.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

public final class Manager {

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		ContentConnection connection = (ContentConnection) Connector.open(locator);
		try {
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				data.write(buffer, 0, n);
			in.close();
			return new StandInPlayer(connection.getType(), data.toByteArray());
		} finally {
			connection.close();
		}
	}

}
