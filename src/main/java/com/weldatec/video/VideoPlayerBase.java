package com.weldatec.video;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

/**
 * Base class for video support. The implementation is loaded by
 * name, and only when the media API is available.
 */
public abstract class VideoPlayerBase {

    /**
     * The instance is cached after the first successful load. A failure leaves it null, so the
     * next call tries again.
     */
    private static VideoPlayerBase instance = null;

    // Initialize the video player by setting up a VideoControl component on the form
    public abstract boolean attachVideo(Player player, Form form);

    // Handle a command from the screen through the VideoControl.
    public abstract void handleCommand(Command c);

    // Get the shared video support object; fails when the media API is missing
    public static VideoPlayerBase getInstance() throws ClassNotFoundException {
        if (instance == null){
            try {
                // Loading Manager first confirms the media API exists before the subclass that
                // uses it is loaded by name.
                Class.forName("javax.microedition.media.Manager");
                Class cls = Class.forName("com.weldatec.video.a");
                instance = (VideoPlayerBase)cls.newInstance();
            } catch (Throwable th){
                instance = null;
                throw new ClassNotFoundException("No JSR135");
            }
        }
        return instance;
    }
}
