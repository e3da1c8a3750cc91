/*
 * Shows a scrollable list menu: it lays out rows for the MenuItem entries in a vector, moves an
 * active item by keys or pointer, and paints rows, radio markers, soft keys and scroll indicators
 * through the host. onStart with reason 1 computes row geometry, the starting active item and the
 * visible window. onKey and onPointer then move _activeItem and _firstVisibleItem, and onPaint
 * draws from those same fields. Selections, back and hotkey actions go to the owning
 * CommandScreen. Items should be added before onStart, since _menuLength is read from the vector
 * only there.
 */
import java.util.Vector;

final class MenuList extends Screen {

    /**
     * The title item holds the menu name with flag 0x1000 added to the given flags. A
     * _firstVisibleItem of -1 means the window has not been placed yet, so onStart centres it on
     * the active item.
     */
    public MenuList(gs60sol4 game, CommandScreen screen, String name, int backCommand, int markerStyle, int flags) {
        super(game);
        items = new Vector();
        _flags = flags;
        owner = screen;
        _backCommand = backCommand;
        _markerStyle = markerStyle;
        _checkedItem = 0;
        _initialItem = 0;
        _firstVisibleItem = -1;
        _titleItem = new MenuItem(null, name, 0, 0, 0, _flags | 0x1000);
        enabled = true;
        _pressed = false;
        _activation = false;
    }

    /**
     * Only reason 1 recomputes the layout; any other reason keeps the previous geometry and
     * position, though the back-command flag below is still applied.
     */
    public final void onStart(int reason) {
        long now = host.time();
        if(reason == 1) {
            _menuLength = items.size();
            host.drawMenuItem(_titleItem, _titleItem.flags);
            int available = host.boxHeight[0] - 4;
            _headerHeight = host.drawHeader(false, host.boxX[0], host.boxY[0]);
            available -= _headerHeight;
            _rowHeight = host.font.height + 10;
            _maxHeight = _rowHeight - 2;
            // Called with drawing off, so it only measures and returns the packed icon size.
            int iconSize = owner.drawItemIcon(owner.command, false, 0, 0, 0);
            // the upper half carries the icon width, the lower half its height
            _iconWidth = iconSize >> 16;
            _iconHeight = (short)iconSize;
            // Example: row 20 and icon 24 give a text offset of ((24-20)>>1)+1 = 3, a row height
            // of 26 and a max height of 24.
            if(_iconHeight > _rowHeight - 2) {
                _textOffsetY = (_iconHeight - _rowHeight >> 1) + 1;
                _rowHeight = _iconHeight + 2;
                _maxHeight = _iconHeight;
            } else
            {
                _textOffsetY = 0;
            }
            if(_iconWidth != 0)
            {
                // Leaves a 3-pixel gap between icon and text, but only when there is an icon.
                _iconWidth += 3;
            }
            // Example: 100 px available and 26 px rows give 3 visible rows.
            rowsVisible = available / _rowHeight;
            _scrollable = true;
            if(rowsVisible >= _menuLength)
            {
                rowsVisible = _menuLength;
                _scrollable = false;
            }
            _baseRowHeight = _rowHeight;
            if(rowsVisible < _menuLength) {
                // spread the leftover space evenly between the rows
                int spare = available - rowsVisible * _rowHeight;
                // Example: 100 px with 3 rows of 26 leaves 22 px spare, so each row grows by 22/4
                // = 5 to 31. _baseRowHeight keeps the unstretched 26 for centring icons and
                // markers.
                _rowHeight += spare / (rowsVisible + 1);
            }
            // This holds the y of the first row; pointer hit tests in onPointer
            // depend on it.
            _firstRowY = host.boxY[0] + 2 + (available - rowsVisible * _rowHeight >> 1);
            // The header height is added after centring, so the row block sits below the header.
            _firstRowY += _headerHeight;
            // -1 makes onPaint measure the labels again and recompute the text column.
            _textX = -1;
            _activeItem = _initialItem;
            // skip disabled items
            while((((MenuItem)items.elementAt(_activeItem)).flags & 0x20000) != 0) {
                _activeItem = (_activeItem + 1) % _menuLength;
            }
            if(_firstVisibleItem < 0) {
                // Centres the active item. For example, item 7 with 5 rows gives a first row of 7
                // - 2 = 5.
                _firstVisibleItem = _activeItem - (rowsVisible - 1 >> 1);
            }
            // Pulls the window back so it does not run past the last item, then clamps it at 0 for
            // short menus.
            while(_firstVisibleItem + rowsVisible > _menuLength) {
                _firstVisibleItem--;
            }
            if(_firstVisibleItem < 0)
                _firstVisibleItem = 0;
            _activeItemTime = now;
        }
        if(_backCommand == -1)
            _flags |= 0x80000;
    }

