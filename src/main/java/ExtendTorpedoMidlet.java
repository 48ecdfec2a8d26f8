/*
 * Puts the AdvertTorpedoLi screen in front of the game when it reports itself as a start screen.
 * startApp shows it and keeps the displayable that was current before. startOriginApp later puts
 * that displayable back, or starts the game through the superclass when none was kept.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends TheMidlet
{
    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    Displayable originCanvas = Display.getDisplay(this).getCurrent();

    public void destroyApp(boolean unconditional)
    {
        super.destroyApp(unconditional);
    }

    public void pauseApp()
    {
        super.pauseApp();
    }

    public void startApp()
    {
        Displayable cur = Display.getDisplay(this).getCurrent();
        if(originCanvas == advSlip)
        {
            super.startApp();
            return;
        }
        if(cur != null && originCanvas == null)
            originCanvas = cur;
        if(advSlip.isStartScreen())
        {
            Display.getDisplay(this).setCurrent(advSlip);
        } else
        {
            super.startApp();
        }
    }

    public void startOriginApp()
    {
        if(originCanvas == null)
        {
            super.startApp();
            // Reads the current displayable over and over until super.startApp has put up
            // something other than advSlip.
            for(originCanvas = Display.getDisplay(this).getCurrent(); originCanvas == advSlip; originCanvas = Display.getDisplay(this).getCurrent());
        }
        Display.getDisplay(this).setCurrent(originCanvas);
        if(!originCanvas.isShown())
            super.startApp();
    }

    public void destroyOriginApp()
    {
        destroyApp(true);
    }
}
