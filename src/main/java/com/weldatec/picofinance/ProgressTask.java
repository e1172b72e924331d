package com.weldatec.picofinance;

import java.util.TimerTask;

import javax.microedition.media.Player;

/**
 * This TimerTask reports with the position of the gauge with
 * respect to the duration.
 */
final class ProgressTask extends TimerTask {
	private final MediaPlayerForm owner;
	
	ProgressTask(MediaPlayerForm owner) {
		this.owner = owner;
	}
	
	/**
	 * This method figures out the position of the audio from the
	 * player's media time and the duration of one gauge unit.
	 */
	public final void run() {
		// Updates stop once ended is set, so the final value and the Done label set by
		// playerUpdate are not overwritten.
		if (!owner.ended && owner.progressGauge != null) {
			if (owner.player != null) {
				long mediaTime = owner.player.getMediaTime();
				if (mediaTime != Player.TIME_UNKNOWN) {
					// Media time divided by unit duration gives the gauge value. For example,
					// 150,000,000 / 1,500,000 = 100.
					owner.progressGauge.setValue((int)(mediaTime / owner.unitDuration));
				}
			}
		}
	}
}