    public final void onKey(int keyCode) {
        // Keypad digits given as character codes are mapped onto navigation codes: '8' to 11
        // (down), '2' to 10 (up), '5' to 1 (select), and '4' and '6' to the hotkey codes 12 and
        // 13.
        long now = host.time();
        if(keyCode == 56) {
            keyCode = 11;
        }
        if(keyCode == 50) {
            keyCode = 10;
        }
        if(keyCode == 53) {
            keyCode = 1;
        }
        if(keyCode == 52) {
            keyCode = 12;
        }
        if(keyCode == 54) {
            keyCode = 13;
        }
        MenuItem menuItem = (MenuItem)items.elementAt(_activeItem);
        host.requestFrame();
        // Codes 1 and 4 select, but only for a visible item. The owner first gets the index,
        // action and option, then the item's command if it is nonzero.
        if(keyCode == 1 || keyCode == 4) {
            if(menuItem.visible) {
                owner.handleInput(_activeItem, menuItem.action, menuItem.option);
                if(menuItem.command != 0)
                    owner.handleCommand(menuItem.command);
                host.soundPlayer.play(host.soundSelect, 50, 0L);
            }
            return;
        }
        // Codes 2 and 3 go back only when a back command is set. backPressed is set before the
        // owner handles the command.
        if(_backCommand != 0 && (keyCode == 2 || keyCode == 3)) {
            owner.backPressed = true;
            owner.handleCommand(_backCommand);
            return;
        }
        if(keyCode == 12 && _titleItem.leftCommand != 0) {
            owner.handleCommand(_titleItem.leftCommand);
            host.soundPlayer.play(host.soundSelect, 50, 0L);
            return;
        }
        if(keyCode == 13 && _titleItem.rightCommand != 0) {
            owner.handleCommand(_titleItem.rightCommand);
            host.soundPlayer.play(host.soundSelect, 50, 0L);
            return;
        }
        if(keyCode == 10 || keyCode == 11) {
            // Up and down move the active item by one, scroll the window when it leaves it, and
            // wrap at both ends; disabled items are skipped, which loops forever if all are disabled.
            do {
                if(keyCode == 10) {
                    _activeItem--;
                    if(_activeItem < 0) {
                        _activeItem = _menuLength - 1;
                        // Wrapping up from the first item jumps to the last one and shows the last
                        // full window.
                        _firstVisibleItem = _menuLength - rowsVisible;
                    } else
                    if(_activeItem < _firstVisibleItem)
                        _firstVisibleItem--;
                } else {
                    _activeItem++;
                    if(_activeItem >= _menuLength) {
                        _activeItem = 0;
                        _firstVisibleItem = 0;
                    } else
                    if(_activeItem >= _firstVisibleItem + rowsVisible)
                        _firstVisibleItem++;
                }
            } while((((MenuItem)items.elementAt(_activeItem)).flags & 0x20000) != 0);
            // Resetting the active time and the new item's lastTime restarts both the 500 ms pause
            // and the label scrolling in onPaint.
            _activeItemTime = now;
            ((MenuItem)items.elementAt(_activeItem)).lastTime = 0L;
        }
    }

