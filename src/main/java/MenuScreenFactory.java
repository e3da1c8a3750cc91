/*
 * Builds the card game's menu and dialog screens from numeric commands and applies the choices
 * those screens report back. lookupCommand switches on a command id. It either returns a new
 * MenuList, Dialog, KeyboardScreen or SplashScreen wired with follow-up command ids, or it acts
 * directly (often passing another id to handleCommand) and returns null. Menu items carry an
 * action and option that reach handleInput, which writes settings into the owner or records a
 * selection in this object's fields (cursor, tab, slot, helpTopic, achievementIndex, statsIndex).
 * Later commands such as 22, 164, 169 or 188 read those fields, so they rely on the earlier
 * selection having been stored. receiveText, runBackgroundTask, drawItemIcon, handleKey and
 * drawBackdrop serve the keypad, loading, icon, key and background hooks of the active screen.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class MenuScreenFactory
  extends CommandScreen
{
  /**
   * Scratch text for dialog bodies and titles. lookupCommand empties it on every call, so a body
   * must be built within the same call that shows it.
   */
  public StringBuffer labelBuffer = new StringBuffer(1023);
  /**
   * Shorter scratch buffer used for single texts and for reading numeric records before
   * gs60sol4.parseStringInt. lookupCommand, handleInput and drawItemIcon all reuse it, so its
   * content never survives from one call to the next.
   */
  public StringBuffer tempBuffer = new StringBuffer(255);
  /**
   * Deal number for the next new game. 0 means none was typed. receiveText sets it from the
   * keypad, and commands 8, 9, 10, 70 and 71 put it back to 0.
   */
  private int dealNumber;
  /**
   * Table-2 text index of the selected catalogue entry. Its description is at cursor + 1, cost at
   * + 2, sprite at + 3 and code at + 4.
   */
  public int cursor;
  /**
   * Sprite value parsed from record cursor + 3, written into the level slots by 188.
   */
  public int cursorScore;
  /**
   * Code parsed from record cursor + 4, passed to hasDataFor and stored in levelMaxA/levelMaxB and
   * timeHigh/timeLow.
   */
  private int cursorFlag;
  /**
   * When true, 188 writes the cursor entry into all 16 slots instead of only slot. 189 sets it and
   * building 181 clears it.
   */
  private boolean applyAll;
  /**
   * 169 (store detail) or 179 (owned detail): the screen that 322/323 return to, and which filter
   * they use while browsing.
   */
  private int listMode;
  /**
   * Text id of the open help topic title, with its body at helpTopic + 1. Action 28 stores it.
   */
  private int helpTopic;
  /**
   * Statistics menu (52 to 55) that the statistics dialogs return to. After a win it briefly holds
   * 61 or 55 to choose what 165 leads to.
   */
  private int statsCommand;
  /**
   * Set by 68 after a win so the results table marks the new score and offers only a confirm. 52
   * to 55 clear it.
   */
  private boolean afterWin;
  /**
   * True while the carousel (7) is up and no board exists. 8 and 68 clear it, and action 73 reads
   * it before laying out the board.
   */
  private boolean fromGameSelect;
  /**
   * True when the menus were entered from the board (8) and false from the game menu (18). It
   * chooses whether rules, options and new games return to the board or to 18.
   */
  private boolean inGame;
  /**
   * Achievement row 0 to 31 chosen in 157 through action 42, read by 164.
   */
  private int achievementIndex;
  /**
   * Catalogue tab, 0 or 1. The prev/next commands flip it with modulo 2.
   */
  private int tab;
  /**
   * Level slot 0 to 15 picked in 181 through action 46.
   */
  private int slot;
  /**
   * Row of scoreHigh or scoreLow picked in 190 through action 44, read by 191.
   */
  private int itemSlot;
  /**
   * 171 or 180: which screen built the slot list, and so where 181's back key leads (167 or 180).
   */
  private int slotListOrigin;
  /**
   * 184 or 181. It picks the back target of 185 and whether its items view (179) or assign (188).
   */
  private int prevScreen;
  /**
   * Screen (8 or 18) that the new-game confirmation 69 goes back to on cancel.
   */
  private int returnState;
  /**
   * Screen the help topic dialog 22 returns to. Only 21 sets it.
   */
  private int listReturnState;
  /**
   * Index 0 to 22 into owner.variantStats that the statistics screens read. Browsing wraps over
   * all 23.
   */
  private int statsIndex;
  /**
   * Number of catalogue entries the last 167 or 185 list showed. 169/179 offer browsing only when
   * it exceeds 1.
   */
  private int itemCount;
  public boolean showTitleGlare;
  /**
   * Screen that the quit dialogs 83 and 325 return to on cancel (6, 8 or 44).
   */
  private int returnTo;
  /**
   * True after the main options menu (84) is opened. The keypad, autoplay, layout and hint menus
   * then return to 84 instead of the game's backCode.
   */
  private boolean fromMainOptions;
  
  /**
   * Maps a command id to a screen. A returned screen is left for the caller to show. null means
   * the case acted on its own (passed another id to handleCommand, quit, or switched to the
   * board), or that the id is unknown. Cases 17 and 302 leave the switch and reach the shared tail
   * at the end.
   */
  public final Screen lookupCommand(int command)
  {
    // Every screen starts with the title glare on; only the confirmation dialogs built below (cases 67,
    // 166, 171, 172, 244, 301) turn it off before returning.
    this.showTitleGlare = true;
    // Both buffers start empty on every call, so no text from the previous screen leaks into this
    // one.
    this.labelBuffer.setLength(0);
    this.tempBuffer.setLength(0);
    // Screen depth and the inherited nextItemIcon are reset before each build, so every menu item
    // below takes whatever icon was set just before it is added.
    this.owner.activeSlot = 0;
    
    this.nextItemIcon = -1;
    switch (command)
    {
    // The three splash commands chain through their arguments: 1 names 2 as its successor, 2 names
    // 3, and 3 names 67, the language prompt.
    case 1: 
      return new SplashScreen(this.owner, this.owner.menus, 16777215, 1000L, 2000L, -1, 2, 2, "/gs60logo.png", 0);
    case 2: 
      return new SplashScreen(this.owner, this.owner.menus, 16777215, 1000L, 2000L, -1, 3, 3, "/s_mobdlx.png", 0);
    case 3: 
      return new SplashScreen(this.owner, this.owner.menus, 16777215, 1000L, 2000L, -1, 67, 67, "/menu_splash.png", 65536);
    // Main menu. Its entries lead to the carousel (7), 168, 163, help (21), about (23), the
    // optional more-games entry and the quit prompt (83). returnTo = 6 makes the quit dialog's
    // cancel return here. fromMainOptions is cleared so option menus opened later go back to a
    // game's backCode.
    case 6: 
    {
      this.fromMainOptions = false;
      this.owner.soundPlayer.play("/menu_music");
      this.owner.slideIndex = this.owner.selectedGame;
      this.owner.slideOffset = 0;
      this.owner.dragDelta = 0;
      this.returnTo = command;
      // The selected game is kept in slideIndex and the slide fields are zeroed each time the main
      // menu is rebuilt, so a slide never carries over from an earlier visit.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1059), 83, 0, 524296);
      
      this.nextItemIcon = 0;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 110), null, 7, 0, 0, 4));
      
      this.nextItemIcon = 2;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 991), null, 168, 72, 0, 4));
      
      this.nextItemIcon = 2;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 982), null, 163, 0, 0, 4));
      
      this.nextItemIcon = 2;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1044), null, 21, 0, 0, 4));
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1046), null, 23, 0, 0, 4));
      this.tempBuffer.setLength(0);
      // A missing property is appended as the text "null", whose first character is 'n', so no
      // more-games entry is added.
      this.tempBuffer.append(this.owner.getAppProperty("PROJ_GetMoreGames"));
      if ((this.tempBuffer.charAt(0) == 'Y') || (this.tempBuffer.charAt(0) == 'y'))
      {
        this.nextItemIcon = 4;
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 990), null, 318, 77, 0, 4));
      }
      this.nextItemIcon = 3;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1048), null, 83, 0, 0, 4));
      
      // Both debug entries appear only when DEBUG_DELETE_SAVE_FILE starts with something other
      // than '0'. 304 deletes the global save and quits, and 315 adds 100 points.
      char debugFlag = this.owner.getProperty("DEBUG_DELETE_SAVE_FILE", "0").charAt(0);
      if (debugFlag != '0')
      {
        menu.addItem(new MenuItem("DEBUG: Delete Save File", null, 304, 0, 0, 0));
        menu.addItem(new MenuItem("DEBUG: Earn 100 points", null, 315, 0, 0, 0));
      }
      return menu;
    }
    // Opens the game carousel. The running game is closed and its board images released before the
    // Dialog is built. The back key returns to 6 and confirming runs 162, which starts the game in
    // selectedGame. handleKey maps the left and right keys on this screen to 160/161.
    case 7: 
      this.fromGameSelect = true;
      this.owner.closeGame();
      this.owner.releaseBoardImages();
      this.nextItemIcon = 0;
      return new Dialog(this.owner, this.owner.menus, "", "", 6, 0, 162, 2, 65728);
    case 8: 
    {
      // returnState 8 makes a cancelled new-game prompt return to this menu. inGame marks that
      // screens opened from here go back to the board.
      this.returnState = command;
      this.dealNumber = 0;
      this.inGame = true;
      this.fromMainOptions = false;
      this.fromGameSelect = false;
      // Title is the game name (text 6 + gameIndex), a backslash, text 1083 and the current deal
      // number.
      this.owner.strings.appendText(this.labelBuffer, 0, 6 + this.owner.cardGame.gameIndex);
      this.labelBuffer.append("\\");
      this.owner.strings.appendText(this.labelBuffer, 0, 1083);
      this.labelBuffer.append(this.owner.cardGame.dealNumber);
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.labelBuffer.toString(), 17, 0, 8);
      // While the board asks for the menu on a finished game (autoFlipRequested), the resume entry
      // and the options entry are both left out of the in-game menu.
      if (!this.owner.boardScreen.autoFlipRequested)
      {
        this.nextItemIcon = 0;
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1030), null, 17, 0, 0, 4));
      }
      this.nextItemIcon = 0;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1031), null, 71, 0, 0, 4));
      
      this.nextItemIcon = 0;
      // Restart goes straight to 302 when the game is already over. Otherwise it first asks
      // through the 301 confirmation.
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1032), null, this.owner.cardGame.gameOver ? 302 : 301, 0, 0, 4));
      if (!this.owner.boardScreen.autoFlipRequested)
      {
        this.nextItemIcon = 1;
        // The options entry runs the game's own backCode, so the game decides which options screen
        // opens. The option sub-menus come back to that same code.
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1035), null, this.owner.cardGame.backCode, 0, 0, 4));
      }
      this.nextItemIcon = 1;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 111), null, 53, 0, 0, 4));
      this.nextItemIcon = 2;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1044), null, 324, 0, 0, 4));
      // returnTo = 8 makes the quit confirmation 325 return to this menu when cancelled.
      this.returnTo = command;
      this.nextItemIcon = 3;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1047), null, 325, 0, 0, 4));
      return menu;
    }
    case 9: 
    case 10: 
    case 11: 
      // Command 11 keeps the deal number entered through the keypad, while 9 and 10 zero it first.
      // Command 11 then deals that number when no save exists, or asks for
      // confirmation otherwise.
      if (command != 11) {
        this.dealNumber = 0;
      }
      // 9 only resumes: it shows the board through 17. 10 starts a fresh deal, straight away with
      // no save or through the 69 prompt otherwise.
      if (command == 9) {
        handleCommand(17);
      } else if (!this.owner.gameInProgress) {
        handleCommand(70);
      } else {
        handleCommand(69);
      }
      return null;
    case 12: 
      // Keypad prompt for a deal number that offers only the digits. The typed text reaches
      // receiveText with id 12. The back key returns to 18 and confirming runs 13.
      return new KeyboardScreen(this.owner, this.owner.menus, this.owner.strings.getText(0, 1020), "", 18, 0, 13, 2, 6, "0;1;2;3;4;5;6;7;8;9;;;", ';', 216);
    case 13: 
      // A deal number of zero means nothing usable was typed, so the prompt dialog is shown again
      // instead of starting a deal.
      if (this.dealNumber == 0) {
        return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 1020), this.owner.strings.getText(0, 1021), 12, -1, 12, 2, 168);
      }
      handleCommand(11);
      return null;
    case 14: 
      // With an active game, a confirmation appears while a game is in progress: cancel (15)
      // clears the save, confirm (16) starts a new game. With no game in progress it goes straight
      // to 16. With an inactive game the state is saved and the backCode screen shown again.
      if (this.owner.cardGame.isActive())
      {
        if (this.owner.gameInProgress) {
          return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 1077), this.owner.strings.getText(0, 1079), 15, 0, 16, 2, 232);
        }
        handleCommand(16);
      }
      else
      {
        this.owner.cardGame.save();
        handleCommand(this.owner.cardGame.backCode);
      }
      return null;
    case 15: 
      // Cancel path of the 14 prompt: the saved game is discarded and the options screen shown
      // again.
      this.owner.cardGame.clearSave();
      handleCommand(this.owner.cardGame.backCode);
      return null;
    case 16: 
      this.owner.cardGame.save();
      // The game and its score are saved before gameInProgress is cleared, so newGame still receives
      // the old flag.
      this.owner.cardGame.newGame(0, true, this.owner.gameInProgress);
      
      this.owner.gameInProgress = false;
      // The board is shown again when the menus came from the board (inGame). Otherwise the game's
      // backCode screen is rebuilt.
      handleCommand(this.inGame ? 17 : this.owner.cardGame.backCode);
      return null;
    // Leaves the switch for the shared tail, which stops menu sound and shows the board. 302 ends
    // there too after resetting the game.
    case 17: 
      break;
    case 18: 
    {
      // Game menu reached from the carousel. inGame is cleared so rules, options and statistics
      // return here, and returnState = 18 makes a cancelled new-game prompt come back too.
      // Continue (9) is listed only when start found a saved game.
      this.returnState = 18;
      this.inGame = false;
      
      this.nextItemIcon = 0;
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, this.owner.cardGame.titleIndex), 7, 0, 8);
      if (this.owner.gameInProgress) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1017), null, 9, 0, 0, 4));
      }
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1018), null, 10, 0, 0, 4));
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1019), null, 12, 0, 0, 4));
      
      this.nextItemIcon = 1;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1035), null, this.owner.cardGame.backCode, 0, 0, 4));
      
      this.nextItemIcon = 1;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 111), null, 54, 0, 0, 4));
      
      this.nextItemIcon = 2;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1045), null, 20, 0, 0, 4));
      
      this.nextItemIcon = 0;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1059), null, 6, 0, 0, 4));
      
      return menu;
    }
    case 19: 
    {
      // The icon 2 set before the MenuList is built is the one both entries take, since nothing
      // changes it between them.
      this.nextItemIcon = 2;
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1034), 6, 0, 8);
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1044), null, 21, 0, 0, 4));
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1046), null, 23, 0, 0, 4));
      return menu;
    }
    case 20: 
    {
      // The buffer is sized to hold both rules records, the text at rulesIndex and the next one,
      // so appending both needs no growth.
      int length = this.owner.strings.textLength(0, this.owner.cardGame.rulesIndex) + this.owner.strings.textLength(0, this.owner.cardGame.rulesIndex + 1);
      
      StringBuffer rules = new StringBuffer(length);
      this.owner.strings.appendText(rules, 0, this.owner.cardGame.rulesIndex);
      this.owner.strings.appendText(rules, 0, this.owner.cardGame.rulesIndex + 1);
      // From the board, the rules are passed to the game as two messages (a heading and the text)
      // and the board is shown. From the game menu, a dialog is shown that returns to 18 both
      // ways.
      if (this.inGame)
      {
        this.owner.cardGame.showMessage(this.owner.strings.getText(0, 107));
        this.owner.cardGame.showMessage(rules.toString());
        handleCommand(17);
        return null;
      }
      return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 1045), rules.toString(), 18, 0, 18, 2, 168);
    }
    case 21: 
    {
      // A helpTopic still at 0 (never chosen) or below the first topic is raised to 116, so the
      // row computed below is never negative.
      if (this.helpTopic < 116) {
        this.helpTopic = 116;
      }
      this.listReturnState = command;
      
      this.nextItemIcon = 2;
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1044), 6, 0, 8);
      // Twelve topics with title ids 116, 118 ... 138. Each item sends action 28 with its title
      // id, which handleInput stores in helpTopic before 22 shows that topic.
      for (int i = 116; i <= 138; i += 2) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, i), null, 22, 28, i, 4));
      }
      // The anchor is the position of the last opened topic. For example, helpTopic 120 gives (120
      // - 116) >> 1 = 2.
      menu.setInitialItem(this.helpTopic - 116 >> 1);
      return menu;
    }
    case 22: 
      // Title and body are consecutive text ids, so helpTopic must be one of the even ids listed
      // in 21. Both keys return to listReturnState.
      return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, this.helpTopic), this.owner.strings.getText(0, this.helpTopic + 1), this.listReturnState, 0, this.listReturnState, 2, 8360);
    case 23: 
      // About text: the descriptor's MIDlet-Name, MIDlet-Version and MIDlet-Vendor, each followed
      // by a text fragment (1010 to 1012).
      this.labelBuffer.append(this.owner.getAppProperty("MIDlet-Name"));
      this.owner.strings.appendText(this.labelBuffer, 0, 1010);
      this.labelBuffer.append(this.owner.getAppProperty("MIDlet-Version"));
      this.owner.strings.appendText(this.labelBuffer, 0, 1011);
      this.labelBuffer.append(this.owner.getAppProperty("MIDlet-Vendor"));
      this.owner.strings.appendText(this.labelBuffer, 0, 1012);
      // When the DEBUG property parses to non-zero, a fixed build stamp in parentheses is
      // appended.
      if (this.owner.parseNumber("DEBUG", 0) != 0)
      {
        this.labelBuffer.append("\\\\\\(");
        this.labelBuffer.append("May  6 2010");
        this.labelBuffer.append(" ");
        this.labelBuffer.append("18:28:22");
        this.labelBuffer.append(")");
      }
      return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 1046), this.labelBuffer.toString(), 6, 0, 0, -1, 168);
    case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31: 
    case 32: case 33: case 34: case 35: case 36: case 37: 
    case 38: case 39: 
    {
      // Options menu for the current game. The game is saved before the menu is built. Back leads
      // to 8 from the board or 18 from the game menu, chosen by inGame.
      this.nextItemIcon = 1;
      this.owner.cardGame.save();
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1035), this.inGame ? 8 : 18, 0, 8);
      // Only 24, 28, 30 and 33 add the variant entry, leading to 40, 41, 42 and 43 respectively.
      // Other commands in this range show only the common entries.
      if (command == 24) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1022), null, 40, 0, 0, 4));
      }
      if (command == 28) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1022), null, 41, 0, 0, 4));
      }
      if (command == 30) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1022), null, 42, 0, 0, 4));
      }
      if (command == 33) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1022), null, 43, 0, 0, 4));
      }
      // Each common entry is hidden when its bit in cardGame.flags is set: 0x40000 hides hints
      // (320), 0x20000 layout (317), 0x4000 keypad (50), 0x2000 autoplay (51). The sound entry
      // (45) is always listed. For example, flags 0x6000 leaves hints, layout and sound.
      if ((this.owner.cardGame.flags & 0x40000) == 0) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1064), null, 320, 0, 0, 4));
      }
      if ((this.owner.cardGame.flags & 0x20000) == 0) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1039), null, 317, 0, 0, 4));
      }
      if ((this.owner.cardGame.flags & 0x4000) == 0) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1063), null, 50, 0, 0, 4));
      }
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1036), null, 45, 0, 0, 4));
      
      if ((this.owner.cardGame.flags & 0x2000) == 0) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1062), null, 51, 0, 0, 4));
      }
      return menu;
    }
    case 40: 
    {
      // Variant choice. Each row sends action 9 with its row number as option, then runs command
      // 14, which asks before abandoning a game in progress. Back returns to the game's backCode.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1022), this.owner.cardGame.backCode, 1, 8);
      // Each option entry is marked as set (6) or unset (5) by comparing its position with
      // options[0]. The stored value is also used as the highlighted row, so it must be below
      // the entry count (4 here).
      this.nextItemIcon = (this.owner.cardGame.options[0] == 0 ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 26), null, 14, 9, 0, 4));
      this.nextItemIcon = (this.owner.cardGame.options[0] == 1 ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 27), null, 14, 9, 1, 4));
      this.nextItemIcon = (this.owner.cardGame.options[0] == 2 ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 28), null, 14, 9, 2, 4));
      this.nextItemIcon = (this.owner.cardGame.options[0] == 3 ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 29), null, 14, 9, 3, 4));
      
      menu.setCheckedValue(this.owner.cardGame.options[0]);
      return menu;
    }
    case 41: 
    {
      // Same scheme as 40 with three rows, so options[0] must be 0 to 2 here for the checked row
      // to exist.
      this.nextItemIcon = 1;
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1022), this.owner.cardGame.backCode, 1, 8);
      this.nextItemIcon = (this.owner.cardGame.options[0] == 0 ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 48), null, 14, 9, 0, 4));
      this.nextItemIcon = (this.owner.cardGame.options[0] == 1 ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 49), null, 14, 9, 1, 4));
      this.nextItemIcon = (this.owner.cardGame.options[0] == 2 ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 50), null, 14, 9, 2, 4));
      
      menu.setCheckedValue(this.owner.cardGame.options[0]);
      return menu;
    }
    case 42: 
    {
      this.nextItemIcon = 1;
      // Two rows. Row 0 shows text 61 and row 1 text 60, so the stored value follows row position,
      // not text id order.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1022), this.owner.cardGame.backCode, 1, 8);
      this.nextItemIcon = (this.owner.cardGame.options[0] == 0 ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 61), null, 14, 9, 0, 4));
      this.nextItemIcon = (this.owner.cardGame.options[0] == 1 ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 60), null, 14, 9, 1, 4));
      
      menu.setCheckedValue(this.owner.cardGame.options[0]);
      return menu;
    }
    case 43: 
    {
      this.nextItemIcon = 1;
      // Two rows as in 42. Row 0 shows text 75 and row 1 text 74.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1022), this.owner.cardGame.backCode, 1, 8);
      this.nextItemIcon = (this.owner.cardGame.options[0] == 0 ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 75), null, 14, 9, 0, 4));
      this.nextItemIcon = (this.owner.cardGame.options[0] == 1 ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 74), null, 14, 9, 1, 4));
      
      menu.setCheckedValue(this.owner.cardGame.options[0]);
      return menu;
    }
    case 44: 
    case 45: 
    case 46: 
    case 47: 
    {
      // target is the command run after a choice and back the back-key command. 44, the
      // first-start prompt, goes on to the main menu 6 with back 0 and sets returnTo. 46 goes to
      // 6, 47 to the main options 84, and 45 from a game's options to the backCode.
      int target;
      int back;
      switch (command)
      {
      case 44: 
        target = 6;
        back = 0;
        this.returnTo = command;
        break;
      case 46: 
        target = 6;
        back = 6;
        break;
      case 47: 
        target = 84;
        back = 84;
        break;
      default: 
        target = this.owner.cardGame.backCode;
        back = this.owner.cardGame.backCode;
        break;
      }
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1037), back, 1, 8);
      
      this.nextItemIcon = (this.owner.soundPlayer.isActive() ? 6 : 5);
      // The on row (option 1) comes first and the off row (option 0) second. Both send action 4.
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1042), null, target, 4, 1, 4));
      
      this.nextItemIcon = (this.owner.soundPlayer.isActive() ? 5 : 6);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1043), null, target, 4, 0, 4));
      
      int selected = this.owner.soundPlayer.isActive() ? 1 : 0;
      // The sound menu reached through 44 highlights from the saved choice (soundOn), while every
      // other entry highlights from the player's state.
      if (command == 44) {
        selected = this.owner.soundOn ? 1 : 0;
      }
      menu.setCheckedValue(selected);
      // The off row is second, so the starting row is 1 - selected: sound on starts on row 0 and
      // sound off on row 1.
      menu.setInitialItem(1 - selected);
      return menu;
    }
    case 50: 
    {
      // Back and both rows lead to 84 when opened from the main options, otherwise to the game's
      // backCode. Row 0 sends action 7 with 1 (on), row 1 with 0 (off).
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1063), this.fromMainOptions ? 84 : this.owner.cardGame.backCode, 1, 8);
      this.nextItemIcon = (this.owner.keypadEnabled ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1042), null, this.fromMainOptions ? 84 : this.owner.cardGame.backCode, 7, 1, 4));
      
      this.nextItemIcon = (this.owner.keypadEnabled ? 5 : 6);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1043), null, this.fromMainOptions ? 84 : this.owner.cardGame.backCode, 7, 0, 4));
      
      menu.setCheckedValue(this.owner.keypadEnabled ? 1 : 0);
      return menu;
    }
    case 51: 
    {
      // Same layout as 50 for autoPlay through action 8.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1062), this.fromMainOptions ? 84 : this.owner.cardGame.backCode, 1, 8);
      this.nextItemIcon = (this.owner.autoPlay ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1042), null, this.fromMainOptions ? 84 : this.owner.cardGame.backCode, 8, 1, 4));
      
      this.nextItemIcon = (this.owner.autoPlay ? 5 : 6);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1043), null, this.fromMainOptions ? 84 : this.owner.cardGame.backCode, 8, 0, 4));
      
      menu.setCheckedValue(this.owner.autoPlay ? 1 : 0);
      return menu;
    }
    case 52: 
    case 53: 
    case 54: 
    case 55: 
    {
      this.nextItemIcon = 1;
      this.afterWin = false;
      this.statsCommand = command;
      // back depends on the entry point: 52 from 163, 53 from the in-game menu 8, 54 from the game
      // menu 18. 55, shown after a win, uses back 0 and title 1027.
      int back = 0;
      int title = 111;
      switch (command)
      {
      case 52: 
        back = 163;
        break;
      case 53: 
        back = 8;
        break;
      case 54: 
        back = 18;
        break;
      case 55: 
        back = 0;
        title = 1027;
        break;
      default: 
        break;
      }
      // statsIndex picks which board slot the statistics screens (56 to 64) read. It starts from the
      // selected achievement each time this menu is built.
      this.statsIndex = this.owner.selectedStatsIndex();
      
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, title), back, 0, 8);
      if (command == 55) {
        // statsCommand is 55 inside this block, so the ternary always resolves to 18.
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1023), null, command == 53 ? 8 : 18, 0, 0, 4));
      }
      // The current-game entry (64) is left out of 52, and out of 54 unless a game is in progress.
      if ((command != 52) && ((command != 54) || (this.owner.gameInProgress)))
      {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 113), null, 64, 0, 0, 4));
      }
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 112), null, 61, 0, 0, 4));
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1070), null, 58, 0, 0, 4));
      // The reset entry (56) is not offered on the after-win menu 55.
      if (command != 55) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1071), null, 56, 0, 0, 4));
      }
      return menu;
    }
    case 56: 
      // Reset confirmation. 52 shows text 1074 alone. The others show 1075 and the name of the
      // variant at statsIndex. Cancel returns to statsCommand and confirm runs 57.
      switch (this.statsCommand)
      {
      case 52: 
        this.owner.strings.appendText(this.labelBuffer, 0, 1074);
        break;
      case 53: 
      case 55: 
        this.owner.strings.appendText(this.labelBuffer, 0, 1075);
        // Entries 53 and 55 add the variant name only when groupCount is above 1. Entry 54 always
        // shows the game name alone.
        this.owner.strings.appendText(this.labelBuffer, 0, this.owner.variantStats[this.statsIndex].nameTextId);
        if (this.owner.variantStats[this.statsIndex].groupCount > 1)
        {
          this.labelBuffer.append(" - ");
          this.owner.strings.appendText(this.labelBuffer, 0, this.owner.variantStats[this.statsIndex].variantTextId);
        }
        break;
      case 54: 
        this.owner.strings.appendText(this.labelBuffer, 0, 1075);
        this.owner.strings.appendText(this.labelBuffer, 0, this.owner.variantStats[this.statsIndex].nameTextId);
        break;
      default: 
        break;
      }
      return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 1071), this.labelBuffer.toString(), this.statsCommand, 0, 57, 2, 232);
    case 57: 
      // The entry at statsIndex is cleared first. 52 then clears all 23 entries, 54 every entry
      // with the same groupId, and 53 or 55 nothing more.
      this.owner.variantStats[this.statsIndex].clearStats();
      for (int i = 0; i < 23; i++) {
        if ((this.statsCommand == 52) || ((this.statsCommand == 54) && (this.owner.variantStats[i].groupId == this.owner.variantStats[this.statsIndex].groupId))) {
          this.owner.variantStats[i].clearStats();
        }
      }
      return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 1071), this.owner.strings.getText(0, 1076), this.statsCommand, 0, this.statsCommand, 2, 104);
    case 58: 
    {
      // Name, plus the variant name when variantTextId is not negative, followed by the labelled
      // values below.
      this.owner.strings.appendText(this.labelBuffer, 0, this.owner.variantStats[this.statsIndex].nameTextId);
      if (this.owner.variantStats[this.statsIndex].variantTextId >= 0)
      {
        this.labelBuffer.append(" - ");
        this.owner.strings.appendText(this.labelBuffer, 0, this.owner.variantStats[this.statsIndex].variantTextId);
      }
      this.labelBuffer.append("\\\\\\");
      this.owner.strings.appendText(this.labelBuffer, 0, 1084);
      if (this.owner.variantStats[this.statsIndex].totalTime != 0)
      {
        // totalTime is split into whole minutes and seconds, with a 0 padding single-digit
        // seconds. For example, 125 gives "2:05". A total of 0 shows text 1090 instead.
        int minutes = this.owner.variantStats[this.statsIndex].totalTime / 60;
        int seconds = this.owner.variantStats[this.statsIndex].totalTime % 60;
        this.labelBuffer.append(minutes);
        this.labelBuffer.append(":");
        if (seconds < 10) {
          this.labelBuffer.append("0");
        }
        this.labelBuffer.append(seconds);
      }
      else
      {
        this.owner.strings.appendText(this.labelBuffer, 0, 1090);
      }
      this.owner.strings.appendText(this.labelBuffer, 0, 1085);
      // A percentage is shown only when played is non-zero, which also prevents division by zero.
      if (this.owner.variantStats[this.statsIndex].played != 0)
      {
        // This is won * 100 / played with the numerator nudged by 1/2. For example, won 3 and
        // played 4 give (600 + 1) / 8 = 75.
        this.labelBuffer.append((this.owner.variantStats[this.statsIndex].won * 200 + 1) / (2 * this.owner.variantStats[this.statsIndex].played));
        this.owner.strings.appendText(this.labelBuffer, 0, 1091);
      }
      else
      {
        this.owner.strings.appendText(this.labelBuffer, 0, 1090);
      }
      this.owner.strings.appendText(this.labelBuffer, 0, 1086);
      this.labelBuffer.append(this.owner.variantStats[this.statsIndex].won);
      this.owner.strings.appendText(this.labelBuffer, 0, 1087);
      this.labelBuffer.append(this.owner.variantStats[this.statsIndex].played);
      
      this.owner.strings.appendText(this.labelBuffer, 0, 1088);
      this.labelBuffer.append(this.owner.variantStats[this.statsIndex].streak);
      this.owner.strings.appendText(this.labelBuffer, 0, 1089);
      this.labelBuffer.append(this.owner.variantStats[this.statsIndex].bestStreak);
      
      Dialog dialog = new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 114), this.labelBuffer.toString(), this.statsCommand, 0, this.statsCommand, 2, 168);
      
      int browsable = 1;
      // Browse hotkeys 59/60 are added when statsCommand is 52, or when either neighbour (with
      // wrap) belongs to the current game's group. For example, statsIndex 0 checks entries 1 and
      // 22.
      if ((this.statsCommand != 52) && (this.owner.variantStats[((this.statsIndex + 1) % 23)].groupId != this.owner.cardGame.gameIndex) && (this.owner.variantStats[((this.statsIndex - 1 + 23) % 23)].groupId != this.owner.cardGame.gameIndex)) {
        browsable = 0;
      }
      if (browsable != 0) {
        dialog.setHotkeys(59, 60);
      }
      return dialog;
    }
    case 59: 
      // Steps back over the 23 entries with wrap, so 0 goes to 22. Unless statsCommand is 52,
      // where every entry qualifies, it keeps stepping until an entry of the current gameIndex
      // group is reached. The hotkeys that lead here exist only when a neighbour matches.
      do
      {
        this.statsIndex = ((this.statsIndex + 23 - 1) % 23);
      } while ((this.statsCommand != 52) && (this.owner.variantStats[this.statsIndex].groupId != this.owner.cardGame.gameIndex));
      handleCommand(58);
      // Browsing pulls the inherited pressIgnoreTime 100000 earlier after the screen has been
      // rebuilt.
      this.pressIgnoreTime -= 100000L;
      return null;
    case 60: 
      do
      {
        // Forward counterpart of 59, so 22 goes to 0.
        this.statsIndex = ((this.statsIndex + 1) % 23);
      } while ((this.statsCommand != 52) && (this.owner.variantStats[this.statsIndex].groupId != this.owner.cardGame.gameIndex));
      handleCommand(58);
      this.pressIgnoreTime -= 100000L;
      return null;
    case 61: 
    {
      // Top five results for the entry at statsIndex: name line, then five rows numbered 1 to 5
      // with each value from records.
      this.owner.strings.appendText(this.labelBuffer, 0, this.owner.variantStats[this.statsIndex].nameTextId);
      if (this.owner.variantStats[this.statsIndex].variantTextId >= 0)
      {
        this.labelBuffer.append(" - ");
        this.owner.strings.appendText(this.labelBuffer, 0, this.owner.variantStats[this.statsIndex].variantTextId);
      }
      this.labelBuffer.append("\\\\");
      for (int i = 0; i < 5; i++)
      {
        this.labelBuffer.append("\\");
        this.labelBuffer.append("     ");
        
        this.labelBuffer.append(i + 1);
        this.labelBuffer.append(".   ");
        this.tempBuffer.setLength(0);
        this.tempBuffer.append(this.owner.variantStats[this.statsIndex].records[i]);
        this.labelBuffer.append(this.tempBuffer.toString());
        // After a win the marker goes on the row equal to the current count. When neighbouring
        // rows tie, only the last of the equal run is marked (its next row differs, or it is row
        // 4).
        if ((this.afterWin) && (this.owner.variantStats[this.statsIndex].records[i] == this.owner.cardGame.getScore()) && ((i == 4) || (this.owner.variantStats[this.statsIndex].records[i] != this.owner.variantStats[this.statsIndex].records[(i + 1)]))) {
          this.owner.strings.appendText(this.labelBuffer, 0, 1078);
        }
      }
      int flags;
      // Flag set 104 goes with the after-win confirm-only form and 168 with the plain view.
      if (this.afterWin) {
        flags = 104;
      } else {
        flags = 168;
      }
      // After a win (afterWin) it shows a dialog with only a confirm leading back to
      // statsCommand. Otherwise it is a plain view whose back key returns to statsCommand.
      Dialog dialog = new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 112), this.labelBuffer.toString(), this.afterWin ? 0 : this.statsCommand, this.afterWin ? -1 : 0, this.afterWin ? this.statsCommand : 0, this.afterWin ? 2 : -1, flags);
      if (!this.afterWin)
      {
        int browsable = 1;
        // Same neighbour check as 58, with hotkeys 62/63 leading back to this table.
        if ((this.statsCommand != 52) && (this.owner.variantStats[((this.statsIndex + 1) % 23)].groupId != this.owner.cardGame.gameIndex) && (this.owner.variantStats[((this.statsIndex - 1 + 23) % 23)].groupId != this.owner.cardGame.gameIndex)) {
          browsable = 0;
        }
        if (browsable != 0) {
          dialog.setHotkeys(62, 63);
        }
      }
      return dialog;
    }
    case 62: 
      do
      {
        // Backward step through the results tables, with the same group filter as 59.
        this.statsIndex = ((this.statsIndex + 23 - 1) % 23);
      } while ((this.statsCommand != 52) && (this.owner.variantStats[this.statsIndex].groupId != this.owner.cardGame.gameIndex));
      handleCommand(61);
      this.pressIgnoreTime -= 100000L;
      return null;
    case 63: 
      do
      {
        // Forward step through the results tables, with the same group filter as 60.
        this.statsIndex = ((this.statsIndex + 1) % 23);
      } while ((this.statsCommand != 52) && (this.owner.variantStats[this.statsIndex].groupId != this.owner.cardGame.gameIndex));
      handleCommand(61);
      this.pressIgnoreTime -= 100000L;
      return null;
    case 64: 
    {
      // Current game summary: variant name, deal number, score, elapsed time, moves and undos,
      // each after its own label text.
      this.owner.strings.appendText(this.labelBuffer, 0, this.owner.variantStats[this.statsIndex].nameTextId);
      if (this.owner.variantStats[this.statsIndex].variantTextId >= 0)
      {
        this.labelBuffer.append(" - ");
        this.owner.strings.appendText(this.labelBuffer, 0, this.owner.variantStats[this.statsIndex].variantTextId);
      }
      this.owner.strings.appendText(this.labelBuffer, 0, 1092);
      
      this.labelBuffer.append(this.owner.cardGame.dealNumber);
      this.owner.strings.appendText(this.labelBuffer, 0, 1093);
      
      this.labelBuffer.append(this.owner.cardGame.getScore());
      this.owner.strings.appendText(this.labelBuffer, 0, 1094);
      
      // getTime is truncated to whole seconds, then split as in case 58. For example, 61999
      // ms becomes "1:01".
      int elapsed = this.owner.cardGame.getTime() / 1000;
      int minutes = elapsed / 60;
      int seconds = elapsed % 60;
      this.labelBuffer.append(minutes);
      this.labelBuffer.append(":");
      if (seconds < 10) {
        this.labelBuffer.append(0);
      }
      this.labelBuffer.append(seconds);
      this.owner.strings.appendText(this.labelBuffer, 0, 1095);
      
      this.labelBuffer.append(this.owner.cardGame.moveCount);
      this.owner.strings.appendText(this.labelBuffer, 0, 1096);
      
      this.labelBuffer.append(this.owner.cardGame.undoCount);
      // The back key returns to statsCommand. No confirm target is given.
      return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 113), this.labelBuffer.toString(), this.statsCommand, 0, 0, -1, 232);
    }
    // With a stored language (languageAction), control jumps to the sound menu. Otherwise case 67 falls
    // through into the language menu.
    case 67: 
      if (this.owner.languageAction != 0)
      {
        handleCommand(44);
        return null;
      }
    case 65: 
    case 66: 
    {
      // Language menu. 65 returns to the main menu, 66 to the main options, and 67 (first start)
      // goes on to the sound prompt 44.
      String title = this.owner.strings.getText(0, 1033);
      this.nextItemIcon = 1;
      int back;
      int target;
      switch (command)
      {
      case 65: 
        back = 6;
        target = 6;
        break;
      case 66: 
        back = 84;
        target = 84;
        break;
      // Case 67 shows the language menu without a title and without the title glare, then falls into
      // default, so its choices lead on to 44.
      case 67: 
        title = null;
        this.showTitleGlare = false;
      default: 
        back = 0;
        target = 44;
        break;
      }
      MenuList menu = new MenuList(this.owner, this.owner.menus, title, back, 1, 8);
      // Four rows, each sending its own action (32, 35, 37, 33) that handleInput turns into a
      // language code. handleInput stores the selection as languageRow, which setCheckedValue
      // reads to mark the current row.
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 0), null, target, 32, 0, 4));
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 5), null, target, 35, 1, 4));
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 3), null, target, 37, 2, 4));
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1), null, target, 33, 3, 4));
      menu.setCheckedValue(this.owner.languageRow);
      return menu;
    }
    case 68: 
    {
      // Run when a game has been won. statsIndex is pointed at the selected variant, and afterWin
      // makes the results table mark the new score. gameInProgress is cleared so the game menu no
      // longer offers to continue.
      this.inGame = false;
      this.fromGameSelect = false;
      this.statsIndex = this.owner.selectedStatsIndex();
      this.afterWin = true;
      int next;
      // The first pass (resultNoteStage not 2) goes to 166, which records the result and sets it to 2.
      // A later pass records here and goes straight to 165.
      if (this.owner.resultNoteStage != 2)
      {
        next = 166;
      }
      else
      {
        boolean best = this.owner.selectedStats.recordWin(this.owner.cardGame.getScore(), this.owner.cardGame.getTime() / 1000);
        next = 165;
        // 61 shows the results table and 55 shows the statistics menu. recordWin reporting true
        // selects the table.
        this.statsCommand = (best ? 61 : 55);
      }
      this.owner.gameInProgress = false;
      handleCommand(next);
      return null;
    }
    case 69: 
      // Asks before replacing a saved game. Cancel returns to returnState (8 or 18) and confirm
      // runs 70.
      return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 1077), this.owner.strings.getText(0, 1082), this.returnState, 0, 70, 2, 168);
    case 70: 
      // Deals dealNumber (0 when none was typed) and passes along whether a game was in progress.
      // Then the board is shown through 17.
      this.owner.cardGame.newGame(this.dealNumber, true, this.owner.gameInProgress);
      
      this.dealNumber = 0;
      // earned is cleared for all 32 entries. pendingReward is set to zero on each pass.
      for (int i = 0; i < 32; i++)
      {
        this.owner.earned[i] = 0;
        this.owner.pendingReward = 0;
      }
      handleCommand(17);
      return null;
    case 71: 
      // Restart from the in-game menu.
      if (this.owner.cardGame.gameOver)
      {
        // A won game records its result, while a lost one counts a loss. Both then finish
        // through 70 with gameInProgress cleared and dealNumber zero.
        if (this.owner.cardGame.won) {
          this.owner.selectedStats.recordWin(this.owner.cardGame.getScore(), this.owner.cardGame.getTime() / 1000);
        } else {
          this.owner.selectedStats.recordLoss();
        }
        this.owner.gameInProgress = false;
        this.dealNumber = 0;
        handleCommand(70);
      }
      else
      {
        // While the game is still running, the new-game confirmation 69 is asked instead.
        handleCommand(69);
      }
      return null;
    case 83: 
      // Quit confirmation. Cancel returns to returnTo, the screen that last set it.
      return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 1013), this.owner.strings.getText(0, 1014), this.returnTo, 0, -1, 2, 224);
    case 84: 
    {
      // Main options menu. fromMainOptions makes the layout, keypad, hints and autoplay menus
      // return here. Language goes through 66 and sound through 47, both of which return here as
      // well.
      this.fromMainOptions = true;
      this.nextItemIcon = 1;
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 988), 163, 0, 8);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1039), null, 317, 0, 0, 4));
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1063), null, 50, 0, 0, 4));
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1033), null, 66, 0, 0, 4));
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1036), null, 47, 0, 0, 4));
      
      this.nextItemIcon = 1;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1073), null, 305, 0, 0, 4));
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1062), null, 51, 0, 0, 4));
      
      return menu;
    }
    case 156: 
      // Resets the running game and shows the board directly, without the tail's sound stop.
      this.owner.cardGame.reset();
      this.owner.setScreen(this.owner.boardScreen);
      return null;
    case 157: 
    {
      // Achievement list of 32 rows, each labelled with its text and reward and marked by icon 6
      // once achievementCounts is above 0. Each row sends action 42 with its index, then 164 shows
      // it.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 913), 163, 0, 8);
      for (int i = 0; i < 32; i++)
      {
        this.nextItemIcon = (this.owner.achievementCounts[i] > 0 ? 6 : 5);
        this.tempBuffer.setLength(0);
        this.tempBuffer.append(this.owner.achievementText[i]);
        this.tempBuffer.append(":");
        this.tempBuffer.append(this.owner.rewards[i]);
        menu.addItem(new MenuItem(this.tempBuffer.toString(), null, 164, 42, i, 4));
      }
      return menu;
    }
    case 160: 
      // Steps the carousel back over 16 games with wrap: 0 becomes (0 + 15) % 16 = 15. The
      // carousel is then rebuilt.
      this.owner.selectedGame = ((short)((this.owner.selectedGame + 16 - 1) % 16));
      handleCommand(7);
      return null;
    case 161: 
      // Steps forward with wrap: 15 becomes 0.
      this.owner.selectedGame = ((short)((this.owner.selectedGame + 1) % 16));
      handleCommand(7);
      return null;
    case 162: 
      // Game number 0 to 15 becomes action 10 to 25, so handleInput creates that game before its
      // game menu 18 is built.
      handleInput(this.owner.selectedGame, this.owner.selectedGame + 10, 0);
      handleCommand(18);
      return null;
    case 163: 
    {
      this.nextItemIcon = 2;
      // Menu with entries 180, 184, 157, the all-games statistics 52 and the main options 84. Back
      // returns to 6.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 982), 6, 0, 8);
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 983), null, 180, 0, 0, 4));
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 987), null, 184, 0, 0, 4));
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 913), null, 157, 0, 0, 4));
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 111), null, 52, 0, 0, 4));
      
      this.nextItemIcon = 1;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 988), null, 84, 0, 0, 4));
      
      return menu;
    }
    case 164: 
      this.labelBuffer.setLength(0);
      // Description text is 946 + achievementIndex, followed by points and times completed.
      this.owner.strings.appendText(this.labelBuffer, 0, 946 + this.achievementIndex);
      this.labelBuffer.append("\\\\Points: ");
      this.labelBuffer.append(this.owner.rewards[this.achievementIndex]);
      this.labelBuffer.append("\\\\Completed: ");
      this.labelBuffer.append(this.owner.achievementCounts[this.achievementIndex]);
      // Progress is shown only for indices 27 to 31. 914 + index picks two special cases: index 28
      // (942) counts the set bits among 16 in gamesWonMask, and index 29 (943) counts 23 bits of
      // variantsWonMask. The others show progress over targets. For example, gamesWonMask 0b1011
      // shows 3/16.
      if (this.achievementIndex > 26)
      {
        int progress = this.owner.progress[this.achievementIndex];
        byte total = this.owner.targets[this.achievementIndex];
        
        switch (914 + this.achievementIndex)
        {
        case 942: 
          progress = 0;
          for (int bit = 0; bit < 16; bit++) {
            if ((this.owner.gamesWonMask & 1 << bit) != 0) {
              progress++;
            }
          }
          total = 16;
          break;
        case 943: 
          progress = 0;
          for (int bit = 0; bit < 23; bit++) {
            if ((this.owner.variantsWonMask & 1 << bit) != 0) {
              progress++;
            }
          }
          total = 23;
          break;
        default: 
          break;
        }
        this.labelBuffer.append("\\\\Current Progress:");
        this.labelBuffer.append(progress);
        this.labelBuffer.append("/");
        this.labelBuffer.append(total);
      }
      return new Dialog(this.owner, this.owner.menus, this.owner.achievementText[this.achievementIndex], this.labelBuffer.toString(), 157, 0, 157, 2, 224);
    case 165: 
    {
      // Win dialog with only a confirm, leading to the stored statsCommand. A 61 is turned into 55
      // beforehand, so after the results table its return goes to the statistics menu.
      int next = this.statsCommand;
      if (this.statsCommand == 61) {
        this.statsCommand = 55;
      }
      this.owner.strings.appendText(this.tempBuffer, 0, 134);
      return new Dialog(this.owner, this.owner.menus, this.tempBuffer.toString(), this.labelBuffer.toString(), 0, -1, next, 2, 104);
    }
    case 166: 
    {
      // The result is recorded and resultNoteStage is set to 2, so a later pass through 68 takes the
      // direct route.
      this.statsCommand = (this.owner.selectedStats.recordWin(this.owner.cardGame.getScore(), this.owner.cardGame.getTime() / 1000) ? 61 : 55);
      
      this.owner.resultNoteStage = 2;
      // Untitled note with confirm 165 and no back target.
      Dialog dialog = new Dialog(this.owner, this.owner.menus, null, this.owner.strings.getText(0, 115), 0, -1, 165, 2, 96);
      
      this.showTitleGlare = false;
      return dialog;
    }
    case 167: 
    {
      // Catalogue store list for tab 0 or 1. Back returns to 168 and hotkeys 174/175 switch tab.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, this.tab == 0 ? 996 : 997), 168, 0, 8);
      
      // textNumbers[tab] is the number of entries in this tab. The loop walks table 2 from entry 1
      // in steps of six until that many entries of this tab have been seen. Entries of the other
      // tab are skipped without counting.
      int rows = this.owner.textNumbers[this.tab];
      int row = 0;
      int entry = 1;
      int shown = 0;
      // each entry spans six text records
      while (row < rows)
      {
        this.tempBuffer.setLength(0);
        this.owner.strings.appendText(this.tempBuffer, 2, entry + 4);
        int code = gs60sol4.parseStringInt(this.tempBuffer);
        int kind = gs60sol4.localIndex(code);
        if (gs60sol4.groupOf(code) == this.tab)
        {
          // An entry is listed only when it is not unlocked, its localIndex is not 1 and its
          // sprite record is non-zero. Selecting it sends action 43 with its entry index, then
          // 169.
          if ((!this.owner.isTrophyUnlocked(code)) && (kind != 1))
          {
            this.tempBuffer.setLength(0);
            this.owner.strings.appendText(this.tempBuffer, 2, entry + 3);
            int sprite = gs60sol4.parseStringInt(this.tempBuffer);
            if (sprite != 0)
            {
              menu.addItem(new MenuItem(this.owner.strings.getText(2, entry), null, 169, 43, entry, 4));
              shown++;
            }
          }
          row++;
        }
        entry += 6;
      }
      this.itemCount = shown;
      // With nothing to buy on this tab, the empty-tab dialog 176 is shown instead.
      if (shown == 0)
      {
        handleCommand(176);
        return null;
      }
      menu.setHotkeys(174, 175);
      return menu;
    }
    case 168: 
    {
      // Tab chooser for the store. Rows send action 47 or 48 to set tab, then 167.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 991), 6, 0, 8);
      
      this.nextItemIcon = 1;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 996), null, 167, 47, 0, 4));
      this.nextItemIcon = 1;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 997), null, 167, 48, 0, 4));
      return menu;
    }
    case 169: 
    case 179: 
    {
      // Detail of the cursor entry, with its description at cursor + 1. 169 (store) goes back to
      // 167 and confirms to the purchase 170. 179 (owned) goes back to 185 and has no confirm.
      this.listMode = command;
      int back = 167;
      int confirm = 170;
      int flags = 168;
      if (command == 179)
      {
        back = 185;
        confirm = 0;
      }
      else
      {
        flags = 232;
      }
      this.owner.strings.appendText(this.labelBuffer, 2, this.cursor + 1);
      
      Dialog dialog = new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 1001), this.labelBuffer.toString(), back, 0, confirm, confirm == 0 ? -1 : 2, flags);
      // Browsing through 322/323 is offered only when the list held more than one entry, so the
      // search there finds a different entry.
      if (this.itemCount > 1) {
        dialog.setHotkeys(323, 322);
      }
      return dialog;
    }
    case 170: 
    {
      // The cost is read from record cursor + 2. For example, totalReward 500 and cost 300 leave
      // 200 and unlock the entry. With 200 and cost 300 nothing changes and 172 is shown.
      this.owner.strings.appendText(this.tempBuffer, 2, this.cursor + 2);
      
      int cost = gs60sol4.parseStringInt(this.tempBuffer);
      if (this.owner.totalReward >= cost)
      {
        this.owner.totalReward -= cost;
        this.owner.unlockTrophy(this.cursor);
        handleCommand(171);
      }
      else
      {
        handleCommand(172);
      }
      return null;
    }
    case 171: 
    {
      // Purchase note. Back returns to the store (167) and confirm offers the apply-to-all prompt
      // 244. slotListOrigin = 171 makes 181's back key return to the store.
      this.slotListOrigin = 171;
      this.owner.strings.appendText(this.labelBuffer, 0, 1003);
      Dialog dialog = new Dialog(this.owner, this.owner.menus, null, this.labelBuffer.toString(), 167, 0, 244, 2, 224);
      
      this.showTitleGlare = false;
      return dialog;
    }
    case 172: 
    {
      // Not-enough-points note that only returns to the store.
      Dialog dialog = new Dialog(this.owner, this.owner.menus, null, this.owner.strings.getText(0, 1006), 167, 0, 0, -1, 160);
      this.showTitleGlare = false;
      return dialog;
    }
    case 174: 
      // With two tabs, (tab + 1) % 2 is the previous and the next tab alike, so each of these
      // commands flips between 0 and 1 and rebuilds its list.
      this.tab = ((this.tab + 2 - 1) % 2);
      handleCommand(167);
      return null;
    case 175: 
      this.tab = ((this.tab + 1) % 2);
      handleCommand(167);
      return null;
    case 176: 
    {
      // Empty-tab notice. The 174/175 hotkeys still switch to the other tab.
      Dialog dialog = new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, this.tab == 0 ? 996 : 997), this.owner.strings.getText(0, this.tab == 0 ? 992 : 993), 168, 0, 0, -1, 168);
      
      dialog.setHotkeys(174, 175);
      return dialog;
    }
    case 180: 
    {
      // Slot assignment tabs. Each row sets the tab through action 47 or 48, then 181 lists the
      // slots.
      this.slotListOrigin = 180;
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 983), 163, 0, 8);
      
      this.nextItemIcon = 1;
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 985), null, 181, 47, 0, 4));
      
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 986), null, 181, 48, 0, 4));
      
      return menu;
    }
    case 181: 
    {
      this.applyAll = false;
      // Slot list of the 16 games. Each row sends action 46 (stores slot and prevScreen 181), then
      // 185 lists owned entries to assign.
      int title = this.tab == 0 ? 985 : 986;
      int back = 0;
      if (this.slotListOrigin == 171) {
        back = 167;
      } else if (this.slotListOrigin == 180) {
        back = 180;
      }
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, title), back, 0, 8);
      for (int i = 0; i < 16; i++)
      {
        this.tempBuffer.setLength(0);
        if (this.tab == 0)
        {
          // Refreshes the per-slot thumbnail cache (levelScores or levelSpare) from the sprite
          // record (+3) of the entry each slot holds. drawItemIcon draws these for screen 181.
          this.owner.strings.appendText(this.tempBuffer, 2, this.owner.levelMinA[i] + 3);
          this.owner.levelScores[i] = ((short)gs60sol4.parseStringInt(this.tempBuffer));
        }
        else
        {
          this.owner.strings.appendText(this.tempBuffer, 2, this.owner.levelMinB[i] + 3);
          this.owner.levelSpare[i] = ((short)gs60sol4.parseStringInt(this.tempBuffer));
        }
        menu.addItem(new MenuItem(this.owner.strings.getText(0, i + 7), null, 185, 46, 0, 4));
      }
      // A negative slot is clamped to 0 so the starting row exists.
      if (this.slot < 0) {
        this.slot = 0;
      }
      menu.setInitialItem(this.slot);
      return menu;
    }
    case 182: 
      this.tab = ((this.tab + 2 - 1) % 2);
      handleCommand(181);
      return null;
    case 183: 
      this.tab = ((this.tab + 1) % 2);
      handleCommand(181);
      return null;
    case 184: 
    {
      // prevScreen = 184 makes 185 go back here and its items open the view 179.
      this.prevScreen = 184;
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 987), 163, 0, 8);
      
      this.nextItemIcon = 1;
      this.tempBuffer.setLength(0);
      this.owner.strings.appendText(this.tempBuffer, 0, 994);
      // Rows send action 47 or 48 to set tab, then 185.
      menu.addItem(new MenuItem(this.tempBuffer.toString(), null, 185, 47, 0, 4));
      
      this.tempBuffer.setLength(0);
      this.owner.strings.appendText(this.tempBuffer, 0, 995);
      menu.addItem(new MenuItem(this.tempBuffer.toString(), null, 185, 48, 0, 4));
      
      return menu;
    }
    case 185: 
    {
      // Owned list for the tab. Back and item target depend on prevScreen: from 184 items view
      // (179), from 181 they assign (188). Each item sends action 50 so cursor and its values are
      // loaded first.
      int title = this.tab == 0 ? 994 : 995;
      int back = 0;
      if (this.prevScreen == 184) {
        back = 184;
      } else if (this.prevScreen == 181) {
        back = 181;
      }
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, title), back, 0, 8);
      int rows = this.owner.textNumbers[this.tab];
      int row = 0;
      int entry = 1;
      this.itemCount = 0;
      while (row < rows)
      {
        this.tempBuffer.setLength(0);
        this.owner.strings.appendText(this.tempBuffer, 2, entry + 4);
        int code = gs60sol4.parseStringInt(this.tempBuffer);
        int kind = gs60sol4.localIndex(code);
        if (gs60sol4.groupOf(code) == this.tab)
        {
          // Owned means unlocked, or localIndex 1, the same kind the store list excludes.
          if ((this.owner.isTrophyUnlocked(code)) || (kind == 1))
          {
            menu.addItem(new MenuItem(this.owner.strings.getText(2, entry), null, this.prevScreen == 184 ? 179 : 188, 50, entry, 4));
            this.itemCount += 1;
          }
          row++;
        }
        entry += 6;
      }
      return menu;
    }
    case 186: 
      this.tab = ((this.tab + 2 - 1) % 2);
      handleCommand(185);
      return null;
    case 187: 
      this.tab = ((this.tab + 1) % 2);
      handleCommand(185);
      return null;
    // Falls into 188 with applyAll set, so the cursor entry goes into all 16 slots.
    case 189: 
      this.applyAll = true;
    case 188: 
    {
      this.tempBuffer.setLength(0);
      // The entry's code is read again from record cursor + 4.
      this.owner.strings.appendText(this.tempBuffer, 2, this.cursor + 4);
      int code = gs60sol4.parseStringInt(this.tempBuffer);
      // Nothing is written, and the screen is not rebuilt, unless hasDataFor accepts the code for
      // the cursor entry.
      if (this.owner.hasDataFor(code, this.cursor))
      {
        if (this.tab == 0)
        {
          if (!this.applyAll)
          {
            // The entry index, its sprite value and its code are stored in three parallel arrays
            // at the slot. Tab 1 uses the B arrays and levelSpare.
            this.owner.levelMinA[this.slot] = ((short)this.cursor);
            this.owner.levelScores[this.slot] = ((short)this.cursorScore);
            this.owner.levelMaxA[this.slot] = ((short)this.cursorFlag);
          }
          else
          {
            for (int i = 0; i < 16; i++)
            {
              this.owner.levelMinA[i] = ((short)this.cursor);
              this.owner.levelScores[i] = ((short)this.cursorScore);
              this.owner.levelMaxA[i] = ((short)this.cursorFlag);
            }
          }
        }
        else if (this.tab == 1) {
          if (!this.applyAll)
          {
            this.owner.levelMinB[this.slot] = ((short)this.cursor);
            this.owner.levelSpare[this.slot] = ((short)this.cursorScore);
            this.owner.levelMaxB[this.slot] = ((short)this.cursorFlag);
          }
          else
          {
            for (int i = 0; i < 16; i++)
            {
              this.owner.levelMinB[i] = ((short)this.cursor);
              this.owner.levelSpare[i] = ((short)this.cursorScore);
              this.owner.levelMaxB[i] = ((short)this.cursorFlag);
            }
          }
        }
        // The slot list is rebuilt so the new thumbnails show.
        handleCommand(181);
      }
      return null;
    }
    case 190: 
    {
      // Lists the entries held in scoreHigh (5 rows, tab 0) or scoreLow (3 rows, tab 1). Each row
      // sends action 44 with its position as itemSlot, then 191. Back returns to 185.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 982), 185, 0, 8);
      if (this.tab == 0)
      {
        for (int i = 0; i < 5; i++) {
          menu.addItem(new MenuItem(this.owner.strings.getText(2, this.owner.scoreHigh[i]), null, 191, 44, this.owner.scoreHigh[i], 4));
        }
      }
      else
      {
        for (int i = 0; i < 3; i++) {
          menu.addItem(new MenuItem(this.owner.strings.getText(2, this.owner.scoreLow[i]), null, 191, 44, this.owner.scoreLow[i], 4));
        }
      }
      return menu;
    }
    case 191: 
      // Every slot holding the replaced id takes the new cursor entry. On the right tab, slots
      // that hasDataFor rejects are replaced as well.
      for (int i = 0; i < 16; i++) {
        if (this.tab == 0)
        {
          if (this.owner.levelMinA[i] == this.owner.scoreHigh[this.itemSlot])
          {
            this.owner.levelMinA[i] = ((short)this.cursor);
            this.owner.levelMaxA[i] = ((short)this.cursorFlag);
          }
        }
        else if ((this.owner.levelMinB[i] == this.owner.scoreLow[this.itemSlot]) || (!this.owner.hasDataFor(this.owner.levelMaxB[i], this.owner.levelMinB[i])))
        {
          this.owner.levelMinB[i] = ((short)this.cursor);
          this.owner.levelMaxB[i] = ((short)this.cursorFlag);
        }
      }
      if (this.tab == 0)
      {
        // The chosen row then takes the cursor entry and its code. 188 runs afterwards to write it
        // into the current slot as well.
        this.owner.scoreHigh[this.itemSlot] = ((short)this.cursor);
        this.owner.timeHigh[this.itemSlot] = ((short)this.cursorFlag);
      }
      else
      {
        this.owner.scoreLow[this.itemSlot] = ((short)this.cursor);
        this.owner.timeLow[this.itemSlot] = ((short)this.cursorFlag);
      }
      handleCommand(188);
      return null;
    case 244: 
      // Apply-to-all prompt: tab-specific text between 1004 and 1005. Confirm runs 189 and cancel
      // returns to the slot list 181.
      this.showTitleGlare = false;
      this.owner.strings.appendText(this.labelBuffer, 0, 1004);
      this.owner.strings.appendText(this.labelBuffer, 0, this.tab == 0 ? 999 : 998);
      
      this.owner.strings.appendText(this.labelBuffer, 0, 1005);
      
      return new Dialog(this.owner, this.owner.menus, null, this.labelBuffer.toString(), 181, 0, 189, 2, 224);
    case 301: 
    {
      // Restart confirmation with back to the in-game menu 8 and confirm 302.
      Dialog dialog = new Dialog(this.owner, this.owner.menus, null, this.owner.strings.getText(0, 1008), 8, 0, 302, 2, 160);
      
      this.showTitleGlare = false;
      return dialog;
    }
    case 302: 
      // The game is reset, then the shared tail shows the board.
      this.owner.cardGame.resetGame();
      break;
    case 304: 
      try
      {
        // Any failure to delete, for example no such store, is ignored. The loaded-state flag is
        // still cleared before quitting.
        RecordStore.deleteRecordStore("global.sav");
      }
      catch (Exception e) {}
      this.owner.stateLoaded = false;
      this.owner.quit();
      return null;
    case 305: 
      // Asks before clearing introShownMask. Cancel returns to 84 and confirm runs 306.
      return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 1073), this.owner.strings.getText(0, 1072), 84, 0, 306, 2, 232);
    case 306: 
      this.owner.introShownMask = 0;
      handleCommand(84);
      return null;
    case 313: 
      this.owner.quit();
      return null;
    case 314: 
      this.owner.strings.appendText(this.labelBuffer, 0, 990);
      // More-games dialog with text 1 from table 1 and back to the main menu.
      return new Dialog(this.owner, this.owner.menus, this.labelBuffer.toString(), this.owner.strings.getText(1, 2), 6, 0, 0, -1, 168);
    case 315: 
      // Adds 100 to both the total and the session reward, then rebuilds the main menu.
      this.owner.totalReward += 100;
      this.owner.sessionReward += 100;
      handleCommand(6);
      return null;
    case 317: 
    {
      // Layout choice. Row 0 sends action 73 with option 1 and row 1 with option 0. Both rows and
      // back return to 84 or the game's backCode.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1039), this.fromMainOptions ? 84 : this.owner.cardGame.backCode, 1, 8);
      this.nextItemIcon = (this.owner.mirrorLayout ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1040), null, this.fromMainOptions ? 84 : this.owner.cardGame.backCode, 73, 1, 4));
      this.nextItemIcon = (this.owner.mirrorLayout ? 5 : 6);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1041), null, this.fromMainOptions ? 84 : this.owner.cardGame.backCode, 73, 0, 4));
      menu.setCheckedValue(this.owner.mirrorLayout ? 1 : 0);
      // Row 0 is option 1, so the anchor is the checked row, as in the sound menu.
      menu.setInitialItem(this.owner.mirrorLayout ? 0 : 1);
      return menu;
    }
    case 318: 
      handleCommand(314);
      return null;
    case 320: 
    {
      // Hint choice through action 74. Row 0 (option 0) turns hints off and row 1 (option 1) on.
      // Both rows and back run 321, which returns to 84 or the game's backCode.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1064), 321, 1, 8);
      this.nextItemIcon = (this.owner.cardGame.hintsOn() ? 5 : 6);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1065), null, 321, 74, 0, 4));
      this.nextItemIcon = (this.owner.cardGame.hintsOn() ? 6 : 5);
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1066), null, 321, 74, 1, 4));
      menu.setCheckedValue(this.owner.cardGame.hintsOn() ? 1 : 0);
      return menu;
    }
    case 321: 
      handleCommand(this.fromMainOptions ? 84 : this.owner.cardGame.backCode);
      return null;
    case 322: 
    case 323: 
    {
      // step to the previous (323) or next (322) matching entry, wrapping around
      int span = (this.owner.textNumbers[0] + this.owner.textNumbers[1]) * 6;
      boolean found = false;
      int next = this.cursor;
      int entry;
      if (command == 323)
      {
        next -= 6;
        entry = next < 0 ? next + span : next;
      }
      else
      {
        next += 6;
        entry = next > span ? next - span : next;
      }
      while (!found)
      {
        this.tempBuffer.setLength(0);
        this.owner.strings.appendText(this.tempBuffer, 2, entry + 4);
        int code = gs60sol4.parseStringInt(this.tempBuffer);
        int kind = gs60sol4.localIndex(code);
        this.tempBuffer.setLength(0);
        this.owner.strings.appendText(this.tempBuffer, 2, entry + 3);
        int sprite = gs60sol4.parseStringInt(this.tempBuffer);
        // The filter matches the list the detail came from: unbought store entries with a sprite
        // for 169, owned entries for 179, always within the current tab.
        if ((gs60sol4.groupOf(code) == this.tab) && (this.listMode == 169 ? (!this.owner.isTrophyUnlocked(code)) && (kind != 1) && (sprite != 0) : (this.owner.isTrophyUnlocked(code)) || (kind == 1)))
        {
          found = true;
          this.tempBuffer.setLength(0);
          this.owner.strings.appendText(this.tempBuffer, 2, entry + 3);
          // cursorScore is refreshed from the sprite record and cursorFlag takes the entry's code.
          this.cursorScore = gs60sol4.parseStringInt(this.tempBuffer);
          this.cursorFlag = code;
          this.cursor = entry;
        }
        if (!found)
        {
          if (command == 323)
          {
            entry -= 6;
            entry = entry < 0 ? entry + span : entry;
            continue;
          }
          entry += 6;
          entry = entry > span ? entry - span : entry;
        }
      }
      // The same detail screen is rebuilt for the new cursor.
      handleCommand(this.listMode);
      return null;
    }
    case 324: 
    {
      // In-game help menu with rules (20). 156 is offered only while the game is not over.
      MenuList menu = new MenuList(this.owner, this.owner.menus, this.owner.strings.getText(0, 1044), 8, 1, 8);
      this.nextItemIcon = 2;
      menu.addItem(new MenuItem(this.owner.strings.getText(0, 1045), null, 20, 0, 0, 4));
      if (!this.owner.cardGame.gameOver) {
        menu.addItem(new MenuItem(this.owner.strings.getText(0, 1061), null, 156, 0, 0, 4));
      }
      return menu;
    }
    case 325: 
      // Quit confirmation from the in-game menu. Cancel returns to returnTo and confirm goes to
      // the main menu 6.
      return new Dialog(this.owner, this.owner.menus, this.owner.strings.getText(0, 1015), this.owner.strings.getText(0, 1016), this.returnTo, 0, 6, 2, 224);
    default: 
      return null;
    }
    // Shared tail for 17 and 302: menu sound stops, cardGame.onOpen is cleared and the board
    // becomes the current screen. null is returned because the board is set directly.
    this.owner.soundPlayer.stop();
    this.owner.cardGame.onOpen = false;
    this.owner.setScreen(this.owner.boardScreen);
    return null;
  }
  
  /**
   * Applies the action and option attached to a chosen item. 162 and loadData call it directly
   * with a computed action. Settings are written into the owner, a game object is created, the
   * language is switched, or a selection that a later command reads is recorded. Unknown actions
   * do nothing.
   */
  public final void handleInput(int selection, int action, int option)
  {
    switch (action)
    {
    case 1: 
      this.owner.boardScreen.onStart(1);
      return;
    
    case 4: 
      // One toggle drives both sound and music; soundOn keeps the choice for the prompt (44) at the
      // next start.
      this.owner.soundPlayer.setActive(option != 0);
      this.owner.soundPlayer.setMusicOn(option != 0);
      this.owner.soundOn = (option != 0);
      return;
    
    case 7: 
      this.owner.keypadEnabled = (option != 0);
      return;
    
    case 8: 
      this.owner.autoPlay = (option != 0);
      return;
    
    case 9: 
      // action is 9 here, so this always writes options[0].
      this.owner.cardGame.options[(action - 9)] = ((byte)option);
      return;
    
    case 10: 
    case 11: 
    case 12: 
    case 13: 
    case 14: 
    case 15: 
    case 16: 
    case 17: 
    case 18: 
    case 19: 
    case 20: 
    case 21: 
    case 22: 
    case 23: 
    case 24: 
    case 25: 
      // A new BoardScreen replaces the old one and its startTime is zeroed before the game object
      // is created.
      this.owner.selectedGame = ((short)selection);
      this.owner.boardScreen = new BoardScreen(this.owner);
      this.owner.boardScreen.startTime = 0;
      
      // Each action 10 to 25 picks one game class and its gameSaveOffset, which is later passed to
      // start together with gameSaves.
      if (action == 10)
      {
        this.owner.gameSaveOffset = 0;
        this.owner.cardGame = new Klondike(this.owner);
      }
      if (action == 12)
      {
        this.owner.gameSaveOffset = 275;
        this.owner.cardGame = new FreeCell(this.owner);
      }
      if (action == 13)
      {
        this.owner.gameSaveOffset = 555;
        this.owner.cardGame = new Pyramid(this.owner);
      }
      if (action == 16)
      {
        this.owner.gameSaveOffset = 883;
        this.owner.cardGame = new KingsCorners(this.owner);
      }
      if (action == 11)
      {
        this.owner.gameSaveOffset = 1169;
        this.owner.cardGame = new Spider(this.owner);
      }
      if (action == 15)
      {
        this.owner.gameSaveOffset = 1588;
        this.owner.cardGame = new ChineseDiscipline(this.owner);
      }
      if (action == 14)
      {
        this.owner.gameSaveOffset = 1853;
        this.owner.cardGame = new TriPeaks(this.owner);
      }
      if (action == 17)
      {
        this.owner.gameSaveOffset = 2170;
        this.owner.cardGame = new Scorpion(this.owner);
      }
      if (action == 18)
      {
        this.owner.gameSaveOffset = 2423;
        this.owner.cardGame = new Yukon(this.owner);
      }
      if (action == 19)
      {
        this.owner.gameSaveOffset = 2685;
        this.owner.cardGame = new Golf(this.owner);
      }
      if (action == 20)
      {
        this.owner.gameSaveOffset = 2939;
        this.owner.cardGame = new Canfield(this.owner);
      }
      if (action == 21)
      {
        this.owner.gameSaveOffset = 3204;
        this.owner.cardGame = new FourSeasons(this.owner);
      }
      if (action == 22)
      {
        this.owner.gameSaveOffset = 3463;
        this.owner.cardGame = new RussianSolitaire(this.owner);
      }
      if (action == 23)
      {
        this.owner.gameSaveOffset = 3725;
        this.owner.cardGame = new DoubleKlondike(this.owner);
      }
      if (action == 24)
      {
        this.owner.gameSaveOffset = 4164;
        this.owner.cardGame = new Spiderette(this.owner);
      }
      if (action == 25)
      {
        this.owner.gameSaveOffset = 4417;
        this.owner.cardGame = new PokerSquares(this.owner);
      }
      // ready is cleared before start reads the saves at gameSaveOffset.
      this.owner.cardGame.ready = false;
      // start reports whether a save exists, and gameInProgress takes that result.
      this.owner.gameInProgress = this.owner.cardGame.start(this.owner.gameSaves, this.owner.gameSaveOffset);
      
      return;
    case 28: 
      this.helpTopic = option;
      return;
    
    case 32: 
      this.owner.strings.setLanguage("eng");
      // The language is stored for the next start (loadData and case 67 read it back), the rank
      // characters are refetched in it, and the cached achievement names are cleared so they are
      // rebuilt in that language.
      this.owner.languageAction = action;
      this.owner.languageRow = selection;
      
      this.owner.rankChars = null;
      
      this.owner.rankChars = this.owner.strings.getText(0, 108);
      for (int i = 0; i < 32; i++) {
        this.owner.achievementText[i] = null;
      }
      this.owner.loadAchievements();
      this.owner.refreshGame();
      
      return;
    case 33: 
      // Same sequence as action 32 with the "spa" language code.
      this.owner.strings.setLanguage("spa");
      this.owner.languageAction = action;
      this.owner.languageRow = selection;
      
      this.owner.rankChars = null;
      
      this.owner.rankChars = this.owner.strings.getText(0, 108);
      for (int i = 0; i < 32; i++) {
        this.owner.achievementText[i] = null;
      }
      this.owner.loadAchievements();
      this.owner.refreshGame();
      
      return;
    case 35: 
      // Same sequence as action 32 with the "fra" language code.
      this.owner.strings.setLanguage("fra");
      this.owner.languageAction = action;
      this.owner.languageRow = selection;
      
      this.owner.rankChars = null;
      
      this.owner.rankChars = this.owner.strings.getText(0, 108);
      for (int i = 0; i < 32; i++) {
        this.owner.achievementText[i] = null;
      }
      this.owner.loadAchievements();
      this.owner.refreshGame();
      
      return;
    case 37: 
      // Same sequence as action 32 with the "ger" language code.
      this.owner.strings.setLanguage("ger");
      this.owner.languageAction = action;
      this.owner.languageRow = selection;
      
      this.owner.rankChars = null;
      
      this.owner.rankChars = this.owner.strings.getText(0, 108);
      for (int i = 0; i < 32; i++) {
        this.owner.achievementText[i] = null;
      }
      this.owner.loadAchievements();
      this.owner.refreshGame();
      
      return;
    case 42: 
      this.achievementIndex = option;
      return;
    
    case 43: 
    case 50: 
      // Loads the chosen catalogue entry: its index, the sprite value at + 3 and the code at + 4.
      // Later commands (169, 170, 188, 191) read these three fields.
      this.cursor = option;
      
      this.tempBuffer.setLength(0);
      this.owner.strings.appendText(this.tempBuffer, 2, option + 3);
      
      this.cursorScore = gs60sol4.parseStringInt(this.tempBuffer);
      
      this.tempBuffer.setLength(0);
      this.owner.strings.appendText(this.tempBuffer, 2, option + 4);
      
      this.cursorFlag = gs60sol4.parseStringInt(this.tempBuffer);
      return;
    
    case 44: 
    {
      // Deletes the record store named "dl_item_", the code stored for the chosen row and ".bin".
      // A failed delete returns just like a successful one.
      this.itemSlot = selection;
      
      this.tempBuffer.setLength(0);
      this.tempBuffer.append("dl_item_");
      if (this.tab == 0) {
        this.tempBuffer.append(this.owner.timeHigh[this.itemSlot]);
      } else {
        this.tempBuffer.append(this.owner.timeLow[this.itemSlot]);
      }
      this.tempBuffer.append(".bin");
      String recordName = this.tempBuffer.toString();
      try
      {
        RecordStore.deleteRecordStore(recordName);
      }
      catch (Exception e)
      {
        return;
      }
      return;
    }
    case 46: 
      // prevScreen 181 makes the owned list that follows assign (188) instead of view.
      this.slot = selection;
      this.prevScreen = 181;
      return;
    case 47: 
      this.tab = 0;
      return;
    
    case 48: 
      this.tab = 1;
      return;
    
    case 72: 
      return;
    case 73: 
      // Option 1 turns mirrorLayout on and any other value off.
      this.owner.mirrorLayout = (option == 1);
      if (this.owner.cardGame != null)
      {
        this.owner.cardGame.relayout();
        // The game relays its piles, and the board reruns its layout search unless the menu was
        // entered from the carousel (no board then).
        if (!this.fromGameSelect)
        {
          this.owner.boardScreen.layoutBoard();
          return;
        }
      }
      return;
    case 74: 
      // Each game owns one hintMask bit at its gameIndex. For example, gameIndex 3 sets or clears
      // bit 8. Option 0 clears it and any other value sets it.
      switch (option)
      {
      case 0: 
        this.owner.hintMask &= ~(1 << this.owner.cardGame.gameIndex);
        return;
      default: 
        this.owner.hintMask |= 1 << this.owner.cardGame.gameIndex;
        return;
      }
    default: 
      return;
    }
  }
  
  /**
   * Receives text typed on a keypad screen. Only id 12, the deal number prompt, is handled.
   */
  public final void receiveText(int id, StringBuffer text)
  {
    switch (id)
    {
    case 12: 
      try
      {
        // Text that does not parse leaves dealNumber at 0, which makes case 13 show the prompt again.
        this.dealNumber = Integer.parseInt(text.toString());
      }
      catch (Exception e)
      {
        this.dealNumber = 0;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Work run by the splash screens' loader. Ids 1 and 2 both load text and settings, and id 3
   * loads the menu images.
   */
  public final void runBackgroundTask(int id)
  {
    switch (id)
    {
    case 1: 
      loadData();
      return;
    case 2: 
      loadData();
      return;
    case 3: 
      this.owner.loadMenuImages();
      return;
    default: 
      return;
    }
  }
  
  /**
   * Measures and optionally draws the icon left of a menu row and returns its size as width << 16
   * plus height. A return of 0 means no icon. It reads the item at position from the active
   * MenuList, so it must only be called while a MenuList is the active screen.
   */
  public final int drawItemIcon(int screen, boolean draw, int x, int y, int position)
  {
    MenuItem item = (MenuItem)((MenuList)this.owner.activeScreen).items.elementAt(position);
    
    MenuList list = (MenuList)this.owner.activeScreen;
    // Unless the item has flag 0x20000, a button background is drawn first. Both images load
    // lazily, trying the .png resource and then the same name with .jpg.
    if ((draw) && ((item.flags & 0x20000) == 0))
    {
      if (this.owner.litIcon == null)
      {
        try
        {
          this.owner.litIcon = Image.createImage("/icon_lit.png");
        }
        catch (Exception e) {}
        if (this.owner.litIcon == null) {
          try
          {
            this.owner.litIcon = Image.createImage("/icon_lit.png".substring(0, "/icon_lit.png".length() - 4) + ".jpg");
          }
          catch (Exception e) {}
        }
      }
      // litIcon is a strip of nine cells. Its cell width plus one sets the button's left offset.
      int iconWidth = this.owner.litIcon.getWidth() / 9 + 1;
      int height = this.owner.litIcon.getHeight();
      
      // Button image 2 marks the active row of a highlighted list, and image 1 any other row.
      int button = 1;
      boolean selected = position == list._activeItem;
      if (!list.highlighted) {
        selected = false;
      }
      if (selected) {
        button = 2;
      }
      if (this.owner.buttonImages[(button - 1)] == null)
      {
        try
        {
          this.owner.buttonImages[(button - 1)] = Image.createImage("/menu_button_" + button + ".png");
        }
        catch (Exception e) {}
        if (this.owner.buttonImages[(button - 1)] == null) {
          try
          {
            this.owner.buttonImages[(button - 1)] = Image.createImage(("/menu_button_" + button + ".png").substring(0, ("/menu_button_" + button + ".png").length() - 4) + ".jpg");
          }
          catch (Exception e) {}
        }
      }
      // The button spans the row from just past the icon cell to 12 pixels short of boxWidth[0].
      // Its corner slices are a third of the image in each direction.
      this.owner.drawNineSlice(this.owner.buttonImages[(button - 1)], x + iconWidth, y, this.owner.boxWidth[0] - iconWidth - 12, height, 
        this.owner.buttonImages[(button - 1)].getWidth(), this.owner.buttonImages[(button - 1)].getHeight(), 
        this.owner.buttonImages[(button - 1)].getWidth() / 3, this.owner.buttonImages[(button - 1)].getHeight() / 3);
    }
    // Catalogue lists (167, 185, 190) draw each entry's sprite thumbnail. The slot list 181 draws
    // the cached per-slot thumbnails. Other screens draw a strip icon when the item's icon is not
    // negative.
    if ((screen != 167) && (screen != 185) && (screen != 190))
    {
      if (screen == 181)
      {
        if (draw) {
          if (this.tab == 0) {
            this.owner.drawThumbnail(this.owner.levelScores[position], x, y, false);
          } else {
            this.owner.drawThumbnail(this.owner.levelSpare[position], x, y, false);
          }
        }
        return 1572885;
      }
      MenuItem entry = (MenuItem)((MenuList)this.owner.activeScreen).items.elementAt(position);
      int icon = entry.icon;
      if (icon >= 0)
      {
        if (this.owner.litIcon == null)
        {
          try
          {
            this.owner.litIcon = Image.createImage("/icon_lit.png");
          }
          catch (Exception e) {}
          if (this.owner.litIcon == null) {
            try
            {
              this.owner.litIcon = Image.createImage("/icon_lit.png".substring(0, "/icon_lit.png".length() - 4) + ".jpg");
            }
            catch (Exception e) {}
          }
        }
        if (this.owner.dimIcon == null)
        {
          try
          {
            this.owner.dimIcon = Image.createImage("/icon_dim.png");
          }
          catch (Exception e) {}
          if (this.owner.dimIcon == null) {
            try
            {
              this.owner.dimIcon = Image.createImage("/icon_dim.png".substring(0, "/icon_dim.png".length() - 4) + ".jpg");
            }
            catch (Exception e) {}
          }
        }
        // Here the cell is exactly a ninth of the strip, without the extra pixel used for the
        // button offset.
        int iconWidth = this.owner.litIcon.getWidth() / 9;
        int height = this.owner.litIcon.getHeight();
        if (draw)
        {
          Image image = position == ((MenuList)this.owner.activeScreen)._activeItem ? this.owner.litIcon : this.owner.dimIcon;
          if (!((MenuList)this.owner.activeScreen).highlighted) {
            image = this.owner.dimIcon;
          }
          // The strip is drawn shifted left by icon * iconWidth inside a one-cell clip. For
          // example, icon 2 with 16-pixel cells shows pixels 32 to 47. Lit is used only for the
          // active row of a highlighted list.
          this.owner.drawImageClipped(image, x, y, iconWidth, height, x - icon * iconWidth, y);
        }
        // Width includes a 3-pixel gap after the icon.
        return (iconWidth + 3 << 16) + height;
      }
      return 0;
    }
    MenuItem entry = (MenuItem)((MenuList)this.owner.activeScreen).items.elementAt(position);
    if (draw)
    {
      this.tempBuffer.setLength(0);
      // The thumbnail sprite comes from record option + 3 of the item's entry.
      this.owner.strings.appendText(this.tempBuffer, 2, entry.option + 3);
      
      int sprite = gs60sol4.parseStringInt(this.tempBuffer);
      this.owner.drawThumbnail(sprite, x, y, false);
    }
    return 1572885;
  }
  
  /**
   * On the carousel (screen 7), keys 10 or 50 step to the previous game and 11 or 56 to the next.
   * slideDirection is set first for the slide. Any other key or screen is left to the caller by
   * returning false.
   */
  public final boolean handleKey(int screen, int key)
  {
    if ((screen == 7) && ((key == 10) || (key == 50)))
    {
      this.owner.slideDirection = -1;
      handleCommand(160);
      return true;
    }
    if ((screen == 7) && ((key == 11) || (key == 56)))
    {
      this.owner.slideDirection = 1;
      handleCommand(161);
      return true;
    }
    return false;
  }
  
  /**
   * Draws the menu background, then the splash image loaded lazily (png, then jpg).
   */
  public final void drawBackdrop()
  {
    this.owner.drawMenuBackground();
    if (this.owner.splashImage == null)
    {
      try
      {
        this.owner.splashImage = Image.createImage("/menu_splash.png");
      }
      catch (Exception e) {}
      if (this.owner.splashImage == null) {
        try
        {
          this.owner.splashImage = Image.createImage("/menu_splash.png".substring(0, "/menu_splash.png".length() - 4) + ".jpg");
        }
        catch (Exception e) {}
      }
    }
    int width = this.owner.bgImage.getWidth();
    int height = this.owner.bgImage.getHeight();
    // The splash is placed relative to the centred background. For example, a 176 by 220
    // background on a 240 by 320 screen puts it at x = 32 + 7 = 39 and y = 50 + 10 = 60. Larger
    // backgrounds shift it by half the excess.
    this.owner.drawImageAt(this.owner.splashImage, (this.owner.screenWidth - width >> 1) + (7 + (width - 176 >> 1)), (this.owner.screenHeight - height >> 1) + (10 + (height - 220 >> 1)));
  }
  
  /**
   * Loads text bundle 0 and the global text variant before the owner reads its strings and saved
   * globals. Both must come first, because loadGlobals restores languageAction and languageRow
   * read below.
   */
  private void loadData()
  {
    this.owner.strings.loadBundle(0, "/huffman_data_");
    this.owner.strings.loadVariant(0, 0, "/text_global_");
    this.owner.loadStrings();
    this.owner.loadGlobals();
    // The stored language is applied after the tables and settings have loaded, so its text lookups
    // resolve, and before the final refresh.
    if (this.owner.languageAction != 0) {
      // The stored action and row are replayed through handleInput with option 0, as if the
      // language row had been chosen.
      handleInput(this.owner.languageRow, this.owner.languageAction, 0);
    }
    this.owner.loadAchievements();
  }
  
  /**
   * Creates the factory for the given game midlet. All its state starts at zero or false, except
   * the two preallocated buffers.
   */
  public MenuScreenFactory(gs60sol4 game)
  {
    super(game);
  }
}
