/*
 * Builds the puzzle canvas once at construction and makes it the current display whenever the
 * MIDlet starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Abcpuzzle extends MIDlet {

	private PuzzleCanvas canvas;
	
	public Abcpuzzle () {
		canvas = new PuzzleCanvas (this);
	}

	public void startApp(){
		Display display = Display.getDisplay (this);
		display.setCurrent (canvas);
	}

	public void pauseApp(){
	}

	public void destroyApp (boolean unconditional){
	}
}