    /**
     * Action 0 picks the row under the anchor, 1 drags and 2 releases. Within 200 ms of the
     * owner's pressIgnoreTime only _pressed is updated.
     */
    public final void onPointer(int action) {
        _pressed = action == 2 ? false : host.tapping;
        long now = host.time();
        if(now - owner.pressIgnoreTime >= 200L) {
            // Example: anchorY 80, _firstRowY 40 and row height 31 give row 1. Division truncates
            // toward zero, so a point slightly above the first row also gives 0; the negative
            // check below rejects it.
            int row = (host.anchorY - _firstRowY) / _rowHeight;
            if(row >= rowsVisible || host.anchorY - _firstRowY < 0 || host.anchorX < 0 + host.boxX[0] || host.anchorX > 0 + host.boxX[0] + host.boxWidth[0]) {
                row = -1;
                host.tapping = false;
            }
            if(action == 0 && row >= 0) {
                // A press makes even a disabled row active; the release check below is what keeps
                // a disabled row from being selected.
                _activeItem = row + _firstVisibleItem;
            }
            // A release over an enabled row is turned into a select key press, reusing
            // onKey.
            if(action == 2 && host.tapping && row >= 0 && (((MenuItem)items.elementAt(_activeItem)).flags & 0x20000) == 0)
                host.dispatchCommand(1);
            if(action == 1) {
                int drag = host.pointerY - host.anchorY;
                // A drag of one full row scrolls the window; anchorY is moved by a row so the
                // next step needs another full row of drag.
                if(drag >= _rowHeight) {
                    // Dragging down shows earlier items and pulls the active item back inside the
                    // window. At the top of the list the active item steps down instead.
                    if(_firstVisibleItem > 0) {
                        _firstVisibleItem--;
                        if(_activeItem >= _firstVisibleItem + rowsVisible)
                            _activeItem--;
                    } else
                    if(_activeItem < _menuLength - 1 && _activeItem < _firstVisibleItem + rowsVisible - 1) {
                        _activeItem++;
                    }
                    host.anchorY += _rowHeight;
                    _pressed = false;
                    return;
                }
                if(drag <= -_rowHeight) {
                    // This mirrors the branch above: dragging up shows later items, and at the end
                    // of the list the active item steps up.
                    if(_firstVisibleItem < _menuLength - rowsVisible) {
                        _firstVisibleItem++;
                        if(_activeItem < _firstVisibleItem)
                            _activeItem++;
                    } else
                    if(_activeItem > 0 && _activeItem > _firstVisibleItem) {
                        _activeItem--;
                    }
                    host.anchorY -= _rowHeight;
                    _pressed = false;
                }
            }
        }
    }

