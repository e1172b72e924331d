/*
 * Stand-in for JSR-135's VideoControl, which MicroEmulator 2.0.4 does not have:
 * only the members that com.weldatec.video.a uses.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);

	/**
	 * Unlike JSR-135's VideoControl, this declares only these two methods, not the size, location
	 * or snapshot ones.
	 */
	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

}
