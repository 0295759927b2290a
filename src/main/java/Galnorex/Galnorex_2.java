/*
 * Runs the MIDlet, which creates a Solo21Canvas, starts it on its own thread in the constructor,
 * shows it when the app starts, and saves the game and clears its started flag when destroyed.
 */
package Galnorex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Galnorex_2 extends MIDlet implements CommandListener
{
	Display display;
	Solo21Canvas canvas;

	public static void main( String[] args ) { }

	public Galnorex_2() {
		this.display = Display.getDisplay( this );
		this.canvas = new Solo21Canvas( display, this );

		new Thread( canvas ).start();
	}


	/**
	 * Returns -1 when the UserId property is absent; a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	public int getUserId() {
		String userId = this.getAppProperty( "UserId" );
		if( userId == null ) {
			return -1;
		}

		return Integer.parseInt( userId );
	}

	public void startApp() {
		this.canvas.started = true;
		this.display.setCurrent( canvas );
	}

	/**
	 * Saves before clearing started, so the save runs while the canvas still counts as started.
	 */
	public void destroyApp(boolean unconditional) {
		this.canvas.saveGame();
		this.canvas.started = false;
		this.display.setCurrent( null );
	}

	public void pauseApp() { }

	public void showCanvas() {
		this.display.setCurrent( this.canvas );
	}

	public void commandAction( Command c, Displayable d ) {  }

}