    public final void onPaint() {
        long now = host.time();
        // Rows are repainted only once 200 ms have passed since pressIgnoreTime. A pressIgnoreTime
        // in the future is reset to now, so that pause cannot last indefinitely.
        int refresh = now - owner.pressIgnoreTime >= 200L ? 1 : 0;
        if(now - owner.pressIgnoreTime < 0L)
            owner.pressIgnoreTime = now;
        host.largeFont.selectClosestSlot(526344, 16777215, 0);
        int markerSize;
        // Only marker style 1 draws a radio marker, sized to the font height minus 2.
        if(_markerStyle == 1) {
            markerSize = host.font.height - 2;
        } else {
            markerSize = 0;
        }
        host.drawMenuFrame();
        // Text column x is computed once, after layout resets _textX to -1; the width scan covers
        // labels and descriptions of all items.
        if(_textX < 0) {
            _selectedItem = 0;
            int widest = 0;
            for(int ix = 0; ix < _menuLength; ix++) {
                MenuItem menuItem = (MenuItem)items.elementAt(ix);
                int labelWidth;
                if((labelWidth = host.measureText(menuItem.label)) > widest)
                    widest = labelWidth;
                int descriptionWidth;
                if((descriptionWidth = host.measureText(menuItem.description)) > widest)
                    widest = descriptionWidth;
            }
            // Shifting happens after the sums. Example: box 176, widest 100, marker 14 and no icon
            // give (176-100+6+14)>>1 = 48.
            _textX = host.boxWidth[0] - widest + 6 + markerSize + _iconWidth >> 1;
            // Text is left-aligned just past the marker and icon unless flag 0x200000 asks for
            // centring and the centred position is not further left.
            if(_textX < markerSize + 6 + _iconWidth || (_flags & 0x200000) == 0)
                _textX = markerSize + 6 + _iconWidth;
            _firstRowY = _firstRowY;
            _textX += host.boxX[0];
        }
        // Header, rows, title and scroll indicators are skipped while flag 0x10000 is set or the
        // 200 ms pause is running.
        if((_flags & 0x10000) == 0 && refresh != 0) {
            host.drawHeader(true, 0 + host.boxX[0], 0 + host.boxY[0]);
            host.largeFont.selectClosestSlot(526344, 16777215, 0);
            int rowY = _firstRowY;
            int fillColor = 0;
            int ringColor = 0;
            // Text may run from the text column to 3 px before the box's right edge.
            int textWidth = host.boxWidth[0] - 3 - (_textX - host.boxX[0]);
            for(int row = _firstVisibleItem; row < _firstVisibleItem + rowsVisible; row++) {
                MenuItem menuItem = (MenuItem)items.elementAt(row);
                highlighted = true;
                // On a pointer device rows are drawn highlighted only while the pointer is held down
                // over the menu; with keys only the active row is always highlighted.
                if(host.tapEnabled && (!host.tapping || !_pressed)) {
                    highlighted = false;
                }
                if((menuItem.flags & 0x20000) != 0) {
                    highlighted = false;
                }
                // Every row gets its icon, vertically centred in the unstretched row height.
                owner.drawItemIcon(owner.command, true, _textX - _iconWidth, rowY + (_baseRowHeight - _iconHeight >> 1), row);
                // A fill of -1 means an empty ring. A checked row gets a white fill with a grey
                // ring; the highlighted active row otherwise gets a white ring.
                if(_activeItem == row && highlighted) {
                    if(_markerStyle != 0) {
                        if(_checkedItem == row) {
                            fillColor = 16777215;
                            ringColor = 8158332;
                        } else {
                            fillColor = -1;
                            ringColor = 16777215;
                        }
                    }
                    // The active row uses the item's foreground and background colours; other rows
                    // use its highlight and border colours.
                    host.largeFont.selectClosestSlot(menuItem.foreground, menuItem.background, 0);
                    // after a short pause long labels start scrolling
                    if(now - _activeItemTime > 500L) {
                        if(menuItem.lastTime == 0L) {
                            menuItem.lastTime = now;
                            menuItem.pageStart = 0;
                        }
                        host.drawMenuItemText(menuItem, _textX, rowY + 5 + _textOffsetY, textWidth, 20);
                    } else {
                        host.drawTruncated(menuItem.label, _textX, rowY + 5 + _textOffsetY, textWidth, 20);
                    }
                } else {
                    if(_checkedItem == row) {
                        fillColor = 16777215;
                        ringColor = 8158332;
                    } else {
                        fillColor = -1;
                        ringColor = 8158332;
                    }
                    host.largeFont.selectClosestSlot(menuItem.highlight, menuItem.border, 0);
                    host.drawTruncated(menuItem.label, _textX, rowY + 5 + _textOffsetY, textWidth, 20);
                }
                if(_markerStyle == 1) {
                    // radio marker: a ring drawn with 18.14 fixed-point radii, filled when checked
                    int centerX = _textX - 3 - (markerSize >> 1) - _iconWidth;
                    int centerY = rowY + (_baseRowHeight >> 1);
                    int radius = (markerSize >> 1) - 1;
                    boolean filled = fillColor != -1;
                    int inner = 0;
                    // 8192 is half a pixel in this format, so the ring spans radius ±0.5 and is
                    // about one pixel wide.
                    int innerRadius = (radius << 14) - 8192;
                    int outerRadius = (radius << 14) + 8192;
                    int innerSq = (int)((long)innerRadius * innerRadius >> 14);
                    int outerSq = (int)((long)outerRadius * outerRadius >> 14);
                    // Each step finds the inner and outer x extents at height dy and draws eight
                    // mirrored strips. The loop ends once dy drops below inner, because the
                    // vertical strips already cover the rest of the circle.
                    for(int dy = radius; dy >= inner; dy--) {
                        int dySq;
                        inner = (dySq = (int)((long)(dy << 14) * (dy << 14) >> 14)) <= innerSq
                                ? gs60sol4.isqrt(innerSq - dySq) + 8192 >> 14 : 0;
                        int outer;
                        // Near the top of the ring the inner extent can exceed the outer one, so
                        // it is clamped to keep strip widths non-negative.
                        if((outer = gs60sol4.isqrt(outerSq - dySq) + 8192 >> 14) < inner) {
                            inner = outer;
                        }
                        host.setColor(ringColor);
                        host.fillRectRot(centerX + inner, centerY + dy, outer - inner, 1);
                        host.fillRectRot(centerX - outer + 1, centerY + dy, outer - inner, 1);
                        host.fillRectRot(centerX + inner, centerY - dy, outer - inner, 1);
                        host.fillRectRot(centerX - outer + 1, centerY - dy, outer - inner, 1);
                        host.fillRectRot(centerX + dy, centerY + inner, 1, outer - inner);
                        host.fillRectRot(centerX + dy, centerY - outer + 1, 1, outer - inner);
                        host.fillRectRot(centerX - dy, centerY + inner, 1, outer - inner);
                        host.fillRectRot(centerX - dy, centerY - outer + 1, 1, outer - inner);
                        if(filled) {
                            host.setColor(fillColor);
                            if(inner > 0) {
                                host.fillRectRot(centerX - inner + 1, centerY + dy, (inner << 1) - 1, 1);
                                host.fillRectRot(centerX - inner + 1, centerY - dy, (inner << 1) - 1, 1);
                            }
                            // This rectangle fills the interior between the ring's inner edges at
                            // this height.
                            host.fillRectRot(centerX - dy, centerY - inner + 1, (dy << 1) + 1, (inner << 1) - 1);
                        }
                    }
                }
                // Rows step by the stretched height, matching the hit test in onPointer.
                rowY += _rowHeight;
            }
        }
        // -1 means no left arrow is drawn.
        int leftKey = -1;
        if(_backCommand != 0) {
            // The left soft key shows code 3 when flag 0x80000 is set, which onStart sets when
            // _backCommand is -1.
            leftKey = (_flags & 0x80000) != 0 ? 3 : 0;
        }
        items.elementAt(_activeItem);
        int rightKey = -1;
        int itemKey;
        // A positive rightSoftKeyIcon on the active item sets the right arrow; flag 0x10 overrides
        // it with 2.
        if((itemKey = ((MenuItem)items.elementAt(_activeItem)).rightSoftKeyIcon) > 0) {
            rightKey = itemKey;
        }
        if((_flags & 0x10) != 0) {
            rightKey = 2;
        }
        host.drawSoftKeyArrows(16777215, leftKey, rightKey, 0);
        if((_flags & 0x10000) == 0 && refresh != 0) {
            // The title is drawn again with 0x4000 added, on top of the rows.
            host.drawMenuItem(_titleItem, _titleItem.flags | 0x4000);
            if(_scrollable) {
                host.drawScrollIndicators(_menuLength, _firstVisibleItem, rowsVisible, host.boxX[0] + (host.boxWidth[0] >> 1), host.boxY[0] + 4 + _headerHeight, host.boxHeight[0] - 8 - _headerHeight,
                        12784403, 15584005);
            }
        }
        // A new frame is scheduled every 50 ms, so the pause, label scrolling and pointer
        // highlight keep updating.
        host.scheduleFrame(50L, true);
    }

