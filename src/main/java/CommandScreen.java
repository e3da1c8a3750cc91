import javax.microedition.lcdui.Image;

abstract class CommandScreen
{

    public CommandScreen(gs60sol4 owner)
    {
        this.owner = owner;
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
        pressIgnoreTime = owner.time() + 10000L;
        // -1 always goes back and clears the press state, without looking up callbacks.
        if(i == -1)
        {
            bPressed = false;
            owner.quit();
        } else
        if(i != 0)
        {
            Screen cbvector1;
            if((cbvector1 = lookupCommand(i)) != null)
                owner.setScreen(cbvector1);
            else
            if(owner.pendingScreen != null && !owner.pendingScreen.enabled)
                myText = null;
        }
        // A pending back press is cleared and plays the back sound.
        if(bPressed)
        {
            bPressed = false;
            owner.timer.play(owner.soundBack, 50, 0L);
        }
    }

    protected abstract Screen lookupCommand(int i);

    public abstract void handleInput(int i, int j, int k);

    public abstract void appendText(int i, StringBuffer stringbuffer);

    public abstract void setCursor(int i);

    public int computeValue(int i, boolean flag, int j, int k, int l)
    {
        return 0;
    }

    public abstract void update();

    protected gs60sol4 owner;
    public int command;
    public boolean bPressed;
    public Image myText;
    public int index;
    public long pressIgnoreTime;
}
