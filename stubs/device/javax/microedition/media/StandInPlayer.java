/*
 * Stand-in for a JSR-135 Player of the phone's media device: it makes no sound
 * and draws no video. It keeps the player's state, advances its media time while
 * started, knows a WAV's duration from its header, tells its listeners, and offers
 * a VolumeControl and, for video content, a VideoControl.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class StandInPlayer implements Player, VolumeControl, VideoControl {

	private final String contentType;
	private final long duration;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private long mediaTime;			// microseconds played before the last start
	private long startedAt;			// clock in milliseconds at the last start
	private int level = 100;
	private boolean muted;
	private boolean fullScreen;

	StandInPlayer(String contentType, byte[] data) {
		this.contentType = contentType == null ? "" : contentType;
		// Duration comes only from RIFF/WAVE data; other content stays TIME_UNKNOWN, so it never
		// reaches END_OF_MEDIA.
		this.duration = wavDuration(data);
	}

	/**
	 * Duration in microseconds from a RIFF/WAVE header: data size over byte rate.
	 */
	private static long wavDuration(byte[] d) {
		if (d.length < 12 || !"RIFF".equals(new String(d, 0, 4)) || !"WAVE".equals(new String(d, 8, 4)))
			return TIME_UNKNOWN;
		long byteRate = 0;
		for (int i = 12; i + 8 <= d.length; ) {
			String id = new String(d, i, 4);
			int size = littleEndian(d, i + 4);
			if (id.equals("fmt ") && i + 16 <= d.length)
				byteRate = littleEndian(d, i + 16) & 0xFFFFFFFFL;
			else if (id.equals("data") && byteRate > 0)
				return (size & 0xFFFFFFFFL) * 1000000L / byteRate;
			i += 8 + size + (size & 1);
		}
		return TIME_UNKNOWN;
	}

	private static int littleEndian(byte[] d, int i) {
		return (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 | (d[i + 2] & 0xFF) << 16 | (d[i + 3] & 0xFF) << 24;
	}

	private void notifyListeners(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++)
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
	}

	public void realize() {
		if (state == CLOSED)
			throw new IllegalStateException();
		if (state == UNREALIZED)
			state = REALIZED;
	}

	public void prefetch() {
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	public synchronized void start() {
		prefetch();
		if (state == STARTED)
			return;
		if (duration != TIME_UNKNOWN && mediaTime >= duration)
			mediaTime = 0;
		state = STARTED;
		startedAt = System.currentTimeMillis();
		notifyListeners(PlayerListener.STARTED, new Long(mediaTime));
		if (duration != TIME_UNKNOWN) {
			final long startMark = startedAt;
			new Thread() {
				public void run() {
					try {
						Thread.sleep((duration - mediaTime) / 1000);
					} catch (InterruptedException e) {
					}
					synchronized (StandInPlayer.this) {
						if (state != STARTED || startedAt != startMark)
							return;
						mediaTime = duration;
						state = PREFETCHED;
					}
					notifyListeners(PlayerListener.END_OF_MEDIA, new Long(duration));
				}
			}.start();
		}
	}

	public void stop() {
		synchronized (this) {
			if (state != STARTED)
				return;
			mediaTime = getMediaTime();
			state = PREFETCHED;
		}
		notifyListeners(PlayerListener.STOPPED, new Long(mediaTime));
	}

	public void deallocate() {
		stop();
		if (state == PREFETCHED)
			state = REALIZED;
	}

	public void close() {
		if (state == CLOSED)
			return;
		synchronized (this) {
			state = CLOSED;
		}
		notifyListeners(PlayerListener.CLOSED, null);
	}

	/**
	 * Unlike JSR-135, which throws IllegalStateException when the player is UNREALIZED or CLOSED,
	 * this stub accepts any state.
	 */
	public synchronized long setMediaTime(long now) {
		mediaTime = now < 0 ? 0 : now;
		startedAt = System.currentTimeMillis();
		return mediaTime;
	}

	public synchronized long getMediaTime() {
		if (state != STARTED)
			return mediaTime;
		long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
		return duration != TIME_UNKNOWN && now > duration ? duration : now;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * The count is ignored: media plays once, where JSR-135 repeats it count times, or forever for
	 * -1.
	 */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control getControl(String type) {
		if (type.endsWith("VolumeControl"))
			return this;
		if (type.endsWith("VideoControl") && contentType.startsWith("video/"))
			return this;
		return null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int level) {
		this.level = level < 0 ? 0 : level > 100 ? 100 : level;
		return this.level;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Any mode gives a StringItem; in JSR-135, USE_DIRECT_VIDEO returns null instead.
	 */
	public Object initDisplayMode(int mode, Object arg) {
		return new StringItem("Video", contentType);
	}

	public void setDisplayFullScreen(boolean fullScreenMode) {
		fullScreen = fullScreenMode;
	}

}
