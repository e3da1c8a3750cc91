/*
 * Runs the solitaire board screen for the host gs60sol4. onStart(1) loads the table and images,
 * sizes the layout through layoutBoard, pickCardSize and fitFont, and queues tutorial or intro
 * messages. onPaint then draws each frame (board, score HUD or soft-key buttons, cards, victory
 * effect, head message box), steps the game and schedules the next frame. onKey and onPointer turn
 * input into card-game calls, message-box handling, undo or menu commands. The screen shares two
 * pieces of state with the host: the messageBoxes queue, whose head's result field is used as the
 * box kind, and the per-game unlockedFlags, which switch key 4 between undo and select and choose
 * the right button's cell.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class BoardScreen extends Screen {

/**
 * Decoded from the packed cardSizes entry by pickCardSize; the delay is the 4-bit field plus 5000.
 */
private int cardSizeDelay;
/**
 * Size identifier from bits 18 and up of the slot; layoutBoard compares it with its first pick to
 * see when a spacing change forced a different card size.
 */
private int cardSizeId;
/**
 * Card size of the most recent pickCardSize; layoutBoard loads the card set and hand icon for this
 * size, not for whatever size a later probe left in cardGame.
 */
private int chosenCardWidth;
private int chosenCardHeight;
/**
 * Tutorial texts are shown one at a time: messageIndex points at the next unshown entry, and a
 * null entry ends the sequence, so three slots hold two texts plus the terminator.
 */
public int messageIndex;
public String[] messages = new String[3];
/**
 * Pixel offsets of the board, set by layoutBoard's measurement and passed to tableLayout.layout.
 */
public int boardLeft;
public int boardTop;
/**
 * Start of the 1.5-second HUD window, or 0 while that window has not started.
 */
private long hudFlashStart = 0;
/**
 * Time of the first painted frame, or 0 before it; the HUD's 5-second delay counts from it.
 */
public long startTime = 0;
/**
 * Horizontal offsets into the soft-key strip that pick which button cell each side draws; see
 * layoutButtons.
 */
private int leftButtonOffset;
private int rightButtonOffset;
/**
 * One cell of the five-cell soft-key strip, set by layoutButtons(false).
 */
private int buttonWidth;
private int buttonHeight;
/**
 * Width of one glyph in the 13-glyph /hud_numbers strip; digitStep is the distance between drawn
 * digits and equals it.
 */
private int digitAdvance;
private int digitHeight;
private int digitStep;
/**
 * Height of the soft-key strip image, used as the height of the bottom bar.
 */
private int barHeight;
/**
 * Created on the first frame that sees a won game and updated on every frame after that.
 */
private VictoryEffect victoryEffect = null;
/**
 * Set once the victory sound has been started, so onPaint starts it at most once while the flag
 * stays set.
 */
public boolean victoryPlayed = false;
/**
 * Records whether the game-over screen was left with a select key (true) or a menu key (false)
 * before command 8 goes to the menus.
 */
