/*
 * Base for the menu controller: handleCommand records a command, pushes pressIgnoreTime 10 seconds
 * ahead, and either quits on -1 or switches to the screen lookupCommand returns. Subclasses supply
 * the lookup, input, text entry, background tasks and backdrop.
 */
import javax.microedition.lcdui.Image;

abstract class CommandScreen
{

    public CommandScreen(gs60sol4 owner)
    {
        this.owner = owner;
        backPressed = false;
    }

    /**
     * Command 0 keeps the previous command and changes no screen, but it still moves
     * pressIgnoreTime and handles a pending back press. A null lookup with a disabled pending
     * screen drops softKeyImage.
     */
    public final void handleCommand(int newCommand)
    {
        if(newCommand != 0)
            command = newCommand;
        pressIgnoreTime = owner.time() + 10000L;
        if(newCommand == -1)
        {
            backPressed = false;
            owner.quit();
        } else
        if(newCommand != 0)
        {
            Screen screen;
            if((screen = lookupCommand(newCommand)) != null)
                owner.setScreen(screen);
            else
            if(owner.pendingScreen != null && !owner.pendingScreen.enabled)
                softKeyImage = null;
        }
        // A pending back press is cleared and plays the back sound.
        if(backPressed)
        {
            backPressed = false;
            owner.soundPlayer.play(owner.soundBack, 50, 0L);
        }
    }

    protected abstract Screen lookupCommand(int command);

    public abstract void handleInput(int selection, int action, int option);

    public abstract void receiveText(int id, StringBuffer text);

    public abstract void runBackgroundTask(int command);

    /**
     * The default draws nothing and returns 0.
     */
    public int drawItemIcon(int screen, boolean draw, int x, int y, int position)
    {
        return 0;
    }

    public abstract void drawBackdrop();

    protected gs60sol4 owner;
    public int command;
    public boolean backPressed;
    public Image softKeyImage;
    public int nextItemIcon;
    public long pressIgnoreTime;
}
