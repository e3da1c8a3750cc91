import javax.microedition.lcdui.Image;

abstract class CommandScreen
{

    public CommandScreen(gs60sol4 midlet)
    {
        this.midlet = midlet;
        bPressed = false;
    }

    /**
     * A zero command leaves the stored command unchanged but still pushes the press-ignore time
     * 10000 ms ahead.
     */
    public final void handleCommand(int i)
    {
        if(i != 0)
            command = i;
        pressIgnoreTime = midlet.currentTime() + 10000L;
        // -1 always goes back and clears the press state, without looking up callbacks.
        if(i == -1)
        {
            bPressed = false;
            midlet.goBack();
        } else
        if(i != 0)
        {
            Callbacks cbvector1;
            if((cbvector1 = lookupCommand(i)) != null)
                midlet.runCallbacks(cbvector1);
            else
            if(midlet.activeDialog != null && !midlet.activeDialog.dismissed)
                myText = null;
        }
        // A pending press is cleared and a repaint is scheduled after 50.
        if(bPressed)
        {
            bPressed = false;
            midlet.timer.schedule(midlet.repaintTask, 50, 0L);
        }
    }

    protected abstract Callbacks lookupCommand(int i);

    public abstract void handleInput(int i, int j, int k);

    public abstract void appendText(int i, StringBuffer stringbuffer);

    public abstract void setCursor(int i);

    public int computeValue(int i, boolean flag, int j, int k, int l)
    {
        return 0;
    }

    public abstract void update();

    protected gs60sol4 midlet;
    public int command;
    public boolean bPressed;
    public Image myText;
    public int curScreen;
    public long pressIgnoreTime;
}