    /**
     * Does a linear search on option and keeps the first match. With no match the result is -1,
     * which no row index equals, so nothing is drawn as checked.
     */
    public final void setCheckedValue(int value) {
        _checkedItem = 0;
        while(_checkedItem < items.size()) {
            MenuItem menuItem = (MenuItem)items.elementAt(_checkedItem);
            if(menuItem.option == value)
                return;
            _checkedItem++;
        }
        _checkedItem = -1;
    }

    /**
     * The item takes whatever nextItemIcon the host's menus hold at the moment it is added.
     */
    public final void addItem(MenuItem menuitem) {
        items.addElement(menuitem);
        menuitem.icon = host.menus.nextItemIcon;
    }

    /**
     * The title item's left and right commands are what onKey sends for codes 12 and 13; a zero
     * there turns that key off.
     */
    public final void setHotkeys(int leftCommand, int rightCommand) {
        _titleItem.leftCommand = 174;
        _titleItem.rightCommand = 175;
    }

    /**
     * Takes effect at the next onStart with reason 1, where it must be a valid index into items.
     */
    public final void setInitialItem(int initialItem) {
        _initialItem = initialItem;
    }

    public final void onStop(int value) {
    }

    private CommandScreen owner;

    public Vector items;

    private int _backCommand;

    private MenuItem _titleItem;

    private int _markerStyle;

    private int rowsVisible;

    private int _menuLength;

    private int _firstRowY;

    /**
     * -1 means the text column must be computed again on the next paint.
     */
    private int _textX;

    private boolean _scrollable;

    private int _flags;

    public int _activeItem;

    private int _initialItem;

    private int _firstVisibleItem;

    private long _activeItemTime;

    /**
     * Index of the row drawn as checked, or -1 when no item has the value set.
     */
    private int _checkedItem;

    private int _rowHeight;

    /**
     * Row height before spare space was spread; icons and markers are centred within it.
     */
    private int _baseRowHeight;

    private int _iconHeight;

    private int _iconWidth;

    private int _textOffsetY;

    private int _maxHeight;

    private int _selectedItem;

    private int _headerHeight;

    /**
     * True while the pointer is held on the menu; onPaint highlights rows on pointer devices only
     * then.
     */
    private boolean _pressed;

    private boolean _activation;

    public boolean highlighted;
}