public boolean autoFlipRequested;
// Full redraw wanted on the next frame; handed to gs60sol4.fullRedraw at the start of each frame.
private boolean redrawRequested;
// Layout results of pickCardSize: the HUD flashes only while boardFillsHeight, when the board needs
// the full height, compact drops the score frame, boardAreaHeight bounds the font search.
private boolean boardFillsHeight;
private boolean compact;
public int boardAreaHeight;
// Digit glyph size of /hud_numbers: width and height are scratch space, size is the larger side
// plus 2.
private int glyphWidth;
private int glyphHeight;
private int glyphSize;
// Bit j allows card size gs60sol4.cardSizes[j]; all 13 sizes are allowed.
private int slotMask = 0x1FFF;

    public BoardScreen(gs60sol4 host) {
        super(host);
    }

    /**
     * Draws one frame in a fixed order: board, HUD, cards, then the victory effect. It then steps
     * the game and paints the head message box, and ends by scheduling the next frame.
     */
    public final void onPaint() {
        // The full-redraw request is consumed here, so a request raised during this frame, by the
        // HUD flash or by key handling, applies to the next frame.
        host.fullRedraw = redrawRequested;
        redrawRequested = false;
        // The score is read once at the start of the frame; the framed HUD prints this value.
        int score = host.cardGame.getScore();
        host.paintBoard();
        if (startTime == 0L) {
            startTime = host.time();
        }
        boolean drawHud = false;
        // While boardFillsHeight is set the HUD is hidden once 5 seconds after the first tick and
        // the 1.5 seconds after them have passed.
        if (boardFillsHeight && host.time() - startTime > 5000L) {
            // After the first 5 seconds the HUD stays visible for 1.5 more seconds
            if (hudFlashStart == 0L) {
                hudFlashStart = host.time();
            }
            if ((int) (host.time() - hudFlashStart) < 1500) {
                drawHud = true;
                // Each frame inside the 1.5-second window asks for a full redraw, so the first
                // frame after the window ends is also fully redrawn, now without the HUD.
                redrawRequested = true;
            }
        } else {
            drawHud = true;
        }
        if (drawHud) {
            int value = score;
            // Without a menu bar, a compact layout shows only the bare score in the top-right
            // corner.
            if (!host.hasMenuBar && compact) {
                drawCompactHud();
            } else if (host.cardGame.isAnimating) {
                // While the game animates, the OK image is centred at the bottom and the left
                // button shows the strip's fourth cell, with a rectangle tagged 2 added that is 12
                // pixels larger on each side.
                if (host.okImage != null) {
                    // The shift binds after the subtraction, so x = (screenWidth - imageWidth) /
                    // 2.
                    host.drawImageAt(host.okImage, host.screenWidth - host.okImage.getWidth() >> 1, host.screenHeight - host.okImage.getHeight());
                }
                int barY = host.screenHeight - buttonHeight;
                host.drawImageClipped(host.menus.softKeyImage, 10, barY, buttonWidth, buttonHeight, 10 - 3 * buttonWidth, barY);
                host.addRect(-2, barY - 12, buttonWidth + 24, buttonHeight + 24, 2, 24);
            } else {
                // Top of the score frame, one pixel below the top of the bottom bar.
                int hudY = host.screenHeight - barHeight + 1;
                if (host.hasMenuBar) {
                    // A kind-2 message box at the head of the queue switches both buttons to their
                    // alternate cells before they are drawn.
                    if (host.messageBoxes.size() != 0 && ((MessageBox) host.messageBoxes.firstElement()).result == 2) {
                        layoutButtons(true);
                    }
                    int left = leftButtonOffset;
                    int right = rightButtonOffset;
                    int barY = host.screenHeight - buttonHeight;
                    // The left button is hidden while a kind-1 box heads the queue; the right
                    // button is drawn in every case when there is a menu bar.
                    if (host.messageBoxes.size() == 0 || ((MessageBox) host.messageBoxes.firstElement()).result != 1) {
                        host.drawImageClipped(host.menus.softKeyImage, 10, barY, buttonWidth, buttonHeight, 10 - left, barY);
                        host.addRect(-2, barY - 12, buttonWidth + 24, buttonHeight + 24, 3, 24);
                    }
                    // The right button keeps the same 10-pixel margin from the right edge as the
                    // left button does from the left; its rectangle is tagged 4, the left one's 3.
                    host.drawImageClipped(host.menus.softKeyImage, host.screenWidth - 10 - buttonWidth, barY, buttonWidth, buttonHeight, host.screenWidth - 10 - buttonWidth - right, barY);
                    host.addRect(host.screenWidth - 10 - buttonWidth - 12, barY - 12, buttonWidth + 24, buttonHeight + 24, 4, 24);
                }
                if (!compact) {
                    // Counts the digits and sizes the frame at one digitAdvance per digit, one
                    // more for a minus sign, plus 4 pixels. For example, -25 with digitAdvance 8
                    // gives 3 digits and frameWidth 8 + 16 + 4 = 28.
                    int digits = 0;
                    int frameWidth = 0;
                    boolean negative = false;
                    if (value < 0) {
                        negative = true;
                        value = -value;
                        digits++;
                        frameWidth = 0 + digitAdvance;
                    }
                    int rest = value;
                    do {
                        digits++;
                        rest /= 10;
                        frameWidth += digitAdvance;
                    } while (rest != 0);
                    frameWidth += 4;
                    // Centres the digit row. For example, a screen width of 240 and 3 digits with
                    // digitStep 8 give left = (240 - 24) / 2 = 108.
                    int left = host.screenWidth - digits * digitStep >> 1;
                    // The frame starts 2 pixels left of and 1 pixel above the digits, is as tall
                    // as the soft-key strip, and is stretched from the whole hudFrame image to
                    // frameWidth.
                    host.drawNineSlice(host.hudFrame, left - 2, hudY - 1, frameWidth, host.menus.softKeyImage.getHeight(), host.hudFrame.getWidth(), host.hudFrame.getHeight(), 4, 4);
                    // Centres the digits vertically in the frame, (barImageHeight - digitHeight +
                    // 1) / 2 pixels below its top.
                    int digitY = hudY - 1 + (host.menus.softKeyImage.getHeight() - digitHeight + 1 >> 1);
                    if (negative) {
                        // Minus sign is the 13th glyph of the digit strip
                        host.drawImageClipped(host.hudDigits, left, digitY, digitAdvance, digitHeight, left - 12 * digitAdvance, digitY);
                    }
                    // Digits are drawn right to left starting after the last cell, lowest digit
                    // first; the offset digit * digitAdvance selects glyph 0-9 in the strip.
                    // Because the loop is a do-while, a score of 0 still draws one '0'.
                    int digitX = left + digits * digitStep;
                    do {
                        digitX -= digitStep;
                        int digit = value % 10;
                        value /= 10;
                        host.drawImageClipped(host.hudDigits, digitX, digitY, digitAdvance, digitHeight, digitX - digit * digitAdvance, digitY);
                    } while (value != 0);
                }
            }
        }
        // Cards are rendered after the HUD, so they are drawn over it.
        host.cardGame.render();
        if (victoryEffect != null) {
            victoryEffect.update();
            // The victory sound waits until the sound player is idle, and is started only on a
            // frame where that holds.
            if (!victoryPlayed && host.soundPlayer.isIdle()) {
                victoryPlayed = true;
                // One linear congruential step on the clock picks the sound. The masks keep the
                // values non-negative, so (mixed >> 8) % 4 is 0-3 and names /victory1 to
                // /victory4.
                int seed = (int) (System.currentTimeMillis() & 0x7fffffffL);
                int mixed = seed * 1664525 + 1013904223 & 0x7fffffff;
                int pick = (mixed >> 8) % 4;
                host.victorySound = "/victory" + (pick + 1);
                if (host.victorySound == null) {
                    host.victorySound = "/victory1";
                }
                host.soundPlayer.play(host.victorySound, 100, 0);
            }
        } else if (host.cardGame.gameOver && host.cardGame.won) {
            // The effect is created on the frame that first sees the win; its updates and the
            // sound start on the following frames.
            victoryEffect = new VictoryEffect(host);
        }
        // The game advances only while no message box is open and dealing has finished.
        if (host.messageBoxes.size() == 0 && !host.cardGame.isDealing()) {
            host.cardGame.step();
        }
        // The head box is painted once dealing is over, and then only when a move is possible or
        // the game does not hold messages until cards land.
        if (host.messageBoxes.size() != 0 && !host.cardGame.isDealing() && (host.cardGame.canMoveNow() || !host.cardGame.messageAfterLanding)) {
            ((MessageBox) host.messageBoxes.firstElement()).paint();
        }
        // Repaints 100 ms apart once the game is over, otherwise about every 5 ms.
        host.scheduleFrame(host.cardGame.gameOver ? 100L : 5L, true);
    }

/**
 * kc 1 starts a game: it loads the table, images and layout, then queues the tutorial or intro
 * message. kc 0 replays up to 19 presses of key 2. Both finish by laying out the buttons in their
 * normal cells and calling messagesClosed(1).
 */
