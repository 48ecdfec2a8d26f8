/*
 * Forwards MIDlet lifecycle calls to the canvas engine: start runs its loop, pause flags it, and
 * destroy saves before dropping it.
 */
import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet {

	AlphaSnakeCanvas engine = new AlphaSnakeCanvas(this);

	public void startApp() {
		if( engine != null )
			engine.startLoop();
	}

	public void pauseApp() {
		if( engine != null )
			engine.paused = true;
	}

	public void destroyApp( boolean unconditional ) {
		if( engine != null )
			engine.saveOnExit();
		// Once engine is null, later lifecycle calls do nothing, so the save runs only once.
		engine = null;
	}

	public final void exit() {
		destroyApp( false );
		notifyDestroyed();
	}
}
