import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the advert service that ExtendTorpedoMidlet wraps, which is not rebuilt here. It
 * never has an advert to show, so startApp starts the game directly. It draws nothing and calls
 * nothing.
 */
public class AdvertTorpedoLi extends Canvas {

    private static AdvertTorpedoLi instance;

    public static AdvertTorpedoLi Instance(MIDlet midlet) {
        if (instance == null) {
            instance = new AdvertTorpedoLi();
        }
        return instance;
    }

    public boolean isStartScreen() {
        return false;
    }

    protected void paint(Graphics g) {
    }
}
