package com.weldatec.picofinance;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import com.weldatec.video.VideoPlayerBase;

/**
 * The MediaPlayerForm is a form represent the Media Player. We also
 * keep track of the duration of the audio so we can use the timer
 * calculate the position.
 */
public final class MediaPlayerForm extends Form implements CommandListener, ItemStateListener, PlayerListener {
    
    private Display display;
    private Form parent;
    private String url;
    private boolean verbose;
    Player player;
    private VideoPlayerBase videoPlayer;
	private Command backCommand, stopCommand;
	private Command muteCommand, unmuteCommand;
	private Command volumeCommand;
	private VolumeControl volumeControl;
	private Form volumeForm;
	private Gauge volumeGauge;
	boolean ended;
	
	Gauge progressGauge;				// the gauge showing the audio position
	private long duration;				// the duration of the audio in microseconds
	private int progressIndex;
	private Timer timer;				// timer for audio position refresh
	long unitDuration;					// the number of microseconds of each unit position increment
	
	/**
	 * When verbose is set, progress and failure messages go to the parent form, which is also the
	 * screen shown on shutdown.
	 */
	public MediaPlayerForm(Display display, String url, Form parent, boolean verbose,
						   VideoPlayerBase videoPlayer, Command backCommand) {
		super("Acme Media player");
		if (verbose)
			parent.append("Starting media player\n");
		this.videoPlayer = videoPlayer;
        this.url = url;
        this.player  = null;
        this.display = display;
        this.parent = parent;
		this.verbose = verbose;
		// -1 tells setStatus that the duration is not fixed yet, so every status update checks it
		// again.
		unitDuration = -1; // Denoting that a new audio is loaded
		progressGauge = null;
		timer = null;
		progressIndex = -1;
		ended = false;
		volumeCommand = new Command("Volume", Command.SCREEN, 3);
        // A back command passed in is also used on the volume form. commandAction tells the two
        // forms apart by the displayable.
        this.backCommand = backCommand != null ? backCommand : new Command("Back", Command.SCREEN, 2);
        this.stopCommand = new Command("Stop", Command.STOP, 2);
        this.muteCommand = new Command("Mute", Command.SCREEN, 4);
        this.unmuteCommand = new Command("Mute off", Command.SCREEN, 4);
		addCommand(this.backCommand);
	}
	
	/**
	 * This method shuts down the media player.
	 * 
	 * @param success false if the media could not be played
	 */
	public final void shutdown(boolean success) {
		// Going through the stop command closes the player and removes Stop, the same as when the
		// user presses Stop.
		commandAction(stopCommand, this);
		if (timer != null) {
			// Cancelling the timer stops ProgressTask from polling after the player is gone.
			timer.cancel();
			timer = null;
		}
		if (!success && verbose)
			parent.append("Unable to play this media URL\n");
		if (verbose)
			parent.append("Media player shutdown\n");
		display.setCurrent(parent);
	}
	
	/**
	 * This method starts the playback of the audio player by 
	 * creating the new media player with the URL. Then we  
	 * register this object as PlayerListener. 
	 * 
	 * @return true or false depending on whether the media player 
	 * 					is started successfully.
	 */
	public final boolean startPlayback() {
        boolean result = true;
        try {
            player = Manager.createPlayer(url);
            player.addPlayerListener(this);
            // The media plays once, and reaching the end marks the form as ended.
            player.setLoopCount(1);
			// Each setStatus call may read the duration, so the gauge can switch from indefinite
			// to determinate once the player knows the length.
			setStatus("Fetching");
            player.prefetch();
            setStatus("Buffering");
            player.realize();
            String ct = player.getContentType();
            // Video content gets a display item only when video support was found. Without it, the
            // media plays with no picture.
            if ( ct.startsWith("video/") && videoPlayer != null){
                videoPlayer.attachVideo(player, this);
			}

			setStatus("Starting");
            player.start();
            setStatus("Playing");
			// The Volume and Mute commands are offered only when the player exposes a
			// VolumeControl.
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		} catch (Exception ex) {
            result = false;
        }
		if (result) {
	    	addCommand(stopCommand);
	    	if (volumeControl != null) {
	    		addCommand(volumeCommand);
	    		addCommand(muteCommand);
	    	}
	    }
        return result;
    }
    
