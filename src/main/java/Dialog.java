final class Dialog
extends Screen {

    @Override
    public final void onKey(int n) {
        // Keys are ignored until two frames have been drawn past the 200 ms delay.
        if (this.frames < 2) {
            return;
        }
        // Key codes 56, 50, 53, 52 and 54 are mapped onto the internal codes 11, 10, 1, 12 and 13.
        if (n == 56) {
            n = 11;
        }
        if (n == 50) {
            n = 10;
        }
        if (n == 53) {
            n = 1;
        }
        if (n == 52) {
            n = 12;
        }
        if (n == 54) {
            n = 13;
        }
        if (n == 4) {
            if (this.prevCode == -1) {
                return;
            }
            n = 1;
        }
        if (n == 3) {
            if (this.nextCode == -1) {
                return;
            }
            n = 2;
        }
        // Confirm on a row that still has a following row scrolls down instead of confirming.
        if (n == 1 && this.slots[this.selectedRow + 1] >= 0) {
            n = 11;
        }
        if (n == 2) {
            if (this.cancelCode != 0) {
                // pending is set before the cancel command is handled.
                this.owner.bPressed = true;
                this.owner.handleCommand(this.cancelCode);
                return;
            }
        } else if (n == 1) {
            if (this.okCode != 0) {
                this.owner.handleCommand(this.okCode);
                this.host.timer.play(this.host.soundSelect, 50, 0L);
                return;
            }
        } else if (n == 12 && this.entry.offsetW != 0) {
            this.owner.handleCommand(this.entry.offsetW);
            this.host.timer.play(this.host.soundSelect, 50, 0L);
            return;
        }
        if (n == 13 && this.entry.offsetH != 0) {
            this.owner.handleCommand(this.entry.offsetH);
            this.host.timer.play(this.host.soundSelect, 50, 0L);
            return;
        }
        if (n == 10) {
            this.scrollUpPending = true;
            this.host.requestFrame();
            return;
        }
        if (n == 11) {
            this.scrollDownPending = true;
            this.host.requestFrame();
        }
    }

    @Override
    public final void onReset() {
        boolean bl;
        block10 : {
            long l = this.host.time();
            // Frames are drawn only 200 ms after the owner's deadline; a deadline in the future is
            // pulled back to now.
            bl = l - this.owner.pressIgnoreTime >= 200L;
            if (l - this.owner.pressIgnoreTime < 0L) {
                this.owner.pressIgnoreTime = l;
            }
            if (bl && ++this.frames == 2) {
                this.owner.setCursor(this.owner.command);
            }
            this.host.drawMenuItem(this.entry, this.entry.height);
            this.host.paintFrame();
            if ((this.flags & 65536) != 0 || !bl) break block10;
            this.textOffset = this.host.drawHeader(true, 0 + this.host.boxX[0], 0 + this.host.boxY[0]);
        }
        if ((this.flags & 65536) == 0 && bl) {
            this.host.largeFont.selectClosestSlot(394758, 16777215, 0);
            if (this.selectedRow < 0) {
                this.firstRow = 0;
                // The first pass draws rows until a slot holds a negative start, recording each
                // row's start offset.
                do {
                    this.drawSlot(this.firstRow++, false);
                } while (this.slots[this.firstRow] >= 0);
                this.selectedRow = 0;
            } else {
                if (this.scrollUpPending) {
                    if (this.selectedRow > 0) {
                        --this.selectedRow;
                    }
                    this.scrollUpPending = false;
                }
                if (this.scrollDownPending) {
                    // Moving down is allowed only if the next row has a recorded start.
                    if (this.slots[this.selectedRow + 1] >= 0) {
                        ++this.selectedRow;
                    }
                    this.scrollDownPending = false;
                }
            }
            this.host.largeFont.selectClosestSlot(394758, 16777215, 0);
            this.drawSlot(this.selectedRow, true);
        }
        this.host.drawSoftKeyArrows(16777215, this.nextCode, this.prevCode, 0);
        if ((this.flags & 65536) == 0 && bl) {
            this.host.drawMenuItem(this.entry, this.entry.height | 16384);
            int n = this.host.boxX[0] + (this.host.boxWidth[0] >> 1);
            int n2 = this.host.boxY[0] + 4;
            int n3 = this.host.boxHeight[0] - 8;
            this.host.drawScrollIndicators(this.firstRow, this.selectedRow, 1, n, n2 + this.textOffset, n3 - this.textOffset, 12784403, 15584005);
        }
        // Redraws keep coming every 50 ms while the menu is shown.
        this.host.scheduleFrame(50L, true);
    }

    @Override
    public final void onUpdate(int n) {
        // A swipe along one axis only is turned into a scroll or hotkey command; diagonal swipes
        // are ignored.
        if (n == 2 && !this.host.tapping) {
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

    private void drawSlot(int n, boolean bl) {
        int n2 = this.host.boxX[0] + 3;
        int n3 = this.host.boxY[0] + 2 + this.textOffset;
        int n4 = this.host.boxWidth[0] - 6;
        int n5 = this.host.boxHeight[0] - 4 - this.textOffset;
        this.host.wrapPending = true;
        int n6 = 20;
        // Flag 32768 draws the text from the middle of the area with style 17 instead of 20.
        if ((this.flags & 32768) != 0) {
            n2 += n4 >> 1;
            n6 = 17;
        }
        // each slot stores where the following row starts
        this.slots[n + 1] = this.host.layoutText(bl, this.title, n2, n3, n4, n5, 0, 0, 4, 0, n6, this.slots[n]);
    }

    public Dialog(gs60sol4 game, CommandScreen commandScreen, String string, String string2, int n2, int n3, int n4, int n5, int n6) {
        super(game);
        // At most 127 rows can be recorded, since slot n+1 is written for row n.
        this.slots = new int[128];
        this.flags = n6;
        this.owner = commandScreen;
        this.entry = new MenuItem(null, string, 0, 0, 0, this.flags | 4096);
        this.title = string2;
        this.cancelCode = n2;
        this.okCode = n4;
        this.slots[0] = 0;
        this.selectedRow = -1;
        if ((this.flags & 65536) != 0) {
            // Flag 65536 marks the list as having no text; a -1 start stops row drawing.
            this.slots[0] = -1;
        }
        this.scrollUpPending = false;
        this.scrollDownPending = false;
        this.prevCode = n5;
        this.nextCode = n3;
        this.frames = 0;
        this.enabled = true;
    }

    public final void setHotkeys(int n, int n2) {
        this.entry.offsetW = n;
        this.entry.offsetH = n2;
    }

    private CommandScreen owner;
    private int flags;
    private MenuItem entry;
    private int[] slots;
    private String title;
    private int firstRow;
    private int selectedRow;
    private boolean scrollUpPending;
    private boolean scrollDownPending;
    private int cancelCode;
    private int okCode;
    private int prevCode;
    private int nextCode;
    private int frames;
    private int textOffset;
}
