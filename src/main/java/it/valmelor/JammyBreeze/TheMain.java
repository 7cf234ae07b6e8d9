/*
 * Starts the MIDlet: the constructor builds the canvas, handing it this MIDlet, and shows it;
 * destroyApp clears the display before calling the canvas's Destroy; exit asks the platform to end
 * the MIDlet.
 */
package it.valmelor.JammyBreeze;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TheMain extends MIDlet
{
	private Display display = null;
	private TheCanvas canvas = new TheCanvas ( this );

	public TheMain ()
	{
		display = Display.getDisplay ( this );
		display.setCurrent ( canvas );
	}

	protected void startApp () throws MIDletStateChangeException
	{
	}

	protected void pauseApp ()
	{
	}

	protected void destroyApp ( boolean unconditional ) throws MIDletStateChangeException
	{
		display . setCurrent(null);
		canvas.Destroy();
	}

	public void exit()
	{
		notifyDestroyed();
	}
}