public final void onStart(int kc) {
			host.releaseScreenImages();
			if (kc == 1) {
				host.gameInProgress = true;
				// A game that is already over hides the cursor.
				if (host.cardGame.gameOver) {
					host.cardGame.setCursorShown(false);
				}
				redrawRequested = true;
				// The table is loaded again for this game; its size is read further down.
				host.tableData = null;
				loadTable();
				// Cursor placement is tried with false first, and with true only if that attempt
				// fails.
				if (!host.cardGame.placeCursor(false)) host.cardGame.placeCursor(true);

				// Each image is loaded once and then kept on the host. If the PNG cannot be
				// created, the same name with a .jpg extension is tried; exceptions are swallowed,
				// so a field can stay null.
				if (host.arrowImage == null) {
					try {
						host.arrowImage = Image.createImage("/fliparrow.png");
					} catch (Exception e) {
					}
					if (host.arrowImage == null) {
						String name = "/fliparrow.png".substring(0, "/fliparrow.png".length() - 4) + ".jpg";
						try {
							host.arrowImage = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.hudDigits == null) {
					try {
						host.hudDigits = Image.createImage("/hud_numbers.png");
					} catch (Exception e) {
					}
					if (host.hudDigits == null) {
						String name = "/hud_numbers.png".substring(0, "/hud_numbers.png".length() - 4) + ".jpg";
						try {
							host.hudDigits = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.hudFrame == null) {
					try {
						host.hudFrame = Image.createImage("/hud.png");
					} catch (Exception e) {
					}
					if (host.hudFrame == null) {
						String name = "/hud.png".substring(0, "/hud.png".length() - 4) + ".jpg";
						try {
							host.hudFrame = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}

				// The strip holds 13 equal glyphs, so one glyph is a thirteenth of its width; for
				// example, a 104-pixel strip gives 8-pixel glyphs.
				glyphWidth = host.hudDigits.getWidth();
				glyphHeight = host.hudDigits.getHeight();
				glyphWidth /= 13;
				// glyphSize is the larger glyph side plus a 2-pixel margin; the width and
				// height fields were only scratch space and are zeroed on the next line.
				glyphSize = (glyphHeight > glyphWidth) ? glyphHeight : glyphWidth;
				glyphSize += 2;
				glyphWidth = glyphHeight = 0;

				if (host.menus.softKeyImage == null) {
					try {
						host.menus.softKeyImage = Image.createImage("/menu_sb.png");
					} catch (Exception e) {
					}
					if (host.menus.softKeyImage == null) {
						String name = "/menu_sb.png".substring(0, "/menu_sb.png".length() - 4) + ".jpg";
						try {
							host.menus.softKeyImage = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.okImage == null) {
					try {
						host.okImage = Image.createImage("/menu_ok.png");
					} catch (Exception e) {
					}
					if (host.okImage == null) {
						String name = "/menu_ok.png".substring(0, "/menu_ok.png".length() - 4) + ".jpg";
						try {
							host.okImage = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}

				// These digit and bar metrics are read by onPaint and drawCompactHud. They need
				// hudDigits and softKeyImage from above, because getWidth on a null image throws.
				digitHeight = host.hudDigits.getHeight();
				digitAdvance = host.hudDigits.getWidth() / 13;
				digitStep = digitAdvance;
				barHeight = host.menus.softKeyImage.getHeight();

				// Width and height are one byte each, or 0 followed by a 16-bit value
				int pos = 1;
				// Dimensions start at offset 1 of tableData, so byte 0 is never read here; pos
				// then points past whichever form each dimension used.
				int w = host.tableData[pos++] & 0xff;
				if (w == 0) {
					// A zero byte means the next two bytes hold the width big-endian; for example,
					// bytes 0, 1, 64 give 320.
					w = (((host.tableData[pos++] & 0xff))<<8|(host.tableData[pos++] & 0xff));
				}
				int h = host.tableData[pos++] & 0xff;
				if (h == 0) {
					h = ((host.tableData[pos++] & 0xff))<<8|(host.tableData[pos++] & 0xff);
				}
				// Each size is rescaled by the free space left after the level's own width or
				// height, in eighths of boardX or boardY; a level larger than the screen makes the
				// result negative.
				host.boardX = ((host.screenWidth - w) * host.boardX) / 8;
				// With boardY 4 from loadTable, the offset is half the free height; for example, a
				// screen 320 high and a table 240 high give (80 * 4) / 8 = 40.
				host.boardY = ((host.screenHeight - h) * host.boardY) / 8;
				// The layout search in layoutBoard, which loads the card images, runs again only after
				// those images were released (heavyLoaded cleared).
				if (!host.heavyLoaded) {
					layoutBoard();
					host.heavyLoaded = true;
				}


				if (host.digitSheet == null) {
					try {
						host.digitSheet = Image.createImage("/pile_numbers.png");
					} catch (Exception e) {
					}
					if (host.digitSheet == null) {
						String name = "/pile_numbers.png".substring(0, "/pile_numbers.png".length() - 4) + ".jpg";
						try {
							host.digitSheet = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}

				// The suit symbols '$', '%', '^', '&' are suits 1-4: heart, spade, club, diamond, so
				// suits 1 and 4 are the red ones (Card.isRed).
				if (host.heartIcon == null) {
					try {
						host.heartIcon = Image.createImage("/suit_small_heart.png");
					} catch (Exception e) {
					}
					if (host.heartIcon == null) {
						String name = "/suit_small_heart.png".substring(0, "/suit_small_heart.png".length() - 4) + ".jpg";
						try {
							host.heartIcon = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.spadeIcon == null) {
					try {
						host.spadeIcon = Image.createImage("/suit_small_spade.png");
					} catch (Exception e) {
					}
					if (host.spadeIcon == null) {
						String name = "/suit_small_spade.png".substring(0, "/suit_small_spade.png".length() - 4) + ".jpg";
						try {
							host.spadeIcon = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.clubIcon == null) {
					try {
						host.clubIcon = Image.createImage("/suit_small_club.png");
					} catch (Exception e) {
					}
					if (host.clubIcon == null) {
						String name = "/suit_small_club.png".substring(0, "/suit_small_club.png".length() - 4) + ".jpg";
						try {
							host.clubIcon = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.diamondIcon == null) {
					try {
						host.diamondIcon = Image.createImage("/suit_small_diamond.png");
					} catch (Exception e) {
					}
					if (host.diamondIcon == null) {
						String name = "/suit_small_diamond.png".substring(0, "/suit_small_diamond.png".length() - 4) + ".jpg";
						try {
							host.diamondIcon = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}

				// Input is enabled here and turned off again below if a tutorial message is
				// queued.
				host.cardGame.canInput = true;

				// While tutorialDone is unset, strings 105 and 106 become the tutorial sequence,
				// ending with a null in messages[2], and the first text is shown at once as a
				// kind-1 box.
				if (!host.tutorialDone) {
					host.tutorialDone = true;
					int msg = 105;
					int index = 0;
					for (int j = msg; j <= msg + 1; ++j) {
						String text = host.strings.getText(0, j);
						messages[index++] = text;
					}
					messageIndex = 0;
					messages[index] = null;

					if (messages[messageIndex] != null) {

						host.cardGame.showMessage(messages[messageIndex]);
						// The box goes after any the game opened while dealing.
						((MessageBox) host.messageBoxes.lastElement()).result = 1;
						messages[messageIndex] = null;
						messageIndex++;
						host.cardGame.canInput = false;
						// With the game's unlocked flag cleared, key 4 acts as select instead of
						// undo, and layoutButtons gives the right button the third cell instead of
						// the fifth.
						host.unlockedFlags[host.cardGame.gameIndex] = false;
					}
				} else if ((host.introShownMask >> host.cardGame.gameIndex & 1) == 0) {
					// This branch handles the first start of each game, when bit gameIndex of
					// introShownMask is clear. The intro string 140 is shown as a kind-2 box only
					// if no other box is queued.
					host.introShownMask |= 1 << host.cardGame.gameIndex;

					// The bit was already set above, so a queued box makes this game skip its
					// intro for good.
					if (host.messageBoxes.size() == 0) {
						host.unlockedFlags[host.cardGame.gameIndex] = false;
						host.cardGame.showMessage(host.strings.getText(0, 140));
						((MessageBox) host.messageBoxes.firstElement()).result = 2;
					}
				}
			}
			if (kc == 0) {
				int rep = 20;
				// At most 19 tries, each skipped while an animation runs, input is off or a kind-2
				// message box is open; the loop also ends once a screen change is queued
				// (pendingScreen).
				while (host.pendingScreen == null && --rep > 0) {
					if (host.cardGame.isAnimating || !host.cardGame.canInput) {
						continue;
					}

					if (host.messageBoxes.size() != 0 && ((MessageBox) host.messageBoxes.firstElement()).result == 2) continue;

					onKey(2);
				}
			}

			// Both start kinds reset the buttons to their normal cells.
			layoutButtons(false);

			host.cardGame.messagesClosed(1);

		}
    

    /**
     * menuActive true only changes the offsets and relies on the buttonWidth from an earlier call
     * with false; false also measures the strip.
     */
    public final void layoutButtons(boolean menuActive) {
        if (menuActive) {
            // With a kind-2 message box open the left button shows the fourth cell of the scroll
            // strip and the right one the third.
            leftButtonOffset = buttonWidth * 3;
            rightButtonOffset = buttonWidth << 1;
        } else {
            // The scroll strip holds five equal button cells side by side; the offset values choose
            // which cell each button draws.
            buttonWidth = host.menus.softKeyImage.getWidth() / 5;
            buttonHeight = host.menus.softKeyImage.getHeight();
            leftButtonOffset = buttonWidth;
            // For example, a 200-pixel strip gives 40-pixel cells: the left button draws the
            // second cell (offset 40), and the right button the fifth (160) if the game is
            // unlocked, otherwise the third (80).
            rightButtonOffset = host.unlockedFlags[host.cardGame.gameIndex] ? (buttonWidth << 2) : (buttonWidth << 1);
        }
    }

    /**
     * The HUD when there is no soft-key bar and the layout is compact: only the score, drawn from
     * the same digit strip in the top right corner, with no frame.
     */
    private void drawCompactHud() {
        int value = host.cardGame.getScore();
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        // Digits run leftwards from 2 pixels inside the right edge, with the minus sign placed
        // left of the highest digit. For example, -7 with digitStep 8 on a 240-pixel screen draws
        // the 7 at x 230 and the minus at 222.
        int digitX = host.screenWidth - 2;
        do {
            digitX -= digitStep;
            int digit = value % 10;
            value /= 10;
            host.drawImageClipped(host.hudDigits, digitX, 2, digitAdvance, digitHeight, digitX - digit * digitAdvance, 2);
        } while (value != 0);
        if (negative) {
            digitX -= digitStep;
            host.drawImageClipped(host.hudDigits, digitX, 2, digitAdvance, digitHeight, digitX - 12 * digitAdvance, 2);
        }
    }

    /**
     * Loads the running game's table and card back, the ones chosen for that game in the shop
     * (gs60sol4 levelMinB holds the table's store entry, levelMaxA the card back's item code),
     * and puts the table back to the centred alignment, in eighths, that onStart turns into
     * pixels.
     */
    private void loadTable() {
        // gameIndex counts from 1 here, so game 1 reads entry 0 of levelMinB and levelMaxA.
        int game = host.cardGame.gameIndex - 1;
        host.cardBackIndex = gs60sol4.localIndex(host.levelMaxA[game]);
        host.tableData = host.loadResource("/table_" + host.parseTableId(host.levelMinB[game]) + ".rle", 0);
        host.boardView.clear();
        host.boardX = 4;
        host.boardY = 4;
    }

    /**
     * Leaving the screen drops pending game actions and the victory effect. kc 2 also closes every
     * message box, first sending key 2 through onKey when an unlocked, non-animating game has a
     * box other than kind 2 at the head, and then marks the game's intro as shown and the game as
     * unlocked. State is committed only if the game ends up unlocked.
     */
    public final void onStop(int kc) {
        host.cardGame.clearPending();
        victoryEffect = null;

        if (kc == 2) {
            if (!host.cardGame.isAnimating && host.unlockedFlags[host.cardGame.gameIndex] && host.messageBoxes.size() != 0 && ((MessageBox) host.messageBoxes.firstElement()).result != 2) onKey(2);
            while (host.messageBoxes.size() != 0) {
                host.messagesChanged = true;
                host.messageBoxes.removeElementAt(0);
            }
            host.introShownMask |= 1 << host.cardGame.gameIndex;
            host.unlockedFlags[host.cardGame.gameIndex] = true;
        }

        if (host.unlockedFlags[host.cardGame.gameIndex]) host.commitState();
    }

    
    /**
     * Maps kc to flags: key 4 is undo when the game is unlocked and select otherwise, keys 2 and 3
     * are menu keys, and key 1 is select. Handling then goes in order through animation, a stuck
     * turn, dealing, open message boxes, the game-over screen, undo or menu, and finally the
     * navigation keys, whose result bits choose a sound.
     */
    public final void onKey(int kc) {
        boolean undoKey = false;
        boolean menuKey = false;
        boolean selectKey = false;
        if (kc == 4) {
            if (host.unlockedFlags[host.cardGame.gameIndex]) undoKey = true;
            else selectKey = true;
        }
        if (kc == 2) menuKey = true;
        if (kc == 3) menuKey = true;
        if (kc == 1) selectKey = true;

        // While animating with input on, keys only drive the message box or the selection, and
        // every branch returns here.
        if (host.cardGame.isAnimating && host.cardGame.canInput) {
            // Keys 1, 11, 56, 53 and 4 go to the head message box if there is one, and otherwise
            // become game key 4.
            if (kc == 1 || kc == 11 || kc == 56 || kc == 53 || kc == 4) {
                if (host.messageBoxes.size() != 0) {
                    int code = ((MessageBox) host.messageBoxes.firstElement()).handleKey(kc);
                    host.cardGame.messagesClosed(code);
                    return;
                }
                host.cardGame.handleKey(4);
                return;
            } else if (kc == 2 || kc == 3) {
                // Keys 2 and 3 close all message boxes, telling the game how many closed, and let
                // go of the held cards.
                host.unlockedFlags[host.cardGame.gameIndex] = true;
                if (host.messageBoxes.size() != 0) {
                    host.cardGame.messagesClosed(host.messageBoxes.size());
                    while (host.messageBoxes.size() != 0) {
                        host.messagesChanged = true;
                        host.messageBoxes.removeElementAt(0);
                    }
                }
                host.cardGame.handleKey(5);
                return;
            } else {
                // Keys 10 and 50 are only passed to the head message box; all other keys are
                // ignored here.
                if (kc == 10 || kc == 50) {
                    if (host.messageBoxes.size() != 0) ((MessageBox) host.messageBoxes.firstElement()).handleKey(kc);
                }
                return;
            }
        }

        // With no move possible and no message box in the way, any key passes the turn.
        if (!host.cardGame.canMoveNow() && (host.messageBoxes.size() == 0 || host.cardGame.messageAfterLanding) && !host.cardGame.isAnimating) {
            host.cardGame.landAll();
            return;
        }
        if (host.cardGame.isDealing()) {
            host.cardGame.endDeal(false);
            return;
        }
        if (host.messageBoxes.size() != 0) {
            // The head box's result field serves as its kind: 1 for tutorial texts, 2 for the
            // string-140 intro, and 5 as handled below.
            int boxKind = ((MessageBox) host.messageBoxes.firstElement()).result;
            // After a win the deal key acts as a flip, so a won game is never dealt again here.
            if (undoKey && host.cardGame.gameOver && host.cardGame.won) {
				undoKey = false;
				menuKey = true;
			}


            int code = 0;
            // With a kind-1 box only menu key 2 acts: it closes every box and clears the tutorial
            // queue. Menu key 3 leaves code at 0.
            if (boxKind == 1 && menuKey) {
                if (kc == 2) {
                    code = ((MessageBox) host.messageBoxes.firstElement()).handleKey(kc);
                    while (host.messageBoxes.size() != 0) {
                        host.messagesChanged = true;
                        host.messageBoxes.removeElementAt(0);
                    }
                    for (int j = 0; j < 3; ++j) messages[j] = null;
                }
            } else if (boxKind != 2 || kc != 11 && kc != 56) {
                // A kind-2 box ignores keys 11 and 56; any other key goes to the head box, and its
                // return value becomes code.
                code = ((MessageBox) host.messageBoxes.firstElement()).handleKey(kc);
            }

            // For a kind-5 box the cursor is set again once the queue is empty; otherwise the new
            // head box is marked kind 5 as well.
            if (boxKind == 5) {
                if (host.messageBoxes.size() == 0) {
                    while (host.messageBoxes.size() != 0) {
                        host.messagesChanged = true;
                        host.messageBoxes.removeElementAt(0);
                    }
                    host.cardGame.setCursor(host.cardGame.getCursor());
                } else {
                    ((MessageBox) host.messageBoxes.firstElement()).result = 5;
                }
            }

            host.cardGame.messagesClosed(code);

            if (host.messagesChanged) host.requestFrame();

            // While any box remains, the key is fully consumed.
            if (host.messageBoxes.size() != 0) return;

            // With the queue empty, closing a kind-2 message box either returns to play or sets
            // the game's flag; closing a kind-1 box opens the kind-2 message with string 140 once
            // per game.
            if (messages[messageIndex] == null) {
                if (boxKind == 2) {
                    if (kc == 1 || kc == 4 || kc == 53) {
                        host.cardGame.canInput = true;
                        host.unlockedFlags[host.cardGame.gameIndex] = false;
                        host.cardGame.resetCursor();
                    } else if (menuKey || kc == 2) {
                        host.unlockedFlags[host.cardGame.gameIndex] = true;
                        layoutButtons(false);
                        host.cardGame.canInput = true;
                    }
                } else if (boxKind == 1) {
                    host.introShownMask |= 1 << host.cardGame.gameIndex;
                    host.unlockedFlags[host.cardGame.gameIndex] = false;
                    host.cardGame.showMessage(host.strings.getText(0, 140));
                    ((MessageBox) host.messageBoxes.firstElement()).result = 2;
                }
            }

            // The next tutorial text, if there is one, is shown as a kind-1 box and consumes the
            // key.
            if (messages[messageIndex] != null) {
                host.cardGame.showMessage(messages[messageIndex]);
                ((MessageBox) host.messageBoxes.firstElement()).result = 1;
                messages[messageIndex] = null;
                messageIndex++;
                return;
            }
            // On a finished game, a key that is neither undo, menu nor select counts as select.
            if (host.cardGame.gameOver && !undoKey && !menuKey && !selectKey) {
                selectKey = true;
            }
            // Otherwise handling stops here, unless the key is undo or the game is over and it is
            // a menu or select key.
            if (!undoKey && (!menuKey && !selectKey || !host.cardGame.gameOver)) {
                return;
            }
        }

        // Game over: a won game sends command 68, a lost game sends command 8 unless the menus
        // have a back press pending, and only undo on a lost game falls through.
        if (host.cardGame.gameOver) {
            if (selectKey || menuKey) {
                if (host.cardGame.won) {
                    host.menus.handleCommand(68);
                    return;
                }
                autoFlipRequested = selectKey;
                if (!host.menus.backPressed) host.menus.handleCommand(8);
                return;
            }
            if (!undoKey || host.cardGame.won) return;
        }

        int code = 0;
        if (undoKey || menuKey) {
            // The undo key first returns cards held by keys; only without them does it undo a move.
            if (!menuKey && host.cardGame.heldByKeys) {
                host.cardGame.returnHeld();
                return;
            }
            if (undoKey) {
                undo();
                return;
            }
            // The menu key plays the back sound and hands command 8 to the menus with no auto
            // flip.
            if (menuKey) {
                host.soundPlayer.play(host.soundBack, 50, 0);
                autoFlipRequested = false;
                host.menus.handleCommand(8);
                return;
            }
        }

        // Codes 10-13 become game keys 2, 3, 0 and 1; other keys are select, a keypad digit, or
        // number keys 1, 2, 4, 5, 6 and 8. "break keys" leaves the outer switch and skips the
        // redraw request, which the 1 key, digits and unmatched codes do reach.
        keys:
        switch (kc) {
            case 10:
                host.cardGame.handleKey(2);
                break;
            case 11:
                host.cardGame.handleKey(3);
                break;
            case 12:
                host.cardGame.handleKey(0);
                break;
            case 13:
                host.cardGame.handleKey(1);
                break;
            default:
                if (selectKey) {
                    code = host.cardGame.handleKey(4);
                    break;
                }
                if (host.cardGame.keypadMode) {
                    code = host.cardGame.handleDigit(kc);
                } else {
                    switch (kc) {
                        case 49: // 1 key
                            host.cardGame.nextPile();
                            break;
                        case 50: // 2 key
                            host.cardGame.handleKey(2);
                            break keys;
                        case 52: // 4 key
                            host.cardGame.handleKey(0);
                            break keys;
                        case 53: // 5 key
                            code = host.cardGame.handleKey(4);
                            break keys;
                        case 54: // 6 key
                            host.cardGame.handleKey(1);
                            break keys;
                        case 56: // 8 key
                            host.cardGame.handleKey(3);
                            break keys;
                        default:
                            break;
                    }
                }

                redrawRequested = true;
                break;
        }

        // Bit 64 of the game's result re-aims the cursor.
        if ((code & 64) != 0) host.cardGame.aimCursor();

        // The first bit found, in the order 16, 2, 64, 128, 32, chooses the sound, and bit 1
        // splits 128 into good or bad. For example, 66 (64 | 2) plays the home sound. Playback
        // exceptions are swallowed.
        try {
            if ((code & 16) != 0) {
                host.soundPlayer.play(host.soundHome, 50, 0);
            } else if ((code & 2) != 0) {
                host.soundPlayer.play(host.soundHome, 50, 0);
            } else if ((code & 64) != 0) {
                host.soundPlayer.play(host.soundGood, 50, 0);
            } else if ((code & 128) != 0) {
                if ((code & 1) != 0) {
                    host.soundPlayer.play(host.soundGood, 50, 0);
                } else {
                    host.soundPlayer.play(host.soundBad, 50, 0);
                }
            } else if ((code & 32) != 0) {
                host.soundPlayer.play(host.soundCard, 40, 0);
            }
        } catch (Exception e) {
        }

        // Every key that reaches the end gets a frame scheduled at once.
        host.scheduleFrame(0, true);
    }

/**
 * Keeps the font whose height fits targetHeight best: while the best so far is too tall, any
 * smaller candidate wins; otherwise a taller one that still fits wins. For example, with target
 * 14, best 99999999 and a 16-pixel candidate, the candidate is taken and 16 returned.
 */
private int pickFont(GlyphFont font, int targetHeight, int bestSize) {
    GlyphFont candidate = font;
    int candidateSize = candidate.height;
    boolean take = false;
    if (bestSize > targetHeight) {
        if (candidateSize < bestSize) take = true;
    } else if (candidateSize <= targetHeight && candidateSize > bestSize) {
        take = true;
    }
    if (take) {
        host.smallFont = candidate;
        return candidateSize;
    }
    return bestSize;
}

/**
 * heightLimit caps the target below the 12% bound; medium, small and default system fonts are
 * tried in turn through host.smallFont.
 */
private void fitFont(int heightLimit) {
    // The font target is at most 12% of boardAreaHeight, e.g. 25 pixels for a height of 208.
    int maxTarget = (boardAreaHeight * 12) / 100;
    int targetHeight = heightLimit < maxTarget ? heightLimit : maxTarget;

    host.smallFont.useSystemFont(host, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    int baseBest = pickFont(host.smallFont, targetHeight, 99999999);
    // Falls back to the small size and then the default font only while nothing found so far fits
    // the target.
    if (baseBest > targetHeight) {
        host.smallFont.useSystemFont(host, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int smallBest = pickFont(host.smallFont, targetHeight, baseBest);
        if (smallBest > targetHeight) {
            host.smallFont.useSystemFont(host, Font.getDefaultFont());
            pickFont(host.smallFont, targetHeight, smallBest);
        }
    }
}

/**
 * The acceptance rule means the size with the largest margin wins until one fits, after which a
 * fitting size with a smaller margin replaces it. For example, margins -30, 10, 4, -2 take -30,
 * then 10, then 4, and reject -2. Only sizes whose card images exist can win. The method returns
 * the height the board may use.
 */
private int pickCardSize() {
    int bestScore;
    int limitY = host.screenHeight;
    // Wide boards give up one largeFont line of height.
    if (host.cardGame.isBoardWide()) limitY -= host.largeFont.height;
    bestScore = -9999999;
    int bestSlot = -1;
    for (int j = 0; j < 13; ++j) {
        // Packed slot: height in bits 0-6, width in bits 7-13, delay in bits 14-17, index above
        host.cardGame.cardHeight = host.cardSizes[j] & 127;
        host.cardGame.cardWidth = host.cardSizes[j] >> 7 & 127;
        cardSizeDelay = (host.cardSizes[j] >> 14 & 15) + 5000;
        cardSizeId = host.cardSizes[j] >> 18 & 16383;
        host.cardGame.centerY = host.cardGame.cardHeight >> 1;
        host.cardGame.centerX = host.cardGame.cardWidth >> 1;
        // A disallowed slot is skipped after its size was already written; the winner's values are
        // written again after the loop.
        if ((slotMask & 1 << j) == 0) continue;
        int boardWidth = host.cardGame.getTableWidth(glyphSize + 1);
        int boardHeight = host.cardGame.getTableHeight(glyphSize + 1);
        int dx = host.screenWidth - boardWidth;
        int dy = limitY - boardHeight;
        // Once a candidate exists, narrow boards also reserve the bar height.
        if (bestSlot >= 0 && !host.cardGame.isBoardWide()) {
            dy -= barHeight;
        }
        int score = dx < dy ? dx : dy;
        boolean accept = false;
        if (bestScore >= 0) {
            if (score >= 0 && score < bestScore) accept = true;
        } else if (score > bestScore) {
            accept = true;
        }
        if (!accept) continue;
        // Resource checks are cached in cardSizeStatus: -1 means not checked yet, 1 means both image
        // files exist, 0 means one is missing.
        if (host.cardSizeStatus[j] < 0) {
            if (host.resourceExists("/cb" + host.cardGame.cardWidth + "x" + host.cardGame.cardHeight + "_" + host.cardBackIndex + ".rle") &&
                    host.resourceExists("/cf" + host.cardGame.cardWidth + "x" + host.cardGame.cardHeight + "a.png")) {
                host.cardSizeStatus[j] = 1;
            } else {
                host.cardSizeStatus[j] = 0;
            }
        }
        if (host.cardSizeStatus[j] != 0) {
            bestScore = score;
            bestSlot = j;
        }
    }
    host.cardGame.cardHeight = host.cardSizes[bestSlot] & 127;
    host.cardGame.cardWidth = host.cardSizes[bestSlot] >> 7 & 127;
    cardSizeDelay = (host.cardSizes[bestSlot] >> 14 & 15) + 5000;
    cardSizeId = host.cardSizes[bestSlot] >> 18 & 16383;
    host.cardGame.centerY = host.cardGame.cardHeight >> 1;
    host.cardGame.centerX = host.cardGame.cardWidth >> 1;
    chosenCardWidth = host.cardGame.cardWidth;
    chosenCardHeight = host.cardGame.cardHeight;
    // centerX and centerY become the half size as a 14-bit fraction of the card size; for example,
    // width 33 gives (16 << 14) / 33 = 7943.
    host.cardGame.centerX = (host.cardGame.centerX << 14) / host.cardGame.cardWidth;
    host.cardGame.centerY = (host.cardGame.centerY << 14) / host.cardGame.cardHeight;
    // If the board fits above the bar, or is wide, the bar gets its own strip and the HUD stays
    // visible. Otherwise the board takes the full height, the HUD only flashes and the layout is
    // compact.
    boolean fitsAboveBar = host.cardGame.getTableHeight(glyphHeight + 1) <= limitY - barHeight;
    if (host.cardGame.isBoardWide() || fitsAboveBar) {
        limitY -= barHeight;
        boardAreaHeight = host.screenHeight - barHeight;
        boardFillsHeight = false;
        // Wide boards on screens under 80 pixels tall also use the compact HUD.
        compact = host.cardGame.isBoardWide() && host.screenHeight < 80;
    } else {
        boardAreaHeight = host.screenHeight;
        boardFillsHeight = true;
        compact = true;
    }
    // layoutBoard places boardTop within this returned height.
    return limitY;
}

/**
 * Picks the font and card size, then tunes spacingX (k 0) and spacingY (k 1) and equalizes them (k
 * 2), re-picking the card size at each step. It then loads the chosen card set and hand icon and
 * passes the geometry to tableLayout.
 */
public final void layoutBoard() {
    // The first fit has no height limit; the font is then refitted to 4 pixels below the picked
    // card height, and the size is picked again with that font.
    fitFont(9999999);
    pickCardSize();
    fitFont(host.cardGame.cardHeight - 4);
    int fitW = 0;
    int fitH = 0;
    pickCardSize();
    // Reference for the search: a pick that lands on a different size makes the current axis back
    // off one step and stop.
    int firstCardSizeId = cardSizeId;
    int startSpacingX = host.cardGame.spacingX;
    int startSpacingY = host.cardGame.spacingY;
    // Each pass widens the spacing by one and re-measures until a stop rule backs it off by one:
    // the table too wide or too tall, a change of card size, spacing above half the card, or a
    // margin smaller than the spacing. Flags 80 and 96 gate the x and y passes, and step 2 ends
    // with pickCardSize and, if the size is unchanged, a final measurement.
    for (int k = 0; k <= 2; ++k) {
        // Steps 0 and 1 adjust the spacing until one of the breaks is reached
        do {
            if (k == 0) {
                if ((host.cardGame.flags & 80) == 0) break;
                if (startSpacingX != host.cardGame.spacingX && fitW > host.screenWidth) {
                    --host.cardGame.spacingX;
                    break;
                }
                if (firstCardSizeId != cardSizeId) {
                    --host.cardGame.spacingX;
                    pickCardSize();
                    break;
                }
                if (host.cardGame.spacingX > host.cardGame.cardWidth / 2) {
                    --host.cardGame.spacingX;
                    break;
                }
                if (host.cardGame.spacingX > 2 && boardLeft < host.cardGame.spacingX - 1) {
                    --host.cardGame.spacingX;
                    break;
                }
                ++host.cardGame.spacingX;
            } else if (k == 1) {
                if ((host.cardGame.flags & 96) == 0) break;
                if (startSpacingY != host.cardGame.spacingY && fitH > boardAreaHeight) {
                    --host.cardGame.spacingY;
                    break;
                }
                if (firstCardSizeId != cardSizeId) {
                    --host.cardGame.spacingY;
                    pickCardSize();
                    break;
                }
                if (host.cardGame.spacingY > host.cardGame.cardHeight / 2) {
                    --host.cardGame.spacingY;
                    break;
                }
                if (!host.cardGame.isBoardWide() && host.cardGame.spacingY > 2 && boardTop < host.cardGame.spacingY - 1) {
                    --host.cardGame.spacingY;
                    break;
                }
                ++host.cardGame.spacingY;
            } else if (k == 2 && (host.cardGame.flags & 64) != 0) {
                // Step 2, when flag 64 is set, gives both spacings the smaller of the two values.
                if (host.cardGame.spacingX > host.cardGame.spacingY) {
                    host.cardGame.spacingX = host.cardGame.spacingY;
                } else {
                    host.cardGame.spacingY = host.cardGame.spacingX;
                }
            }
            int limitY = pickCardSize();
            if (firstCardSizeId == cardSizeId) {
                fitW = host.cardGame.getTableWidth(glyphSize + 1);
                fitH = host.cardGame.getTableHeight(glyphSize + 1);
                // For example, (240 - 200) / 2 = 20; an overflowing table at -5 is moved to -4.
                boardLeft = (host.screenWidth - fitW) / 2;
                if (boardLeft < 0) {
                    ++boardLeft;
                }
                if (!host.cardGame.isBoardWide()) {
                    // With flag 4096 and enough room, the board sits three quarters down the free
                    // space, so 40 spare pixels give boardTop 30; otherwise it is centred. Wide
                    // boards keep their earlier boardTop.
                    if ((host.cardGame.flags & 4096) != 0 && limitY >= fitH) {
                        boardTop = (limitY - fitH) * 3 / 4;
                    } else {
                        boardTop = (limitY - fitH) / 2;
                    }
                }
            }
        } while (k != 2);
    }
    // The previous size's back, face and dark images and the hand icon are dropped before
    // loadCardSet fills them for the chosen size.
    host.cardBackImages[0] = null;
    host.cardBackImages[1] = null;
    for (int i = 0; i < 4; i++) {
        host.cardFaceImages[i] = null;
        host.cardDarkImages[i] = null;
    }
    host.handIcon = null;
    host.loadCardSet(chosenCardWidth, chosenCardHeight);
    // The hand icon is named after the chosen card size, with the same .jpg fallback as the other
    // images.
    String handName = "/hand_" + chosenCardWidth + "x" + chosenCardHeight + ".png";
    try {
        host.handIcon = Image.createImage(handName);
    } catch (Exception e) {
    }
    if (host.handIcon == null) {
        try {
            host.handIcon = Image.createImage(handName.substring(0, handName.length() - 4) + ".jpg");
        } catch (Exception e) {
        }
    }
    // The first argument is the height from the board's top to the screen's bottom.
    host.cardGame.tableLayout.layout(host.screenHeight - boardTop, boardLeft, boardTop, glyphWidth, glyphHeight, host.cardGame.cardHeight, host.cardGame.cardWidth, host.cardGame.spacingX, host.cardGame.spacingY, glyphWidth, glyphHeight, glyphSize);
}

/**
 * Won games are left untouched. For any other game, game-over is cleared even when nothing could
 * be undone, every box is closed after the game is told how many, and the board and fans are
 * reset.
 */
public final void undo() {
    if (host.cardGame.gameOver && host.cardGame.won) return;

    // undoMove() takes back the last move; a result of 1 means it did, and that undo takes costRate
    // times the rules multiplier off totalCost.
    if (host.cardGame.undoMove() == 1) {
        host.soundPlayer.play(host.soundUndo, 50, 0);
        ++host.cardGame.undoCount;
        // For example, costRate 5 with multiplier 2 takes 10 off totalCost.
        host.cardGame.totalCost -= host.cardGame.costRate * host.cardGame.multiplier;
    } else {
        host.soundPlayer.play(host.soundBad, 50, 0);
    }
    host.cardGame.gameOver = false;
    host.cardGame.heldByKeys = false;
    host.cardGame.messagesClosed(host.messageBoxes.size());
    while (host.messageBoxes.size() != 0) {
        host.messagesChanged = true;
        host.messageBoxes.removeElementAt(0);
    }
    host.cardGame.clearBoard();
    host.cardGame.resetFans(host.cardGame.getPileCount());
    host.requestFrame();
}

    /**
     * When no move is possible, or while dealing, a pointer event of kind 0 acts as key 1 and
     * other kinds are dropped. With a box open, a release that is not a vertical-only swipe is
     * handled the same way, so it is consumed without action; all other events go to
     * handlePointer.
     */
    public final void onPointer(int kc) {
        boolean keyTap = false;
        if (!host.cardGame.canMoveNow() && host.messageBoxes.size() == 0 && !host.cardGame.isAnimating) keyTap = true;
        if (host.cardGame.isDealing()) keyTap = true;

        if (host.messageBoxes.size() != 0 && kc == 2) {
            // With a message box open, a release after a vertical-only swipe is passed on as key
            // 11 (swipe up) or 10 (swipe down).
            if (host.swipeY != 0 && host.swipeX == 0) {
                if (host.swipeY == -1) host.dispatchCommand(11);
                else host.dispatchCommand(10);
            } else {
                keyTap = true;
            }
        }
        if (keyTap) {
            if (kc == 0) onKey(1);
            return;
        }

        host.cardGame.handlePointer(kc);
    }
}
