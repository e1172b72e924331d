package com.weldatec.video;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Video support loaded by name from VideoPlayerBase. It defines two commands –
 * full screen command and normal screen command.
 */
class a extends VideoPlayerBase {

    private VideoControl videoControl;

    private Command fullScreenCommand;
    private Command normalScreenCommand;

    private Form form;
    private boolean fullScreen;

    /**
     * This method initializes the VideoControl component with the
     * display, creates the new commands, and adds the full screen
     * command to the form. It returns true if the video
     * player was set up successfully.
     */
    public final boolean attachVideo(Player player, Form form) {
        // This returns false and adds nothing when the player has no VideoControl. The form then
        // shows no picture and no screen commands.
        boolean result = false;
        this.form = form;
        videoControl = (VideoControl)player.getControl("VideoControl");
        if (videoControl != null){
            // Under LCDUI, USE_GUI_PRIMITIVE with a null argument returns an Item, so the cast to
            // Item and the append hold.
            Item item = (Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
            this.form.append(item);
            // Both commands are created here, but only the full screen one is added. The two are
            // swapped on each toggle.
            fullScreenCommand = new Command("Full screen" , Command.SCREEN, 10);
            normalScreenCommand = new Command("Normal screen" , Command.SCREEN, 10);
            this.form.addCommand(fullScreenCommand);
            fullScreen = false;
            result = true;
        }
        return result;
    }

    /**
     * This method handles commands for the video. It adds the
     * appropriate screen command depending on the video player
     * state. If no MediaException occurs the video player is
     * resized.
     */
    public final void handleCommand(Command c) {
        boolean done;
        // Commands not created here are ignored, as is everything when no video was attached.
        if (c == fullScreenCommand || c == normalScreenCommand){
            done = true;
            if (videoControl != null){
                try {
                    // This flips the current mode. On MediaException, the flag and commands stay
                    // as they were, so they still match the screen.
                    videoControl.setDisplayFullScreen(!fullScreen);
                } catch ( MediaException me ){
                    done = false;
                }
                if (done){
                    fullScreen = !fullScreen;
                    if (fullScreen){
                        // Adding the new command before removing the old one means the form always
                        // has one of the two.
                        form.addCommand(normalScreenCommand);
                        form.removeCommand(fullScreenCommand);
                    } else {
                        form.addCommand(fullScreenCommand);
                        form.removeCommand(normalScreenCommand);
                    }
                }
            }
        }
    }
}
