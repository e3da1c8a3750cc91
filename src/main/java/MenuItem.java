final class MenuItem {
    /**
     * A null description falls back to the label.
     */
    public MenuItem(String labelText, String descriptionText, int selectCommand, int selectAction, int actionOption, int itemFlags) {
        lastTime = 0L;
        label = labelText;
        description = descriptionText == null ? labelText : descriptionText;
        x = selectCommand;
        y = selectAction;
        width = actionOption;
        height = itemFlags;
        scrollX = 0;
        scrollY = 0;
        visible = true;
        // Colours are packed 0xRRGGBB ints; 7077888 is 0x6C0000.
        background = 7077888;
        foreground = 0xffffff;
        border = 0xffffff;
        highlight = 526344;
        offsetW = 0;
        offsetH = 0;
        // -1 means no entry is selected.
        selected = -1;
    }

    public String label;
    public String description;
    public int x;
    public int y;
    public int width;
    public int height;
    public int scrollX;
    public int scrollY;
    public boolean visible;
    public int background;
    public int foreground;
    public int border;
    public int highlight;
    public int mode;
    public int offsetW;
    public int offsetH;
    public int selected;
    public long lastTime;
}
