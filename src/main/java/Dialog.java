/**
 * Shows a modal message screen: a caption drawn through a MenuItem and a body text laid out in
 * rows, scrolled one row at a time, with cancel, OK and two hotkey command codes sent to the
 * owning CommandScreen. onKey and onPointer only turn input into commands, or set scroll flags and
 * request a frame. onPaint applies those flags, measures the rows on its first refreshed frame and
 * draws. Input is ignored until onPaint has counted two refreshed frames, the second of which also
 * starts the owner's background task.
 */
final class Dialog
extends Screen {

    @Override
    public final void onKey(int key) {
        if (this.frames < 2) {
            return;
        }
        // Keys 56, 50, 53, 52 and 54 are folded into the internal codes 11, 10, 1, 12 and 13
        // before any other check.
        if (key == 56) {
            key = 11;
        }
        if (key == 50) {
            key = 10;
        }
        if (key == 53) {
            key = 1;
        }
        if (key == 52) {
            key = 12;
        }
        if (key == 54) {
            key = 13;
        }
        // Key 4 becomes OK (1) and key 3 becomes cancel (2), but each is dropped when its soft key
        // is -1.
        if (key == 4) {
            if (this.rightSoftKey == -1) {
                return;
            }
            key = 1;
        }
        if (key == 3) {
            if (this.leftSoftKey == -1) {
                return;
            }
            key = 2;
        }
        // OK fires only on the last row: while another row start follows the selected row, it
        // turns into scroll down. With flag 65536, slots[0] is -1, so OK acts at once.
        if (key == 1 && this.slots[this.selectedRow + 1] >= 0) {
            key = 11;
        }
        // Cancel sets owner.backPressed before handleCommand and, unlike OK and the hotkeys, plays
        // no sound. A zero code falls through and does nothing.
        if (key == 2) {
            if (this.cancelCode != 0) {
                this.owner.backPressed = true;
                this.owner.handleCommand(this.cancelCode);
                return;
            }
        } else if (key == 1) {
            if (this.okCode != 0) {
                this.owner.handleCommand(this.okCode);
                this.host.soundPlayer.play(this.host.soundSelect, 50, 0L);
                return;
            }
        } else if (key == 12 && this.titleItem.leftCommand != 0) {
            this.owner.handleCommand(this.titleItem.leftCommand);
            this.host.soundPlayer.play(this.host.soundSelect, 50, 0L);
            return;
        }
        if (key == 13 && this.titleItem.rightCommand != 0) {
            this.owner.handleCommand(this.titleItem.rightCommand);
            this.host.soundPlayer.play(this.host.soundSelect, 50, 0L);
            return;
        }
        // Scrolling is deferred; the flag is applied by the next onPaint.
        if (key == 10) {
            this.scrollUpPending = true;
            this.host.requestFrame();
            return;
        }
        if (key == 11) {
            this.scrollDownPending = true;
            this.host.requestFrame();
        }
    }

    @Override
    public final void onPaint() {
        boolean refresh;
        block10 : {
            long now = this.host.time();
            // A frame counts as refreshed only 200 ms or more after owner.pressIgnoreTime. If the
            // clock reads earlier than that time, the time is reset to now, which restarts the
            // wait.
            refresh = now - this.owner.pressIgnoreTime >= 200L;
            if (now - this.owner.pressIgnoreTime < 0L) {
                this.owner.pressIgnoreTime = now;
            }
            // frames grows only on refreshed frames, so the background task runs once, when frames
            // reaches 2.
            if (refresh && ++this.frames == 2) {
                this.owner.runBackgroundTask(this.owner.command);
            }
            this.host.drawMenuItem(this.titleItem, this.titleItem.flags);
            this.host.drawMenuFrame();
            // Flag 65536 or a non-refreshed frame skips the header and keeps the previous
            // headerHeight.
            if ((this.flags & 65536) != 0 || !refresh) break block10;
            this.headerHeight = this.host.drawHeader(true, 0 + this.host.boxX[0], 0 + this.host.boxY[0]);
        }
        if ((this.flags & 65536) == 0 && refresh) {
            this.host.largeFont.selectClosestSlot(394758, 16777215, 0);
            // selectedRow below 0 means the rows are not measured yet. drawSlot with draw false
            // fills slots until the first negative entry, leaving rowCount as the number of rows.
            // So layoutText must return a negative start after the last row, and the 128-entry
            // array caps the row count.
            if (this.selectedRow < 0) {
                this.rowCount = 0;
                do {
                    this.drawSlot(this.rowCount++, false);
                } while (this.slots[this.rowCount] >= 0);
                this.selectedRow = 0;
            } else {
                // Each flag moves the selection at most one row per frame; scrolling down stops
                // when no next row start exists.
                if (this.scrollUpPending) {
                    if (this.selectedRow > 0) {
                        --this.selectedRow;
                    }
                    this.scrollUpPending = false;
                }
                if (this.scrollDownPending) {
                    if (this.slots[this.selectedRow + 1] >= 0) {
                        ++this.selectedRow;
                    }
                    this.scrollDownPending = false;
                }
            }
            this.host.largeFont.selectClosestSlot(394758, 16777215, 0);
            this.drawSlot(this.selectedRow, true);
        }
        this.host.drawSoftKeyArrows(16777215, this.leftSoftKey, this.rightSoftKey, 0);
        if ((this.flags & 65536) == 0 && refresh) {
            this.host.drawMenuItem(this.titleItem, this.titleItem.flags | 16384);
            int barX = this.host.boxX[0] + (this.host.boxWidth[0] >> 1);
            int barY = this.host.boxY[0] + 4;
            int barHeight = this.host.boxHeight[0] - 8;
            this.host.drawScrollIndicators(this.rowCount, this.selectedRow, 1, barX, barY + this.headerHeight, barHeight - this.headerHeight, 12784403, 15584005);
        }
        // The 50 ms reschedule keeps frames coming, so refresh and frames advance without any
        // input.
        this.host.scheduleFrame(50L, true);
    }

    @Override
    public final void onPointer(int action) {
        // Only a release (action 2) that is not a tap counts. A pure horizontal swipe sends 13 or
        // 12, a pure vertical one sends 11 or 10, and a diagonal swipe sends nothing.
        if (action == 2 && !this.host.tapping) {
            if (this.host.swipeY == 0 && this.host.swipeX != 0) {
                if (this.host.swipeX == -1) {
                    this.host.dispatchCommand(13);
                    return;
                }
                this.host.dispatchCommand(12);
                return;
            }
            if (this.host.swipeY != 0 && this.host.swipeX == 0) {
                if (this.host.swipeY == -1) {
                    this.host.dispatchCommand(11);
                    return;
                }
                this.host.dispatchCommand(10);
            }
        }
    }

    /**
     * Lays out one body row inside the box, inset by 3 horizontally and by 2 below the header,
     * starting from slots[row]; with draw false it only measures. Flag 32768 centres the text at
     * the box middle with align 17 instead of 20.
     */
    private void drawSlot(int row, boolean draw) {
        int x = this.host.boxX[0] + 3;
        int y = this.host.boxY[0] + 2 + this.headerHeight;
        int width = this.host.boxWidth[0] - 6;
        int height = this.host.boxHeight[0] - 4 - this.headerHeight;
        this.host.wrapPending = true;
        int align = 20;
        if ((this.flags & 32768) != 0) {
            x += width >> 1;
            align = 17;
        }
        // each slot stores where the following row starts
        this.slots[row + 1] = this.host.layoutText(draw, this.bodyText, x, y, width, height, 0, 0, 4, 0, align, this.slots[row]);
    }

    public Dialog(gs60sol4 game, CommandScreen commandScreen, String caption, String body, int cancelCode, int leftSoftKey, int okCode, int rightSoftKey, int flags) {
        super(game);
        // slots[0] = 0 starts the text at offset 0, and selectedRow -1 makes the first refreshed
        // onPaint measure every row.
        this.slots = new int[128];
        this.flags = flags;
        this.owner = commandScreen;
        this.titleItem = new MenuItem(null, caption, 0, 0, 0, this.flags | 4096);
        this.bodyText = body;
        this.cancelCode = cancelCode;
        this.okCode = okCode;
        this.slots[0] = 0;
        this.selectedRow = -1;
        if ((this.flags & 65536) != 0) {
            this.slots[0] = -1;
        }
        this.scrollUpPending = false;
        this.scrollDownPending = false;
        this.rightSoftKey = rightSoftKey;
        this.leftSoftKey = leftSoftKey;
        this.frames = 0;
        this.enabled = true;
    }

    /**
     * These are the commands for keys 12 and 13 in onKey; 0 leaves a hotkey inactive.
     */
    public final void setHotkeys(int leftCommand, int rightCommand) {
        this.titleItem.leftCommand = leftCommand;
        this.titleItem.rightCommand = rightCommand;
    }

    private CommandScreen owner;
    private int flags;
    private MenuItem titleItem;
    private int[] slots;
    private String bodyText;
    private int rowCount;
    private int selectedRow;
    private boolean scrollUpPending;
    private boolean scrollDownPending;
    private int cancelCode;
    private int okCode;
    private int rightSoftKey;
    private int leftSoftKey;
    private int frames;
    private int headerHeight;
}
