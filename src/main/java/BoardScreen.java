import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class BoardScreen extends Screen {

private int seedDelay;
private int seedIndex;
private int chosenCardWidth;
private int chosenCardHeight;
public int messageIndex;
public String[] messages = new String[3];
public int handX;
public int handY;
private long hudFlashStart = 0;
public long startTime = 0;
private int leftButtonOffset;
private int rightButtonOffset;
private int buttonWidth;
private int buttonHeight;
private int digitAdvance;
private int digitHeight;
private int digitStep;
private int barHeight;
private VictoryEffect victoryEffect = null;
public boolean victoryPlayed = false;
public boolean autoFlipRequested;
// Full redraw wanted on the next frame; handed to gs60sol4.fullRedraw at the start of each frame.
private boolean redrawRequested;
// Layout results of pickCardSize: the HUD flashes only while boardFillsHeight, when the board needs
// the full height, compact drops the score frame, maxFontHeight bounds the font search.
private boolean boardFillsHeight;
private boolean compact;
public int maxFontHeight;
// Digit glyph size of /hud_numbers: width and height are scratch space, size is the larger side
// plus 2.
private int glyphWidth;
private int glyphHeight;
private int glyphSize;
// Bit j allows card size gs60sol4.cardSeeds[j]; all 13 sizes are allowed.
private int slotMask = 0x1FFF;

    public BoardScreen(gs60sol4 host) {
        super(host);
    }

    public final void onReset() {
        host.fullRedraw = redrawRequested;
        redrawRequested = false;
        int score = host.gameState.getScore();
        host.paintBoard();
        if (startTime == 0L) {
            startTime = host.time();
        }
        boolean drawHud = false;
        // While boardFillsHeight is set the HUD is hidden for the first 5 seconds after the first
        // tick.
        if (boardFillsHeight && host.time() - startTime > 5000L) {
            // After the first 5 seconds the HUD stays visible for 1.5 more seconds
            if (hudFlashStart == 0L) {
                hudFlashStart = host.time();
            }
            if ((int) (host.time() - hudFlashStart) < 1500) {
                drawHud = true;
                redrawRequested = true;
            }
        } else {
            drawHud = true;
        }
        if (drawHud) {
            int value = score;
            if (!host.hasMenuBar && compact) {
                drawCompactHud();
            } else if (host.gameState.isAnimating) {
                if (host.okImage != null) {
                    host.drawImageAt(host.okImage, host.screenWidth - host.okImage.getWidth() >> 1, host.screenHeight - host.okImage.getHeight());
                }
                int barY = host.screenHeight - buttonHeight;
                host.drawImageClipped(host.menuState.myText, 10, barY, buttonWidth, buttonHeight, 10 - 3 * buttonWidth, barY);
                host.addRect(-2, barY - 12, buttonWidth + 24, buttonHeight + 24, 2, 24);
            } else {
                int hudY = host.screenHeight - barHeight + 1;
                if (host.hasMenuBar) {
                    if (host.pendingEvents.size() != 0 && ((MessageBox) host.pendingEvents.firstElement()).result == 2) {
                        layoutSizes(true);
                    }
                    int left = leftButtonOffset;
                    int right = rightButtonOffset;
                    int barY = host.screenHeight - buttonHeight;
                    if (host.pendingEvents.size() == 0 || ((MessageBox) host.pendingEvents.firstElement()).result != 1) {
                        host.drawImageClipped(host.menuState.myText, 10, barY, buttonWidth, buttonHeight, 10 - left, barY);
                        host.addRect(-2, barY - 12, buttonWidth + 24, buttonHeight + 24, 3, 24);
                    }
                    host.drawImageClipped(host.menuState.myText, host.screenWidth - 10 - buttonWidth, barY, buttonWidth, buttonHeight, host.screenWidth - 10 - buttonWidth - right, barY);
                    host.addRect(host.screenWidth - 10 - buttonWidth - 12, barY - 12, buttonWidth + 24, buttonHeight + 24, 4, 24);
                }
                if (!compact) {
                    int digits = 0;
                    int frameWidth = 0;
                    boolean negative = false;
                    if (value < 0) {
                        negative = true;
                        value = -value;
                        digits++;
                        // The minus sign takes one glyph width, placed before the digits.
                        frameWidth = 0 + digitAdvance;
                    }
                    int rest = value;
                    // do-while so that zero still counts as one digit and gets drawn as "0".
                    do {
                        digits++;
                        rest /= 10;
                        frameWidth += digitAdvance;
                    } while (rest != 0);
                    // Adds 4 pixels of padding, matching the frame being drawn 2 pixels left of
                    // the first glyph.
                    frameWidth += 4;
                    // Centres the number as a whole: the width of all its glyphs, including any
                    // minus sign, is subtracted from the screen width and halved.
                    int left = host.screenWidth - digits * digitStep >> 1;
                    host.drawNineSlice(host.pieceImageB, left - 2, hudY - 1, frameWidth, host.menuState.myText.getHeight(), host.pieceImageB.getWidth(), host.pieceImageB.getHeight(), 4, 4);
                    int digitY = hudY - 1 + (host.menuState.myText.getHeight() - digitHeight + 1 >> 1);
                    if (negative) {
                        // Minus sign is the 13th glyph of the digit strip
                        host.drawImageClipped(host.pieceImageA, left, digitY, digitAdvance, digitHeight, left - 12 * digitAdvance, digitY);
                    }
                    // Digits are drawn right to left, least significant first, starting just past
                    // the last glyph slot.
                    int digitX = left + digits * digitStep;
                    do {
                        digitX -= digitStep;
                        int digit = value % 10;
                        value /= 10;
                        // The glyph for digit d starts at d * digitAdvance in the strip, so the
                        // source offset shifts the image left by that much.
                        host.drawImageClipped(host.pieceImageA, digitX, digitY, digitAdvance, digitHeight, digitX - digit * digitAdvance, digitY);
                    } while (value != 0);
                }
            }
        }
        host.gameState.render();
        if (victoryEffect != null) {
            victoryEffect.update();
            // The victory sound starts only once per effect and waits for the player to go quiet
            // so it does not cut off another sound.
            if (!victoryPlayed && host.timer.isIdle()) {
                victoryPlayed = true;
                // Only the low 31 bits of the clock feed one linear congruential step; bits 8 and
                // up are taken, then reduced to 0..3, choosing between /victory1 and /victory4.
                int seed = (int) (System.currentTimeMillis() & 0x7fffffffL);
                int mixed = seed * 1664525 + 1013904223 & 0x7fffffff;
                int pick = (mixed >> 8) % 4;
                host.soundCache = "/victory" + (pick + 1);
                if (host.soundCache == null) {
                    host.soundCache = "/victory1";
                }
                host.timer.play(host.soundCache, 100, 0);
            }
        } else if (host.gameState.gameOver && host.gameState.won) {
            victoryEffect = new VictoryEffect(host);
        }
        if (host.pendingEvents.size() == 0 && !host.gameState.isDealing()) {
            host.gameState.step();
        }
        if (host.pendingEvents.size() != 0 && !host.gameState.isDealing() && (host.gameState.canMoveNow() || !host.gameState.messageAfterLanding)) {
            ((MessageBox) host.pendingEvents.firstElement()).paint();
        }
        // Repaints 100 ms apart once the game is over, otherwise about every 5 ms.
        host.scheduleFrame(host.gameState.gameOver ? 100L : 5L, true);
    }

public final void onStart(int kc) {
			host.releaseScreenImages();
			if (kc == 1) {
				host.saveOnExit = true;
				if (host.gameState.gameOver) {
					host.gameState.setCursorShown(false);
				}
				redrawRequested = true;
				// The table is loaded again for this game; its size is read further down.
				host.levelData = null;
				loadTable();
				if (!host.gameState.placeCursor(false)) host.gameState.placeCursor(true);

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
				if (host.pieceImageA == null) {
					try {
						host.pieceImageA = Image.createImage("/hud_numbers.png");
					} catch (Exception e) {
					}
					if (host.pieceImageA == null) {
						String name = "/hud_numbers.png".substring(0, "/hud_numbers.png".length() - 4) + ".jpg";
						try {
							host.pieceImageA = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.pieceImageB == null) {
					try {
						host.pieceImageB = Image.createImage("/hud.png");
					} catch (Exception e) {
					}
					if (host.pieceImageB == null) {
						String name = "/hud.png".substring(0, "/hud.png".length() - 4) + ".jpg";
						try {
							host.pieceImageB = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}

				glyphWidth = host.pieceImageA.getWidth();
				glyphHeight = host.pieceImageA.getHeight();
				// The digit strip holds 13 equal glyphs side by side, so one glyph is a thirteenth
				// of the image width, e.g. a 130-pixel strip gives 10-pixel glyphs.
				glyphWidth /= 13;
				// glyphSize is the larger glyph side plus a 2-pixel margin; the width and
				// height fields were only scratch space and are zeroed on the next line.
				glyphSize = (glyphHeight > glyphWidth) ? glyphHeight : glyphWidth;
				glyphSize += 2;
				glyphWidth = glyphHeight = 0;

				if (host.menuState.myText == null) {
					try {
						host.menuState.myText = Image.createImage("/menu_sb.png");
					} catch (Exception e) {
					}
					if (host.menuState.myText == null) {
						String name = "/menu_sb.png".substring(0, "/menu_sb.png".length() - 4) + ".jpg";
						try {
							host.menuState.myText = Image.createImage(name);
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

				digitHeight = host.pieceImageA.getHeight();
				// Same 13-glyph division as above; digitStep equals digitAdvance, so digits are
				// drawn with no gap between them.
				digitAdvance = host.pieceImageA.getWidth() / 13;
				digitStep = digitAdvance;
				barHeight = host.menuState.myText.getHeight();

				// Width and height are one byte each, or 0 followed by a 16-bit value
				int pos = 1;
				// Dimensions start at offset 1 of levelData, so byte 0 is never read here; pos
				// then points past whichever form each dimension used.
				int w = host.levelData[pos++] & 0xff;
				if (w == 0) {
					// Big-endian 16-bit form: bytes 0x01 0x40 give 320. A stored 0 therefore
					// cannot mean width zero, only "read the next two bytes".
					w = (((host.levelData[pos++] & 0xff))<<8|(host.levelData[pos++] & 0xff));
				}
				int h = host.levelData[pos++] & 0xff;
				if (h == 0) {
					h = ((host.levelData[pos++] & 0xff))<<8|(host.levelData[pos++] & 0xff);
				}
				// Each size is rescaled by the free space left after the level's own width or
				// height, in eighths of boardX or boardY; a level larger than the screen makes the
				// result negative.
				host.boardX = ((host.screenWidth - w) * host.boardX) / 8;
				host.boardY = ((host.screenHeight - h) * host.boardY) / 8;
				// The layout search in showHint, which loads the card images, runs again only after
				// those images were released (heavyLoaded cleared).
				if (!host.heavyLoaded) {
					showHint();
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
				if (host.dollarIcon == null) {
					try {
						host.dollarIcon = Image.createImage("/suit_small_heart.png");
					} catch (Exception e) {
					}
					if (host.dollarIcon == null) {
						String name = "/suit_small_heart.png".substring(0, "/suit_small_heart.png".length() - 4) + ".jpg";
						try {
							host.dollarIcon = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.percentIcon == null) {
					try {
						host.percentIcon = Image.createImage("/suit_small_spade.png");
					} catch (Exception e) {
					}
					if (host.percentIcon == null) {
						String name = "/suit_small_spade.png".substring(0, "/suit_small_spade.png".length() - 4) + ".jpg";
						try {
							host.percentIcon = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.caretIcon == null) {
					try {
						host.caretIcon = Image.createImage("/suit_small_club.png");
					} catch (Exception e) {
					}
					if (host.caretIcon == null) {
						String name = "/suit_small_club.png".substring(0, "/suit_small_club.png".length() - 4) + ".jpg";
						try {
							host.caretIcon = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.ampIcon == null) {
					try {
						host.ampIcon = Image.createImage("/suit_small_diamond.png");
					} catch (Exception e) {
					}
					if (host.ampIcon == null) {
						String name = "/suit_small_diamond.png".substring(0, "/suit_small_diamond.png".length() - 4) + ".jpg";
						try {
							host.ampIcon = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}

				host.gameState.canInput = true;

				if (!host.tutorialDone) {
					host.tutorialDone = true;
					int msg = 105;
					int index = 0;
					// Loads the two consecutive string ids 105 and 106 into messages[0] and
					// messages[1]; the slot after them is set to null and ends the message queue.
					for (int j = msg; j <= msg + 1; ++j) {
						String text = host.strings.getText(0, j);
						messages[index++] = text;
					}
					messageIndex = 0;
					messages[index] = null;

					// The first queued message is shown at once and removed from the queue, and
					// input stays off until the queue has been emptied by key presses.
					if (messages[messageIndex] != null) {

						host.gameState.showMessage(messages[messageIndex]);
						// The box goes after any the game opened while dealing.
						((MessageBox) host.pendingEvents.lastElement()).result = 1;
						messages[messageIndex] = null;
						messageIndex++;
						host.gameState.canInput = false;
						host.unlockedFlags[host.gameState.gameIndex] = false;
					}
				} else if ((host.bestScore >> host.gameState.gameIndex & 1) == 0) {
					host.bestScore |= 1 << host.gameState.gameIndex;

					if (host.pendingEvents.size() == 0) {
						host.unlockedFlags[host.gameState.gameIndex] = false;
						host.gameState.showMessage(host.strings.getText(0, 140));
						((MessageBox) host.pendingEvents.firstElement()).result = 2;
					}
				}
			}
			if (kc == 0) {
				int rep = 20;
				// At most 19 tries, each skipped while an animation runs, input is off or a kind-2
				// menu is open; the loop also ends once a screen change is queued (pendingScreen).
				while (host.pendingScreen == null && --rep > 0) {
					if (host.gameState.isAnimating || !host.gameState.canInput) {
						continue;
					}

					if (host.pendingEvents.size() != 0 && ((MessageBox) host.pendingEvents.firstElement()).result == 2) continue;

					onKey(2);
				}
			}

			layoutSizes(false);

			host.gameState.messagesClosed(1);

		}
    

    public final void layoutSizes(boolean menuActive) {
        if (menuActive) {
            // With a kind-2 menu open the left button shows the fourth cell of the scroll strip
            // and the right one the third.
            leftButtonOffset = buttonWidth * 3;
            rightButtonOffset = buttonWidth << 1;
        } else {
            // The scroll strip holds five equal button cells side by side; the offset values choose
            // which cell each button draws.
            buttonWidth = host.menuState.myText.getWidth() / 5;
            buttonHeight = host.menuState.myText.getHeight();
            leftButtonOffset = buttonWidth;
            // A finished level shows the fifth cell on the right button, otherwise the third.
            rightButtonOffset = host.unlockedFlags[host.gameState.gameIndex] ? (buttonWidth << 2) : (buttonWidth << 1);
        }
    }

    /**
     * The HUD when there is no soft-key bar and the layout is compact: only the score, drawn from
     * the same digit strip in the top right corner, with no frame.
     */
    private void drawCompactHud() {
        int value = host.gameState.getScore();
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        int digitX = host.screenWidth - 2;
        do {
            digitX -= digitStep;
            int digit = value % 10;
            value /= 10;
            host.drawImageClipped(host.pieceImageA, digitX, 2, digitAdvance, digitHeight, digitX - digit * digitAdvance, 2);
        } while (value != 0);
        if (negative) {
            digitX -= digitStep;
            host.drawImageClipped(host.pieceImageA, digitX, 2, digitAdvance, digitHeight, digitX - 12 * digitAdvance, 2);
        }
    }

    /**
     * Loads the running game's table and card back, the ones chosen for that game in the shop
     * (gs60sol4 levelMinB holds the table's store entry, levelMaxA the card back's item code),
     * and puts the table back to the centred alignment, in eighths, that onStart turns into
     * pixels.
     */
    private void loadTable() {
        int game = host.gameState.gameIndex - 1;
        host.boardVariant = gs60sol4.localIndex(host.levelMaxA[game]);
        host.levelData = host.loadResource("/table_" + host.parseTableId(host.levelMinB[game]) + ".rle", 0);
        host.boardView.clear();
        host.boardX = 4;
        host.boardY = 4;
    }

    public final void onStop(int kc) {
        host.gameState.clearPending();
        victoryEffect = null;

        if (kc == 2) {
            if (!host.gameState.isAnimating && host.unlockedFlags[host.gameState.gameIndex] && host.pendingEvents.size() != 0 && ((MessageBox) host.pendingEvents.firstElement()).result != 2) onKey(2);
            while (host.pendingEvents.size() != 0) {
                host.menuChanged = true;
                host.pendingEvents.removeElementAt(0);
            }
            host.bestScore |= 1 << host.gameState.gameIndex;
            host.unlockedFlags[host.gameState.gameIndex] = true;
        }

        if (host.unlockedFlags[host.gameState.gameIndex]) host.commitState();
    }

    
    public final void onKey(int kc) {
        boolean dealKey = false;
        boolean flipKey = false;
        boolean autoFlipKey = false;
        if (kc == 4) {
            if (host.unlockedFlags[host.gameState.gameIndex]) dealKey = true;
            else autoFlipKey = true;
        }
        if (kc == 2) flipKey = true;
        if (kc == 3) flipKey = true;
        if (kc == 1) autoFlipKey = true;

        // While animating with input on, keys only drive the menu or the selection, and every
        // branch returns here.
        if (host.gameState.isAnimating && host.gameState.canInput) {
            if (kc == 1 || kc == 11 || kc == 56 || kc == 53 || kc == 4) {
                if (host.pendingEvents.size() != 0) {
                    int code = ((MessageBox) host.pendingEvents.firstElement()).handleKey(kc);
                    host.gameState.messagesClosed(code);
                    return;
                }
                host.gameState.handleKey(4);
                return;
            } else if (kc == 2 || kc == 3) {
                // Keys 2 and 3 finish the level, add the number of open menus to the score and
                // close all menus.
                host.unlockedFlags[host.gameState.gameIndex] = true;
                if (host.pendingEvents.size() != 0) {
                    host.gameState.messagesClosed(host.pendingEvents.size());
                    while (host.pendingEvents.size() != 0) {
                        host.menuChanged = true;
                        host.pendingEvents.removeElementAt(0);
                    }
                }
                host.gameState.handleKey(5);
                return;
            } else {
                if (kc == 10 || kc == 50) {
                    if (host.pendingEvents.size() != 0) ((MessageBox) host.pendingEvents.firstElement()).handleKey(kc);
                }
                return;
            }
        }

        // With no move possible and no menu in the way, any key passes the turn.
        if (!host.gameState.canMoveNow() && (host.pendingEvents.size() == 0 || host.gameState.messageAfterLanding) && !host.gameState.isAnimating) {
            host.gameState.landAll();
            return;
        }
        if (host.gameState.isDealing()) {
            host.gameState.endDeal(false);
            return;
        }
        if (host.pendingEvents.size() != 0) {
            int boxKind = ((MessageBox) host.pendingEvents.firstElement()).result;
            // After a win the deal key acts as a flip, so a won game is never dealt again here.
            if (dealKey && host.gameState.gameOver && host.gameState.won) {
				dealKey = false;
				flipKey = true;
			}


            int code = 0;
            // A kind-1 message closes only on key 2, which also clears all queued tutorial
            // messages; other keys do nothing to it.
            if (boxKind == 1 && flipKey) {
                if (kc == 2) {
                    code = ((MessageBox) host.pendingEvents.firstElement()).handleKey(kc);
                    while (host.pendingEvents.size() != 0) {
                        host.menuChanged = true;
                        host.pendingEvents.removeElementAt(0);
                    }
                    for (int j = 0; j < 3; ++j) messages[j] = null;
                }
            } else if (boxKind != 2 || kc != 11 && kc != 56) {
                code = ((MessageBox) host.pendingEvents.firstElement()).handleKey(kc);
            }

            if (boxKind == 5) {
                if (host.pendingEvents.size() == 0) {
                    while (host.pendingEvents.size() != 0) {
                        host.menuChanged = true;
                        host.pendingEvents.removeElementAt(0);
                    }
                    host.gameState.setCursor(host.gameState.getCursor());
                } else {
                    ((MessageBox) host.pendingEvents.firstElement()).result = 5;
                }
            }

            host.gameState.messagesClosed(code);

            if (host.menuChanged) host.requestFrame();

            if (host.pendingEvents.size() != 0) return;

            // With the queue empty, closing a kind-2 menu either returns to play or marks the
            // level done; closing a kind-1 menu opens the kind-2 message with string 140 once per
            // level.
            if (messages[messageIndex] == null) {
                if (boxKind == 2) {
                    if (kc == 1 || kc == 4 || kc == 53) {
                        host.gameState.canInput = true;
                        host.unlockedFlags[host.gameState.gameIndex] = false;
                        host.gameState.resetCursor();
                    } else if (flipKey || kc == 2) {
                        host.unlockedFlags[host.gameState.gameIndex] = true;
                        layoutSizes(false);
                        host.gameState.canInput = true;
                    }
                } else if (boxKind == 1) {
                    host.bestScore |= 1 << host.gameState.gameIndex;
                    host.unlockedFlags[host.gameState.gameIndex] = false;
                    host.gameState.showMessage(host.strings.getText(0, 140));
                    ((MessageBox) host.pendingEvents.firstElement()).result = 2;
                }
            }

            // Each closed message brings up the next queued one until the null slot is reached.
            if (messages[messageIndex] != null) {
                host.gameState.showMessage(messages[messageIndex]);
                ((MessageBox) host.pendingEvents.firstElement()).result = 1;
                messages[messageIndex] = null;
                messageIndex++;
                return;
            }
            if (host.gameState.gameOver && !dealKey && !flipKey && !autoFlipKey) {
                autoFlipKey = true;
            }
            if (!dealKey && (!flipKey && !autoFlipKey || !host.gameState.gameOver)) {
                return;
            }
        }

        if (host.gameState.gameOver) {
            if (autoFlipKey || flipKey) {
                if (host.gameState.won) {
                    host.menuState.handleCommand(68);
                    return;
                }
                autoFlipRequested = autoFlipKey;
                if (!host.menuState.bPressed) host.menuState.handleCommand(8);
                return;
            }
            if (!dealKey || host.gameState.won) return;
        }

        int code = 0;
        if (dealKey || flipKey) {
            // Dealing first takes back an available undo instead of dealing.
            if (!flipKey && host.gameState.heldByKeys) {
                host.gameState.returnHeld();
                return;
            }
            if (dealKey) {
                endRound();
                return;
            }
            if (flipKey) {
                host.timer.play(host.soundBack, 50, 0);
                autoFlipRequested = false;
                host.menuState.handleCommand(8);
                return;
            }
        }

        keys:
        switch (kc) {
            case 10:
                host.gameState.handleKey(2);
                break;
            case 11:
                host.gameState.handleKey(3);
                break;
            case 12:
                host.gameState.handleKey(0);
                break;
            case 13:
                host.gameState.handleKey(1);
                break;
            default:
                if (autoFlipKey) {
                    code = host.gameState.handleKey(4);
                    break;
                }
                if (host.gameState.keypadMode) {
                    code = host.gameState.handleDigit(kc);
                } else {
                    switch (kc) {
                        case 49: // 1 key
                            host.gameState.nextPile();
                            break;
                        case 50: // 2 key
                            host.gameState.handleKey(2);
                            break keys;
                        case 52: // 4 key
                            host.gameState.handleKey(0);
                            break keys;
                        case 53: // 5 key
                            code = host.gameState.handleKey(4);
                            break keys;
                        case 54: // 6 key
                            host.gameState.handleKey(1);
                            break keys;
                        case 56: // 8 key
                            host.gameState.handleKey(3);
                            break keys;
                        default:
                            break;
                    }
                }

                redrawRequested = true;
                break;
        }

        // Result code bits: 64 refreshes the piles; the sound chosen follows the priority order
        // 16, 2, 64, 128 (with bit 1 choosing the sound), then 32.
        if ((code & 64) != 0) host.gameState.aimCursor();

        try {
            if ((code & 16) != 0) {
                host.timer.play(host.soundHome, 50, 0);
            } else if ((code & 2) != 0) {
                host.timer.play(host.soundHome, 50, 0);
            } else if ((code & 64) != 0) {
                host.timer.play(host.soundGood, 50, 0);
            } else if ((code & 128) != 0) {
                if ((code & 1) != 0) {
                    host.timer.play(host.soundGood, 50, 0);
                } else {
                    host.timer.play(host.soundBad, 50, 0);
                }
            } else if ((code & 32) != 0) {
                host.timer.play(host.soundCard, 40, 0);
            }
        } catch (Exception e) {
        }

        host.scheduleFrame(0, true);
    }

private int pickFont(GlyphFont font, int targetHeight, int bestSize) {
    GlyphFont candidate = font;
    int candidateSize = candidate.height;
    boolean take = false;
    // If the current best exceeds the target, any smaller font is taken; otherwise only a larger
    // one that still fits.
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

private void fitFont(int heightLimit) {
    // The font target is at most 12% of maxFontHeight, e.g. 25 pixels for a height of 208.
    int maxTarget = (maxFontHeight * 12) / 100;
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

private int pickCardSize() {
    int bestScore;
    int limitY = host.screenHeight;
    if (host.gameState.isBoardWide()) limitY -= host.largeFont.height;
    bestScore = -9999999;
    int bestSlot = -1;
    for (int j = 0; j < 13; ++j) {
        // Packed slot: height in bits 0-6, width in bits 7-13, delay in bits 14-17, index above
        host.gameState.cardHeight = host.cardSeeds[j] & 127;
        host.gameState.cardWidth = host.cardSeeds[j] >> 7 & 127;
        seedDelay = (host.cardSeeds[j] >> 14 & 15) + 5000;
        seedIndex = host.cardSeeds[j] >> 18 & 16383;
        host.gameState.centerY = host.gameState.cardHeight >> 1;
        host.gameState.centerX = host.gameState.cardWidth >> 1;
        // Every slot is decoded before the mask check, so the fields end up holding the last
        // slot's values even when it is skipped.
        if ((slotMask & 1 << j) == 0) continue;
        int boardWidth = host.gameState.getTableWidth(glyphSize + 1);
        int boardHeight = host.gameState.getTableHeight(glyphSize + 1);
        int dx = host.screenWidth - boardWidth;
        int dy = limitY - boardHeight;
        if (bestSlot >= 0 && !host.gameState.isBoardWide()) {
            dy -= barHeight;
        }
        // A slot is scored by its smaller leftover margin. Once a fitting slot is found only a
        // tighter one that still fits replaces it; before that, the least overflow wins.
        int score = dx < dy ? dx : dy;
        boolean accept = false;
        if (bestScore >= 0) {
            if (score >= 0 && score < bestScore) accept = true;
        } else if (score > bestScore) {
            accept = true;
        }
        if (!accept) continue;
        // Resource checks are cached in seedStatus: -1 means not checked yet, 1 means both image
        // files exist, 0 means one is missing.
        if (host.seedStatus[j] < 0) {
            if (host.resourceExists("/cb" + host.gameState.cardWidth + "x" + host.gameState.cardHeight + "_" + host.boardVariant + ".rle") &&
                    host.resourceExists("/cf" + host.gameState.cardWidth + "x" + host.gameState.cardHeight + "a.png")) {
                host.seedStatus[j] = 1;
            } else {
                host.seedStatus[j] = 0;
            }
        }
        if (host.seedStatus[j] != 0) {
            bestScore = score;
            bestSlot = j;
        }
    }
    // If no slot qualified, bestSlot stays -1 and this index is out of range.
    host.gameState.cardHeight = host.cardSeeds[bestSlot] & 127;
    host.gameState.cardWidth = host.cardSeeds[bestSlot] >> 7 & 127;
    seedDelay = (host.cardSeeds[bestSlot] >> 14 & 15) + 5000;
    seedIndex = host.cardSeeds[bestSlot] >> 18 & 16383;
    host.gameState.centerY = host.gameState.cardHeight >> 1;
    host.gameState.centerX = host.gameState.cardWidth >> 1;
    chosenCardWidth = host.gameState.cardWidth;
    chosenCardHeight = host.gameState.cardHeight;
    // Centre offsets become 14-bit fixed-point fractions of the card size; half a card gives 8192.
    host.gameState.centerX = (host.gameState.centerX << 14) / host.gameState.cardWidth;
    host.gameState.centerY = (host.gameState.centerY << 14) / host.gameState.cardHeight;
    boolean fitsAboveBar = host.gameState.getTableHeight(glyphHeight + 1) <= limitY - barHeight;
    if (host.gameState.isBoardWide() || fitsAboveBar) {
        limitY -= barHeight;
        maxFontHeight = host.screenHeight - barHeight;
        boardFillsHeight = false;
        compact = host.gameState.isBoardWide() && host.screenHeight < 80;
    } else {
        maxFontHeight = host.screenHeight;
        boardFillsHeight = true;
        compact = true;
    }
    return limitY;
}

public final void showHint() {
    fitFont(9999999);
    pickCardSize();
    fitFont(host.gameState.cardHeight - 4);
    int fitW = 0;
    int fitH = 0;
    pickCardSize();
    int firstSeedIndex = seedIndex;
    int startSpacingX = host.gameState.spacingX;
    int startSpacingY = host.gameState.spacingY;
    // Passes 0 and 1 search spacingX and spacingY one step at a time until a break is reached;
    // pass 2 runs once and sets both spacings equal to the smaller one.
    for (int k = 0; k <= 2; ++k) {
        // Steps 0 and 1 adjust the spacing until one of the breaks is reached
        do {
            if (k == 0) {
                if ((host.gameState.flags & 80) == 0) break;
                if (startSpacingX != host.gameState.spacingX && fitW > host.screenWidth) {
                    --host.gameState.spacingX;
                    break;
                }
                // A change in the chosen slot means the last step went too far, so that step is
                // undone.
                if (firstSeedIndex != seedIndex) {
                    --host.gameState.spacingX;
                    pickCardSize();
                    break;
                }
                if (host.gameState.spacingX > host.gameState.cardWidth / 2) {
                    --host.gameState.spacingX;
                    break;
                }
                if (host.gameState.spacingX > 2 && handX < host.gameState.spacingX - 1) {
                    --host.gameState.spacingX;
                    break;
                }
                ++host.gameState.spacingX;
            } else if (k == 1) {
                if ((host.gameState.flags & 96) == 0) break;
                if (startSpacingY != host.gameState.spacingY && fitH > maxFontHeight) {
                    --host.gameState.spacingY;
                    break;
                }
                if (firstSeedIndex != seedIndex) {
                    --host.gameState.spacingY;
                    pickCardSize();
                    break;
                }
                if (host.gameState.spacingY > host.gameState.cardHeight / 2) {
                    --host.gameState.spacingY;
                    break;
                }
                if (!host.gameState.isBoardWide() && host.gameState.spacingY > 2 && handY < host.gameState.spacingY - 1) {
                    --host.gameState.spacingY;
                    break;
                }
                ++host.gameState.spacingY;
            } else if (k == 2 && (host.gameState.flags & 64) != 0) {
                if (host.gameState.spacingX > host.gameState.spacingY) {
                    host.gameState.spacingX = host.gameState.spacingY;
                } else {
                    host.gameState.spacingY = host.gameState.spacingX;
                }
            }
            int limitY = pickCardSize();
            // The position is worked out again only while the slot chosen first stays in place.
            if (firstSeedIndex == seedIndex) {
                fitW = host.gameState.getTableWidth(glyphSize + 1);
                fitH = host.gameState.getTableHeight(glyphSize + 1);
                handX = (host.screenWidth - fitW) / 2;
                if (handX < 0) {
                    ++handX;
                }
                if (!host.gameState.isBoardWide()) {
                    if ((host.gameState.flags & 4096) != 0 && limitY >= fitH) {
                        // With layout flag 4096 set, three quarters of the free height goes above
                        // the hand instead of half.
                        handY = (limitY - fitH) * 3 / 4;
                    } else {
                        handY = (limitY - fitH) / 2;
                    }
                }
            }
        } while (k != 2);
    }
    host.cardBackImages[0] = null;
    host.cardBackImages[1] = null;
    for (int i = 0; i < 4; i++) {
        host.cardFaceImages[i] = null;
        host.cardDarkImages[i] = null;
    }
    host.hintIcon = null;
    host.loadCardSet(chosenCardWidth, chosenCardHeight);
    String handName = "/hand_" + chosenCardWidth + "x" + chosenCardHeight + ".png";
    try {
        host.hintIcon = Image.createImage(handName);
    } catch (Exception e) {
    }
    if (host.hintIcon == null) {
        try {
            host.hintIcon = Image.createImage(handName.substring(0, handName.length() - 4) + ".jpg");
        } catch (Exception e) {
        }
    }
    host.gameState.tableLayout.layout(host.screenHeight - handY, handX, handY, glyphWidth, glyphHeight, host.gameState.cardHeight, host.gameState.cardWidth, host.gameState.spacingX, host.gameState.spacingY, glyphWidth, glyphHeight, glyphSize);
}

public final void endRound() {
    if (host.gameState.gameOver && host.gameState.won) return;

    // deal() takes back the last move; a result of 1 means it did, and that undo takes costRate
    // times the rules multiplier off totalCost.
    if (host.gameState.undoMove() == 1) {
        host.timer.play(host.soundUndo, 50, 0);
        ++host.gameState.undoCount;
        host.gameState.totalCost -= host.gameState.costRate * host.gameState.multiplier;
    } else {
        host.timer.play(host.soundBad, 50, 0);
    }
    host.gameState.gameOver = false;
    host.gameState.heldByKeys = false;
    host.gameState.messagesClosed(host.pendingEvents.size());
    while (host.pendingEvents.size() != 0) {
        host.menuChanged = true;
        host.pendingEvents.removeElementAt(0);
    }
    host.gameState.clearBoard();
    host.gameState.resetFans(host.gameState.getPileCount());
    host.requestFrame();
}

    public final void onUpdate(int kc) {
        boolean keyTap = false;
        if (!host.gameState.canMoveNow() && host.pendingEvents.size() == 0 && !host.gameState.isAnimating) keyTap = true;
        if (host.gameState.isDealing()) keyTap = true;

        if (host.pendingEvents.size() != 0 && kc == 2) {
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

        host.gameState.handlePointer(kc);
    }
}
