import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class TutorialScreen extends Callbacks {

private int handDelay;
private int handIndex;
private int handWidth;
private int handHeight;
public int messageIndex;
public String[] messages = new String[3];
public int handX;
public int handY;
private long hintStartTime = 0;
private long startTime = 0;
private int leftSlide;
private int rightSlide;
private int cellWidth;
private int cellHeight;
private int digitAdvance;
private int digitHeight;
private int digitStep;
private int barHeight;
private VictoryEffect victoryEffect = null;
public boolean victoryPlayed = false;
public boolean autoFlipRequested;

    public TutorialScreen(gs60sol4 host) {
        super(host);
    }

    public final void onTick() {
        host.lastFlipRequested = host.flipRequested;
        host.flipRequested = false;
        int score = host.screen.getScore();
        host.beginFrame();
        if (startTime == 0L) {
            startTime = host.now();
        }
        boolean drawHud = false;
        // While the intro is active the HUD is hidden for the first 5 seconds after the first
        // tick.
        if (host.introActive && host.now() - startTime > 5000L) {
            // After the first 5 seconds the HUD stays visible for 1.5 more seconds
            if (hintStartTime == 0L) {
                hintStartTime = host.now();
            }
            if ((int) (host.now() - hintStartTime) < 1500) {
                drawHud = true;
                host.flipRequested = true;
            }
        } else {
            drawHud = true;
        }
        if (drawHud) {
            int value = score;
            if (!host.showSoftKeys && host.compact) {
                host.drawCompactHud();
            } else if (host.screen.isAnimating) {
                if (host.okImage != null) {
                    host.drawImage(host.okImage, host.width - host.okImage.getWidth() >> 1, host.height - host.okImage.getHeight());
                }
                int barY = host.height - cellHeight;
                host.drawClipped(host.scrollImage, 10, barY, cellWidth, cellHeight, 10 - 3 * cellWidth, barY);
                host.addHitArea(-2, barY - 12, cellWidth + 24, cellHeight + 24, 2, 24);
            } else {
                int hudY = host.height - barHeight + 1;
                if (host.showSoftKeys) {
                    if (host.menus.size() != 0 && ((ListMenu2) host.menus.firstElement()).kind == 2) {
                        layoutSizes(true);
                    }
                    int left = leftSlide;
                    int right = rightSlide;
                    int barY = host.height - cellHeight;
                    if (host.menus.size() == 0 || ((ListMenu2) host.menus.firstElement()).kind != 1) {
                        host.drawClipped(host.scrollImage, 10, barY, cellWidth, cellHeight, 10 - left, barY);
                        host.addHitArea(-2, barY - 12, cellWidth + 24, cellHeight + 24, 3, 24);
                    }
                    host.drawClipped(host.scrollImage, host.width - 10 - cellWidth, barY, cellWidth, cellHeight, host.width - 10 - cellWidth - right, barY);
                    host.addHitArea(host.width - 10 - cellWidth - 12, barY - 12, cellWidth + 24, cellHeight + 24, 4, 24);
                }
                if (!host.compact) {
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
                    int left = host.width - digits * digitStep >> 1;
                    host.drawFrame(host.hudImage, left - 2, hudY - 1, frameWidth, host.scrollImage.getHeight(), host.hudImage.getWidth(), host.hudImage.getHeight(), 4, 4);
                    int digitY = hudY - 1 + (host.scrollImage.getHeight() - digitHeight + 1 >> 1);
                    if (negative) {
                        // Minus sign is the 13th glyph of the digit strip
                        host.drawClipped(host.numbersImage, left, digitY, digitAdvance, digitHeight, left - 12 * digitAdvance, digitY);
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
                        host.drawClipped(host.numbersImage, digitX, digitY, digitAdvance, digitHeight, digitX - digit * digitAdvance, digitY);
                    } while (value != 0);
                }
            }
        }
        host.screen.render();
        if (victoryEffect != null) {
            victoryEffect.update();
            // The victory sound starts only once per effect and waits for the player to go quiet
            // so it does not cut off another sound.
            if (!victoryPlayed && host.sound.isIdle()) {
                victoryPlayed = true;
                // Only the low 31 bits of the clock feed one linear congruential step; bits 8 and
                // up are taken, then reduced to 0..3, choosing between /victory1 and /victory4.
                int seed = (int) (System.currentTimeMillis() & 0x7fffffffL);
                int mixed = seed * 1664525 + 1013904223 & 0x7fffffff;
                int pick = (mixed >> 8) % 4;
                host.victorySound = "/victory" + (pick + 1);
                if (host.victorySound == null) {
                    host.victorySound = "/victory1";
                }
                host.sound.play(host.victorySound, 100, 0);
            }
        } else if (host.screen.hasSelection && host.screen.isDragging) {
            victoryEffect = new VictoryEffect(host);
        }
        if (host.menus.size() == 0 && !host.screen.isCarrying()) {
            host.screen.step();
        }
        if (host.menus.size() != 0 && !host.screen.isCarrying() && (host.screen.canMoveNow() || !host.screen.sharedFlag)) {
            ((ListMenu2) host.menus.firstElement()).update();
        }
        host.flush();
        // Repaints 100 ms apart while a selection is held, otherwise about every 5 ms.
        host.scheduleRepaintNow(host.screen.hasSelection ? 100L : 5L, true);
    }

public final void onKey(int kc) {
			host.clearState();
			if (kc == 1) {
				host.started = true;
				if (host.screen.hasSelection) {
					host.screen.setSelecting(false);
				}
				host.flipRequested = true;
				// levelData is set to null here and then indexed further down in this same branch,
				// so the size parsing depends on the null value being replaced before that read.
				host.levelData = null;
				host.flipper.reset();
				if (!host.screen.trySelect(false)) host.screen.trySelect(true);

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
				if (host.numbersImage == null) {
					try {
						host.numbersImage = Image.createImage("/hud_numbers.png");
					} catch (Exception e) {
					}
					if (host.numbersImage == null) {
						String name = "/hud_numbers.png".substring(0, "/hud_numbers.png".length() - 4) + ".jpg";
						try {
							host.numbersImage = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.hudImage == null) {
					try {
						host.hudImage = Image.createImage("/hud.png");
					} catch (Exception e) {
					}
					if (host.hudImage == null) {
						String name = "/hud.png".substring(0, "/hud.png".length() - 4) + ".jpg";
						try {
							host.hudImage = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}

				host.cardFrameWidth = host.numbersImage.getWidth();
				host.cardFrameHeight = host.numbersImage.getHeight();
				// The digit strip holds 13 equal glyphs side by side, so one glyph is a thirteenth
				// of the image width, e.g. a 130-pixel strip gives 10-pixel glyphs.
				host.cardFrameWidth /= 13;
				// cardFrameSize is the larger glyph side plus a 2-pixel margin; the width and
				// height fields were only scratch space and are zeroed on the next line.
				host.cardFrameSize = (host.cardFrameHeight > host.cardFrameWidth) ? host.cardFrameHeight : host.cardFrameWidth;
				host.cardFrameSize += 2;
				host.cardFrameWidth = host.cardFrameHeight = 0;

				if (host.scrollImage == null) {
					try {
						host.scrollImage = Image.createImage("/menu_sb.png");
					} catch (Exception e) {
					}
					if (host.scrollImage == null) {
						String name = "/menu_sb.png".substring(0, "/menu_sb.png".length() - 4) + ".jpg";
						try {
							host.scrollImage = Image.createImage(name);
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

				digitHeight = host.numbersImage.getHeight();
				// Same 13-glyph division as above; digitStep equals digitAdvance, so digits are
				// drawn with no gap between them.
				digitAdvance = host.numbersImage.getWidth() / 13;
				digitStep = digitAdvance;
				barHeight = host.scrollImage.getHeight();

				// Width and height are one byte each, or 0 followed by a 16-bit value
				int pos = 1;
				// Dimensions start at offset 1 of levelData, so byte 0 is never read here; pos
				// then points past whichever form each dimension used.
				int w = ((int) (host.levelData[pos++] & 0xff));
				if (w == 0) {
					// Big-endian 16-bit form: bytes 0x01 0x40 give 320. A stored 0 therefore
					// cannot mean width zero, only "read the next two bytes".
					w = (((host.levelData[pos++] & 0xff))<<8|(host.levelData[pos++] & 0xff));
				}
				int h = (int) (host.levelData[pos++] & 0xff);
				if (h == 0) {
					h = ((host.levelData[pos++] & 0xff))<<8|(host.levelData[pos++] & 0xff);
				}
				// Each size is rescaled by the free space left after the level's own width or
				// height, in eighths of sizeX or sizeY; a level larger than the screen makes the
				// result negative.
				host.sizeX = ((host.width - w) * host.sizeX) / 8;
				host.sizeY = ((host.height - h) * host.sizeY) / 8;
				// The layout search in showHint runs only once, on the first start; sizeSet keeps
				// later starts from rerunning it.
				if (!host.sizeSet) {
					showHint();
					host.sizeSet = true;
				}


				if (host.pileNumbersImage == null) {
					try {
						host.pileNumbersImage = Image.createImage("/pile_numbers.png");
					} catch (Exception e) {
					}
					if (host.pileNumbersImage == null) {
						String name = "/pile_numbers.png".substring(0, "/pile_numbers.png".length() - 4) + ".jpg";
						try {
							host.pileNumbersImage = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}

				if (host.heartImage == null) {
					try {
						host.heartImage = Image.createImage("/suit_small_heart.png");
					} catch (Exception e) {
					}
					if (host.heartImage == null) {
						String name = "/suit_small_heart.png".substring(0, "/suit_small_heart.png".length() - 4) + ".jpg";
						try {
							host.heartImage = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.spadeImage == null) {
					try {
						host.spadeImage = Image.createImage("/suit_small_spade.png");
					} catch (Exception e) {
					}
					if (host.spadeImage == null) {
						String name = "/suit_small_spade.png".substring(0, "/suit_small_spade.png".length() - 4) + ".jpg";
						try {
							host.spadeImage = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.diamondImage == null) {
					try {
						host.diamondImage = Image.createImage("/suit_small_diamond.png");
					} catch (Exception e) {
					}
					if (host.diamondImage == null) {
						String name = "/suit_small_diamond.png".substring(0, "/suit_small_diamond.png".length() - 4) + ".jpg";
						try {
							host.diamondImage = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}
				if (host.clubImage == null) {
					try {
						host.clubImage = Image.createImage("/suit_small_club.png");
					} catch (Exception e) {
					}
					if (host.clubImage == null) {
						String name = "/suit_small_club.png".substring(0, "/suit_small_club.png".length() - 4) + ".jpg";
						try {
							host.clubImage = Image.createImage(name);
						} catch (Exception e) {
						}
					}
				}

				host.screen.canInput = true;

				if (!host.tutorialDone) {
					host.tutorialDone = true;
					int msg = 105;
					int index = 0;
					// Loads the two consecutive string ids 105 and 106 into messages[0] and
					// messages[1]; the slot after them is set to null and ends the message queue.
					for (int j = msg; j <= msg + 1; ++j) {
						String text = host.strings.get(0, j);
						messages[index++] = text;
					}
					messageIndex = 0;
					messages[index] = null;

					// The first queued message is shown at once and removed from the queue, and
					// input stays off until the queue has been emptied by key presses.
					if (messages[messageIndex] != null) {

						host.screen.addMessage(messages[messageIndex]);
						((ListMenu2) host.menus.firstElement()).kind = 1;
						messages[messageIndex] = null;
						messageIndex++;
						host.screen.canInput = false;
						host.levelDone[host.screen.currentLevel] = false;
					}
				} else if ((host.levelMask >> host.screen.currentLevel & 1) == 0) {
					host.levelMask |= 1 << host.screen.currentLevel;

					if (host.menus.size() == 0) {
						host.levelDone[host.screen.currentLevel] = false;
						host.screen.addMessage(host.strings.get(0, 140));
						((ListMenu2) host.menus.firstElement()).kind = 2;
					}
				}
			}
			if (kc == 0) {
				int rep = 20;
				// At most 19 tries, each skipped while an animation runs, input is off or a kind-2
				// menu is open; the loop also ends once pendingFont is non-null.
				while (host.pendingFont == null && --rep > 0) {
					if (host.screen.isAnimating || !host.screen.canInput) {
						continue;
					}

					if (host.menus.size() != 0 && ((ListMenu2) host.menus.firstElement()).kind == 2) continue;

					showHintKey(2);
				}
			}

			layoutSizes(false);

			host.screen.addScore(1);

		}
    

    public final void layoutSizes(boolean menuActive) {
        if (menuActive) {
            // With a kind-2 menu open the left button shows the fourth cell of the scroll strip
            // and the right one the third.
            leftSlide = cellWidth * 3;
            rightSlide = cellWidth << 1;
        } else {
            // The scroll strip holds five equal button cells side by side; the slide values choose
            // which cell each button draws.
            cellWidth = host.scrollImage.getWidth() / 5;
            cellHeight = host.scrollImage.getHeight();
            leftSlide = cellWidth;
            // A finished level shows the fifth cell on the right button, otherwise the third.
            rightSlide = host.levelDone[host.screen.currentLevel] ? (cellWidth << 2) : (cellWidth << 1);
        }
    }

    
    public final void onUpdate(int kc) {
        host.screen.clearPending();
        victoryEffect = null;

        if (kc == 2) {
            if (!host.screen.isAnimating && host.levelDone[host.screen.currentLevel] && host.menus.size() != 0 && ((ListMenu2) host.menus.firstElement()).kind != 2) showHintKey(2);
            while (host.menus.size() != 0) {
                host.menuChanged = true;
                host.menus.removeElementAt(0);
            }
            host.levelMask |= 1 << host.screen.currentLevel;
            host.levelDone[host.screen.currentLevel] = true;
        }

        if (host.levelDone[host.screen.currentLevel]) host.refreshDisplay();
    }

    
    public final void showHintKey(int kc) {
        boolean dealKey = false;
        boolean flipKey = false;
        boolean autoFlipKey = false;
        if (kc == 4) {
            if (host.levelDone[host.screen.currentLevel]) dealKey = true;
            else autoFlipKey = true;
        }
        if (kc == 2) flipKey = true;
        if (kc == 3) flipKey = true;
        if (kc == 1) autoFlipKey = true;

        // While animating with input on, keys only drive the menu or the selection, and every
        // branch returns here.
        if (host.screen.isAnimating && host.screen.canInput) {
            if (kc == 1 || kc == 11 || kc == 56 || kc == 53 || kc == 4) {
                if (host.menus.size() != 0) {
                    int code = ((ListMenu2) host.menus.firstElement()).handleKey(kc);
                    host.screen.addScore(code);
                    return;
                }
                host.screen.moveSelection(4);
                return;
            } else if (kc == 2 || kc == 3) {
                // Keys 2 and 3 finish the level, add the number of open menus to the score and
                // close all menus.
                host.levelDone[host.screen.currentLevel] = true;
                if (host.menus.size() != 0) {
                    host.screen.addScore(host.menus.size());
                    while (host.menus.size() != 0) {
                        host.menuChanged = true;
                        host.menus.removeElementAt(0);
                    }
                }
                host.screen.moveSelection(5);
                return;
            } else {
                if (kc == 10 || kc == 50) {
                    if (host.menus.size() != 0) ((ListMenu2) host.menus.firstElement()).handleKey(kc);
                }
                return;
            }
        }

        // With no move possible and no menu in the way, any key passes the turn.
        if (!host.screen.canMoveNow() && (host.menus.size() == 0 || host.screen.sharedFlag) && !host.screen.isAnimating) {
            host.screen.pass();
            return;
        }
        if (host.screen.isCarrying()) {
            host.screen.endSelection(false);
            return;
        }
        if (host.menus.size() != 0) {
            int subject = ((ListMenu2) host.menus.firstElement()).kind;
            // During a drag the deal key acts as a flip, so a deal never starts mid-drag.
            if (dealKey && host.screen.hasSelection && host.screen.isDragging) {
				dealKey = false;
				flipKey = true;
			}


            int code = 0;
            // A kind-1 message closes only on key 2, which also clears all queued tutorial
            // messages; other keys do nothing to it.
            if (subject == 1 && flipKey) {
                if (kc == 2) {
                    code = ((ListMenu2) host.menus.firstElement()).handleKey(kc);
                    while (host.menus.size() != 0) {
                        host.menuChanged = true;
                        host.menus.removeElementAt(0);
                    }
                    for (int j = 0; j < 3; ++j) messages[j] = null;
                }
            } else if (subject != 2 || kc != 11 && kc != 56) {
                code = ((ListMenu2) host.menus.firstElement()).handleKey(kc);
            }

            if (subject == 5) {
                if (host.menus.size() == 0) {
                    while (host.menus.size() != 0) {
                        host.menuChanged = true;
                        host.menus.removeElementAt(0);
                    }
                    host.screen.setLevel(host.screen.getLevel());
                } else {
                    ((ListMenu2) host.menus.firstElement()).kind = 5;
                }
            }

            host.screen.addScore(code);

            if (host.menuChanged) host.refreshMenus();

            if (host.menus.size() != 0) return;

            // With the queue empty, closing a kind-2 menu either returns to play or marks the
            // level done; closing a kind-1 menu opens the kind-2 message with string 140 once per
            // level.
            if (messages[messageIndex] == null) {
                if (subject == 2) {
                    if (kc == 1 || kc == 4 || kc == 53) {
                        host.screen.canInput = true;
                        host.levelDone[host.screen.currentLevel] = false;
                        host.screen.resetSelection();
                    } else if (flipKey || kc == 2) {
                        host.levelDone[host.screen.currentLevel] = true;
                        layoutSizes(false);
                        host.screen.canInput = true;
                    }
                } else if (subject == 1) {
                    host.levelMask |= 1 << host.screen.currentLevel;
                    host.levelDone[host.screen.currentLevel] = false;
                    host.screen.addMessage(host.strings.get(0, 140));
                    ((ListMenu2) host.menus.firstElement()).kind = 2;
                }
            }

            // Each closed message brings up the next queued one until the null slot is reached.
            if (messages[messageIndex] != null) {
                host.screen.addMessage(messages[messageIndex]);
                ((ListMenu2) host.menus.firstElement()).kind = 1;
                messages[messageIndex] = null;
                messageIndex++;
                return;
            }
            if (host.screen.hasSelection && !dealKey && !flipKey && !autoFlipKey) {
                autoFlipKey = true;
            }
            if (!dealKey && (!flipKey && !autoFlipKey || !host.screen.hasSelection)) {
                return;
            }
        }

        if (host.screen.hasSelection) {
            if (autoFlipKey || flipKey) {
                if (host.screen.isDragging) {
                    host.feedback.vibrate(68);
                    return;
                }
                autoFlipRequested = autoFlipKey;
                if (!host.pending) host.feedback.vibrate(8);
                return;
            }
            if (!dealKey || host.screen.isDragging) return;
        }

        int code = 0;
        if (dealKey || flipKey) {
            // Dealing first takes back an available undo instead of dealing.
            if (!flipKey && host.screen.undoAvailable) {
                host.screen.undo();
                return;
            }
            if (dealKey) {
                endRound();
                return;
            }
            if (flipKey) {
                host.sound.play(host.soundWin, 50, 0);
                autoFlipRequested = false;
                host.feedback.vibrate(8);
                return;
            }
        }

        keys:
        switch (kc) {
            case 10:
                host.screen.moveSelection(2);
                break;
            case 11:
                host.screen.moveSelection(3);
                break;
            case 12:
                host.screen.moveSelection(0);
                break;
            case 13:
                host.screen.moveSelection(1);
                break;
            default:
                if (autoFlipKey) {
                    code = host.screen.moveSelection(4);
                    break;
                }
                if (host.screen.keypadMode) {
                    code = host.screen.handleDigit(kc);
                } else {
                    switch (kc) {
                        case 49: // 1 key
                            host.screen.nextPile();
                            break;
                        case 50: // 2 key
                            host.screen.moveSelection(2);
                            break keys;
                        case 52: // 4 key
                            host.screen.moveSelection(0);
                            break keys;
                        case 53: // 5 key
                            code = host.screen.moveSelection(4);
                            break keys;
                        case 54: // 6 key
                            host.screen.moveSelection(1);
                            break keys;
                        case 56: // 8 key
                            host.screen.moveSelection(3);
                            break keys;
                        default:
                            break;
                    }
                }

                host.flipRequested = true;
                break;
        }

        // Result code bits: 64 refreshes the piles; the sound chosen follows the priority order
        // 16, 2, 64, 128 (with bit 1 choosing the sound), then 32.
        if ((code & 64) != 0) host.screen.refreshPiles();

        try {
            if ((code & 16) != 0) {
                host.sound.play(host.soundPlay, 50, 0);
            } else if ((code & 2) != 0) {
                host.sound.play(host.soundPlay, 50, 0);
            } else if ((code & 64) != 0) {
                host.sound.play(host.soundNext, 50, 0);
            } else if ((code & 128) != 0) {
                if ((code & 1) != 0) {
                    host.sound.play(host.soundNext, 50, 0);
                } else {
                    host.sound.play(host.soundMove, 50, 0);
                }
            } else if ((code & 32) != 0) {
                host.sound.play(host.soundFail, 40, 0);
            }
        } catch (Exception e) {
        }

        host.scheduleRepaintNow(0, true);
    }

private int pickFont(GlyphFont currentBest, int targetHeight, int bestSize) {
    GlyphFont candidate = currentBest;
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
        host.selectedFont = candidate;
        return candidateSize;
    }
    return bestSize;
}

private void fitFont(int heightLimit) {
    // The font target is at most 12% of maxFontHeight, e.g. 25 pixels for a height of 208.
    int maxTarget = (host.maxFontHeight * 12) / 100;
    int targetHeight = heightLimit < maxTarget ? heightLimit : maxTarget;

    host.selectedFont.useSystemFont(host, Font.getFont(64, 0, 0));
    int baseBest = pickFont(host.selectedFont, targetHeight, 99999999);
    // Falls back to the bold style and then the default font only while nothing found so far fits
    // the target.
    if (baseBest > targetHeight) {
        host.selectedFont.useSystemFont(host, Font.getFont(64, 0, 8));
        int boldBest = pickFont(host.selectedFont, targetHeight, baseBest);
        if (boldBest > targetHeight) {
            host.selectedFont.useSystemFont(host, Font.getDefaultFont());
            pickFont(host.selectedFont, targetHeight, boldBest);
        }
    }
}

private int findHandTarget() {
    int bestScore;
    int limitY = host.height;
    if (host.screen.isBoardWide()) limitY -= host.board.height;
    bestScore = -9999999;
    int bestSlot = -1;
    for (int j = 0; j < 13; ++j) {
        // Packed slot: height in bits 0-6, width in bits 7-13, delay in bits 14-17, index above
        host.screen.cardHeight = host.slotData[j] & 127;
        host.screen.cardWidth = host.slotData[j] >> 7 & 127;
        handDelay = (host.slotData[j] >> 14 & 15) + 5000;
        handIndex = host.slotData[j] >> 18 & 16383;
        host.screen.centerY = host.screen.cardHeight >> 1;
        host.screen.centerX = host.screen.cardWidth >> 1;
        // Every slot is decoded before the mask check, so the fields end up holding the last
        // slot's values even when it is skipped.
        if ((host.slotMask & 1 << j) == 0) continue;
        int fy = host.screen.getCellX(host.cardFrameSize + 1);
        int fx = host.screen.getCellY(host.cardFrameSize + 1);
        int dx = host.width - fy;
        int dy = limitY - fx;
        if (bestSlot >= 0 && !host.screen.isBoardWide()) {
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
        // Resource checks are cached in slotValid: -1 means not checked yet, 1 means both image
        // files exist, 0 means one is missing.
        if (host.slotValid[j] < 0) {
            if (host.hasResource("/cb" + host.screen.cardWidth + "x" + host.screen.cardHeight + "_" + host.levelId + ".rle") &&
                    host.hasResource("/cf" + host.screen.cardWidth + "x" + host.screen.cardHeight + "a.png")) {
                host.slotValid[j] = 1;
            } else {
                host.slotValid[j] = 0;
            }
        }
        if (host.slotValid[j] != 0) {
            bestScore = score;
            bestSlot = j;
        }
    }
    // If no slot qualified, bestSlot stays -1 and this index is out of range.
    host.screen.cardHeight = host.slotData[bestSlot] & 127;
    host.screen.cardWidth = host.slotData[bestSlot] >> 7 & 127;
    handDelay = (host.slotData[bestSlot] >> 14 & 15) + 5000;
    handIndex = host.slotData[bestSlot] >> 18 & 16383;
    host.screen.centerY = host.screen.cardHeight >> 1;
    host.screen.centerX = host.screen.cardWidth >> 1;
    handWidth = host.screen.cardWidth;
    handHeight = host.screen.cardHeight;
    // Centre offsets become 14-bit fixed-point fractions of the card size; half a card gives 8192.
    host.screen.centerX = (host.screen.centerX << 14) / host.screen.cardWidth;
    host.screen.centerY = (host.screen.centerY << 14) / host.screen.cardHeight;
    boolean keepLarge = host.screen.getCellY(host.cardFrameHeight + 1) < limitY - barHeight;
    if (host.screen.isBoardWide() || keepLarge) {
        limitY -= barHeight;
        host.maxFontHeight = host.height - barHeight;
        host.introActive = false;
        host.compact = host.screen.isBoardWide() && host.height < 80;
    } else {
        host.maxFontHeight = host.height;
        host.introActive = true;
        host.compact = true;
    }
    return limitY;
}

public final void showHint() {
    fitFont(9999999);
    findHandTarget();
    fitFont(host.screen.cardHeight - 4);
    int fitW = 0;
    int fitH = 0;
    findHandTarget();
    int tmpIndex = handIndex;
    int rx = host.screen.spacingX;
    int ry = host.screen.spacingY;
    // Passes 0 and 1 search spacingX and spacingY one step at a time until a break is reached;
    // pass 2 runs once and sets both spacings equal to the smaller one.
    for (int k = 0; k <= 2; ++k) {
        // Steps 0 and 1 adjust the spacing until one of the breaks is reached
        do {
            if (k == 0) {
                if ((host.screen.layoutFlags & 80) == 0) break;
                if (rx != host.screen.spacingX && fitW > host.width) {
                    --host.screen.spacingX;
                    break;
                }
                // A change in the chosen slot means the last step went too far, so that step is
                // undone.
                if (tmpIndex != handIndex) {
                    --host.screen.spacingX;
                    findHandTarget();
                    break;
                }
                if (host.screen.spacingX > host.screen.cardWidth / 2) {
                    --host.screen.spacingX;
                    break;
                }
                if (host.screen.spacingX > 2 && handX < host.screen.spacingX - 1) {
                    --host.screen.spacingX;
                    break;
                }
                ++host.screen.spacingX;
            } else if (k == 1) {
                if ((host.screen.layoutFlags & 96) == 0) break;
                if (ry != host.screen.spacingY && fitH > host.maxFontHeight) {
                    --host.screen.spacingY;
                    break;
                }
                if (tmpIndex != handIndex) {
                    --host.screen.spacingY;
                    findHandTarget();
                    break;
                }
                if (host.screen.spacingY > host.screen.cardHeight / 2) {
                    --host.screen.spacingY;
                    break;
                }
                if (!host.screen.isBoardWide() && host.screen.spacingY > 2 && handY < host.screen.spacingY - 1) {
                    --host.screen.spacingY;
                    break;
                }
                ++host.screen.spacingY;
            } else if (k == 2 && (host.screen.layoutFlags & 64) != 0) {
                if (host.screen.spacingX > host.screen.spacingY) {
                    host.screen.spacingX = host.screen.spacingY;
                } else {
                    host.screen.spacingY = host.screen.spacingX;
                }
            }
            int limitY = findHandTarget();
            // The position is worked out again only while the slot chosen first stays in place.
            if (tmpIndex == handIndex) {
                fitW = host.screen.getCellX(host.cardFrameSize + 1);
                fitH = host.screen.getCellY(host.cardFrameSize + 1);
                handX = (host.width - fitW) / 2;
                if (handX < 0) {
                    ++handX;
                }
                if (!host.screen.isBoardWide()) {
                    if ((host.screen.layoutFlags & 4096) != 0 && limitY >= fitH) {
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
    host.cardImages[0] = null;
    host.cardImages[1] = null;
    for (int i = 0; i < 4; i++) {
        host.suitImages[i] = null;
        host.suitOverlayImages[i] = null;
    }
    host.handImage = null;
    host.loadCardImages(handWidth, handHeight);
    String handName = "/hand_" + handWidth + "x" + handHeight + ".png";
    try {
        host.handImage = Image.createImage(handName);
    } catch (Exception e) {
    }
    if (host.handImage == null) {
        try {
            host.handImage = Image.createImage(handName.substring(0, handName.length() - 4) + ".jpg");
        } catch (Exception e) {
        }
    }
    host.screen.renderer.drawHand(host.height - handY, handX, handY, host.cardFrameWidth, host.cardFrameHeight, host.screen.cardHeight, host.screen.cardWidth, host.screen.spacingX, host.screen.spacingY, host.cardFrameWidth, host.cardFrameHeight, host.cardFrameSize);
}

public final void endRound() {
    if (host.screen.hasSelection && host.screen.isDragging) return;

    // A deal result of 1 counts as a paid deal and takes costRate times the rules multiplier off
    // totalCost.
    if (host.screen.deck.deal() == 1) {
        host.sound.play(host.soundDeal, 50, 0);
        ++host.screen.dealCount;
        host.screen.totalCost -= host.screen.costRate * host.screen.rules.multiplier;
    } else {
        host.sound.play(host.soundMove, 50, 0);
    }
    host.screen.hasSelection = false;
    host.screen.undoAvailable = false;
    host.screen.addScore(host.menus.size());
    while (host.menus.size() != 0) {
        host.menuChanged = true;
        host.menus.removeElementAt(0);
    }
    host.screen.clearBoard();
    host.screen.openLevel(host.screen.getLevelCount());
    host.refreshMenus();
}

    public final void onStop(int kc) {
        boolean keyTap = false;
        if (!host.screen.canMoveNow() && host.menus.size() == 0 && !host.screen.isAnimating) keyTap = true;
        if (host.screen.isCarrying()) keyTap = true;

        if (host.menus.size() != 0 && kc == 2) {
            // With a menu open, key 2 is passed on as key 11 or 10 according to pendingAction,
            // unless the action is locked.
            if (host.pendingAction != 0 && host.actionLocked == 0) {
                if (host.pendingAction == -1) host.sendKey(11);
                else host.sendKey(10);
            } else {
                keyTap = true;
            }
        }
        if (keyTap) {
            if (kc == 0) showHintKey(1);
            return;
        }

        host.screen.applyKey(kc);
    }
}
