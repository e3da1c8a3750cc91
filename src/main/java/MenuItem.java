/**
 * Holds one menu entry as public fields: texts, command codes, paging offsets, colours and
 * soft-key settings, with defaults filled in by the constructor. Dialog uses one as its title and
 * sets leftCommand and rightCommand for its hotkeys.
 */
final class MenuItem {
    public MenuItem(String labelText, String descriptionText, int selectCommand, int selectAction, int actionOption, int itemFlags) {
        lastTime = 0L;
        label = labelText;
        // A null description falls back to the label; Dialog passes a null label, so its caption
        // is kept only in description.
        description = descriptionText == null ? labelText : descriptionText;
        command = selectCommand;
        action = selectAction;
        option = actionOption;
        flags = itemFlags;
        pageStart = 0;
        nextPageStart = 0;
        visible = true;
        background = 7077888;
        foreground = 0xffffff;
        border = 0xffffff;
        highlight = 526344;
        leftCommand = 0;
        rightCommand = 0;
        // -1 means no right soft-key icon.
        rightSoftKeyIcon = -1;
    }

    public String label;
    public String description;
    public int command;
    public int action;
    public int option;
    public int flags;
    public int pageStart;
    public int nextPageStart;
    public boolean visible;
    public int background;
    public int foreground;
    public int border;
    public int highlight;
    public int icon;
    public int leftCommand;
    public int rightCommand;
    public int rightSoftKeyIcon;
    public long lastTime;
}