    /**
     * This method handles commands related to the Media Player, such as
     * Stop, Volume, and Back commands.
     * 
     * @param c the command
     * @param d the screen the command came from
     */
    public final void commandAction(Command c, Displayable d) {
		if (c == stopCommand) {
			if (player != null) {
				player.close();
	        	player = null;
			}
			removeCommand(stopCommand);
		} else if (c == volumeCommand) {
			volumeForm = PicoFinance.createForm("Volume");
			// The gauge has steps 0 to 10, and the control level 0 to 100 maps to it in tens. For
			// example, level 57 shows as 5.
			volumeGauge = new Gauge(null, true, 10, volumeControl.getLevel() / 10);
			volumeForm.append(volumeGauge);
			volumeForm.addCommand(backCommand);
			volumeForm.setCommandListener(this);
			volumeForm.setItemStateListener(this);
			display.setCurrent(volumeForm);
		} else if (c == muteCommand) {
			volumeControl.setMute(true);
			removeCommand(muteCommand);
			addCommand(unmuteCommand);
		} else if (c == unmuteCommand) {
			volumeControl.setMute(false);
			removeCommand(unmuteCommand);
			addCommand(muteCommand);
		} else if (c == backCommand) {
			// Back on the volume form returns here. Back on this form shuts the player down.
			if (d == volumeForm)
				display.setCurrent(this);
			else
				shutdown(true);
		} else if (videoPlayer != null) {
			videoPlayer.handleCommand(c);
		}	
	}
	
	public final void itemStateChanged(Item item) {
		if (item == volumeGauge) {
			// Changing the volume first lifts any mute so the new level is heard. For example,
			// step 7 sets level 70.
			if (volumeControl.isMuted())
				commandAction(unmuteCommand, this);
			volumeControl.setLevel(volumeGauge.getValue() * 10);
		}
	}
	
	/**
	 * This gets called when we start the playing of the audio. During
	 * this time, we figure out the length of the audio, if it is 
	 * possible, by reading the player's duration. An unknown
	 * length of indeterminate progress bar is displayed if the length
	 * of the audio is unknown. 
	 * 
	 * @param s the status label
	 */
	private void setStatus(String s) {
		// The duration is fixed only once. After that, each call changes only the label.
		if (unitDuration == -1) {
			duration = player.getDuration();
			if (duration == Player.TIME_UNKNOWN) {
				if (progressGauge == null) {
					// When the length is unknown, an endlessly running gauge is shown, and it is
					// added only once.
					progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
					progressIndex = append(progressGauge);
				}
			} else {
				// This audio have a determinate length
				if (progressGauge != null)
					delete(progressIndex);
				// The gauge has 100 units. For example, 30,000,000 microseconds gives 300,000
				// microseconds per unit.
				unitDuration = duration / 100;
				progressGauge = new Gauge(null, false, 100, 0);
				progressIndex = append(progressGauge);
				
				// The position is polled every second, starting at once.
				timer = new Timer();
		        timer.schedule(new ProgressTask(this), 0l, 1000l);
			}
		}
		if (progressGauge != null)
			progressGauge.setLabel(s);
	}
	
	public final void playerUpdate(Player p, String event, Object eventData) {
		// Stopping and reaching the end both set ended, which halts ProgressTask updates.
		if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
			ended = true;
			removeCommand(stopCommand);
			if (progressGauge != null) {
				// An unknown length ends at 0 and a known one ends at 100.
				if (duration == Player.TIME_UNKNOWN)
					progressGauge.setValue(0);
				else
					progressGauge.setValue(100);
				progressGauge.setLabel("Done");
			}
		}
	}
}
