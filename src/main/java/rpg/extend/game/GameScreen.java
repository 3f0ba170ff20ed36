/*
 * Drives the title side of the game as a frame-by-frame state machine: each paint call draws the
 * screen for the current state value, reads the GameManager key flags, and moves to the next
 * state. The flow starts with a LogoScreen transition (27), passes the splash step (0) and a
 * resource-loading loop (1), then reaches the main menu (2) through state 14. From the menu the
 * screen branches to help and about text pages, the volume dialog, the save-slot menu, exit and
 * promo screens, or the scene loader (4). A MenuPanel dialog created with this screen as its
 * Listener is drawn over any state, and onEvent routes its answer by the current state. Save-slot
 * flags are static, so they are shared by every instance of this screen.
 */
package rpg.extend.game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.resource.ResourceReader;
import rpg.extend.intro.LogoScreen;
import rpg.extend.ui.MenuPanel;
import rpg.extend.ui.UiDraw;
import rpg.extend.ui.UiHelper;
import rpg.pathfinding.Listener;
import app.script.ScriptResources;
import rpg.gfx.util.GfxUtil;

public final class GameScreen implements Listener {

    /**
     * Sub-step of the state 27 transition: 0 creates the LogoScreen, 1 paints it until it
     * finishes.
     */
    private int transitionStep;
    private LogoScreen transition;
    /**
     * Reused for two jobs: the splash sub-step in state 0, and later a copy of loadProgress that
     * getFrame exposes.
     */
    private int phaseTimer;
    private int loadProgress;
    /**
     * The value paint switches on each frame; setState also runs entry work for some values.
     */
    private int state;
    private GameManager gameManager;
    private long nowTime;
    private long startTime;
    /**
     * Static and filled by loadLogos; each slot is set to null once its splash step has shown it.
     */
    private static Image[] logoImages = new Image[4];
    private static final String[] menuItems = {"<初入江湖>", "<再续前缘>", "<更多游戏>", "<声音>", "<帮助>", "<关于>", "<退隐江湖>"};
    /**
     * Main-menu cursor, wrapping over menuItems; it is also set to 1 before the save menu so that
     * onEvent will load a slot.
     */
    private int menuIndex;
    /**
     * Read only by state 17's back key: when set, that key asks the game manager to change state
     * instead of returning to the menu.
     */
    public static boolean exitPending;
    private static String[] cheatLabels = {
        "\u602a\u7269\u89e6\u53d1\u6218\u6597", "\u573a\u666f\u5207\u6362", "\u573a\u666f\u4e2d\u7684\u4e3b\u89d2\u63a7\u5236", "\u6218\u6597\u4e2d\u4e3b\u89d2\u63a7\u5236", "\u5267\u60c5\u4e4b\u4fee\u6539", "\u4e3b\u89d2\u7b49\u7ea7", "\u4e3b\u89d2\u7ecf\u9a8c", "\u4eba\u6c11\u5e01"
    };
    public static boolean cheatEnabled;
    public static boolean cheatDone;
    /**
     * One number per cheat label, built up digit by digit in drawCheatMenu.
     */
    static int[] cheatValues = new int[cheatLabels.length];
    private int cheatIndex;
    /**
     * 0 appends the next digit to the current value, 1 replaces it; it toggles after each digit.
     */
    private int cheatEditMode;
    /**
     * Filled by ResourceReader.readStringAt. Index 0 is compared against index 1, the lines
     * scrolled per page, to decide paging, and indices 3 and 4 are passed to drawWrappedText.
     */
    private static int[] textParams = new int[5];
    /**
     * Line offset of the first shown line; it moves in steps of textParams[1].
     */
    private int textScroll;
    private String textContent;
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    private int boxY;
    private int dotCount;
    private int leftColumnX;
    private int leftColumnY;
    private int rightColumnX;
    private int introCounterA;
    private int introCounterB;
    private int introTotal;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private int dialogStyle;
    private int selection;
    private int optionX;
    private int optionY;
    /**
     * Static and null until setupLayout allocates two entries, so paths that read it need
     * loadSlots or a layout call to have run first.
     */
    private static boolean[] slotUsed;
    /**
     * Non-null while a MenuPanel is open; menu and save-slot input is ignored until onEvent or
     * onFinish sets it back to null.
     */
    private MenuPanel dialog;
    private static final String[] promoTexts = {"更多精彩游戏", "尽在游戏频道", "wap.gamesite.example"};
    private static final String[] exitTexts = {"是否退出游戏", "并进入更多游戏"};
    private static final String[] confirmTexts = {"确认", "退出"};
    /**
     * Loaded lazily on the first promo frame and kept for later frames.
     */
    private Image promoImage;

    /**
     * Centres the 176x208 text box on the 208-pixel screen, giving boxX 16 and boxY 0, and starts
     * in state 27 so the first paint creates the transition.
     */
    public GameScreen(GameManager gameManager) {

        boxWidth = 176;
        boxHeight = 208;
        boxX = (208 - boxWidth) / 2;
        boxY = (208 - boxHeight) / 2;
        dotCount = 0;
        dialogStyle = 0;
        selection = 0;
        this.gameManager = gameManager;
        phaseTimer = 0;
        state = 27;
        transitionStep = 0;
        GfxUtil.init(GameData.musicFiles);
        Font.getFont(0, 0, 8);
    }

    /**
     * Must be called once per frame: timers, progress and scrolling advance only here. Most
     * branches clear the key flags after reading them so that one press acts once.
     */
    public final void paint(Graphics g) {
        switch (state) {
            default:
                break;

            case 0:
                // The step is forced to 4, so the splash images are skipped
                phaseTimer = 4;
                // This step and the three below are only reached if the forced value above is
                // removed; as written, control goes straight to the phaseTimer 4 branch.
                if (phaseTimer == 0) {
                    loadLogos();
                    phaseTimer++;
                    startTime = System.currentTimeMillis();
                    break;
                }
                if (phaseTimer == 1) {
                    g.setClip(0, 0, 208, 208);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 208, 208);
                    g.drawImage(logoImages[0], 104, (208 - logoImages[0].getHeight()) / 2, 17);
                    nowTime = System.currentTimeMillis();
                    // Each logo stays for more than 1700 ms of wall-clock time, measured from
                    // startTime, before the next step begins.
                    if (nowTime - startTime > 1700L) {
                        phaseTimer++;
                        startTime = System.currentTimeMillis();
                        logoImages[0] = null;
                    }
                    break;
                }
                if (phaseTimer == 2) {
                    g.setClip(0, 0, 208, 208);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 208, 208);
                    g.drawImage(logoImages[1], 6, 6, 20);
                    g.drawImage(logoImages[2], 104, (208 - logoImages[2].getHeight()) / 2, 17);
                    g.setColor(155, 166, 173);
                    g.drawString("\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", 104, (208 - logoImages[2].getHeight()) / 2 + logoImages[2].getHeight() + 2, 17);
                    nowTime = System.currentTimeMillis();
                    if (nowTime - startTime > 1700L) {
                        phaseTimer++;
                        startTime = System.currentTimeMillis();
                        logoImages[1] = null;
                        logoImages[2] = null;
                    }
                    break;
                }
                if (phaseTimer == 3) {
                    g.setClip(0, 0, 208, 208);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 208, 208);
                    // Subtraction binds tighter than the shift, so this is (208 - height) / 2, the
                    // same centring as the earlier steps.
                    g.drawImage(logoImages[3], 104, 208 - logoImages[3].getHeight() >> 1, 17);
                    nowTime = System.currentTimeMillis();
                    if (nowTime - startTime > 1700L) {
                        phaseTimer++;
                        logoImages[3] = null;
                    }
                    break;
                }
                if (phaseTimer != 4) {
                    break;
                }
                // Leaves the splash for the loading screen, with loadProgress and phaseTimer reset
                // for later use.
                GfxUtil.fillBand(g, 0, 0, 208, 208, 0);
                state = 1;
                resetTimers();
                break;

            case 1:
                // Cycles 0 to 6, so the loading label gains one dot per frame and then starts
                // again with none.
                dotCount++;
                if (dotCount > 6) {
                    dotCount = 0;
                }
                GfxUtil.fillBand(g, 0, 0, 208, 208, 0);
                GfxUtil.drawText(g, "\u52a0\u8f7d\u6570\u636e\u4e2d", 104, 156, 17, 255, 16777215);
                // Dots start two and a half character widths right of centre, to the right of the
                // centred label, and each dot adds half a character width.
                for (int i = 0; i < dotCount; i++) {
                    GfxUtil.drawText(g, ".", 104 + (GfxUtil.CHAR_WIDTH * 5) / 2 + (i * GfxUtil.CHAR_WIDTH) / 2, 156, 20, 255, 16777215);
                }
                // Loading repeats every frame until the game manager reports ready. State 14 then clears
                // stale keys before the menu shows.
                if (gameManager.loadResources()) {
                    menuIndex = 0;
                    state = 14;
                }
                break;

            case 2:
                drawTitle(g);
                // The key is captured before clearFlags below, so the cursor can still move after
                // the flags are cleared.
                int key = GameManager.getFlags();
                if (2 == menuIndex) {
                    // Item 2 is drawn with a different colour pair from the other items.
                    GfxUtil.drawText(g, menuItems[menuIndex], 104, 198, 33, 16777215, 14423100);
                } else {
                    GfxUtil.drawText(g, menuItems[menuIndex], 104, 198, 33, 255, 16777215);
                }
                if (dialog == null) {
                    int itemCount = menuItems.length;
                    if (GameManager.isConfirmKey()) {
                        switch (menuIndex) {
                            default:
                                break;

                            case 0:
                                // With both slots empty there is nothing to load, so save data is
                                // reset and the scene loader starts at once; otherwise the player
                                // is asked first.
                                if (!slotUsed[0] && !slotUsed[1]) {
                                    UiHelper.resetSaveData();
                                    enterMainMenuStep();
                                } else {
                                    dialog = MenuPanel.create(this);
                                    dialog.showTitledOptions("\u662F\u5426\u8BFB\u53D6\u5B58\u6863\uFF1F", GameData.answers);
                                }
                                break;

                            case 1:
                                // Opens the save menu directly; onEvent then loads the slot only
                                // if menuIndex is still 1, which it is here.
                                state = 31;
                                showNormalLayout();
                                break;

                            case 2:
                                setState(29);
                                break;

                            case 3:
                                dialog = MenuPanel.create(this);
                                dialog.showVolume();
                                break;

                            case 4:
                                setState(10);
                                break;

                            case 5:
                                setState(11);
                                break;

                            case 6:
                                // Clearing exitPending makes the back key in state 17 return to
                                // the menu rather than leave through the game manager.
                                state = 17;
                                exitPending = false;
                                break;
                        }
                    }
                    GameManager.clearFlags();
                    switch (key) {
                        // Key flag 1 moves the cursor up and flag 2 moves it down, wrapping: up
                        // from item 0 goes to item 6, down from item 6 goes to item 0.
                        case 1:
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = itemCount - 1;
                            }
                            break;

                        case 2:
                            menuIndex++;
                            if (menuIndex >= itemCount) {
                                menuIndex = 0;
                            }
                            break;
                    }
                }
                break;

            case 4:
                // The game manager advances while the progress bar fills.
                gameManager.loadScene();
                g.setClip(0, 0, 208, 208);
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                // Climbs 4 per frame and holds at 60, so the bar is full after 15 frames while
                // loadScene keeps running every frame.
                loadProgress += 4;
                if (loadProgress >= 60) {
                    loadProgress = 60;
                }
                // Mirrored so getFrame reports load progress during this state.
                phaseTimer = loadProgress;
                UiDraw.drawProgress(g, loadProgress);
                break;

            case 7:
                enterMainMenuStep();
                break;

            case 8:
                drawIntro(g);
                break;

            // Help text page, entered through setState(10), which loads string 0; the back key
            // returns to the menu without reloading.
            case 10:
                drawTitle(g);
                drawTextBox(g);
                if (GameManager.isBackKey()) {
                    state = 2;
                }
                GameManager.clearFlags();
                break;

            case 11:
                drawTitle(g);
                UiDraw.drawPanel(g, boxX, boxY, boxWidth, boxHeight);
                UiHelper.fillPanel(g, boxX + 60, boxY + 5, 49, 28, 2899582);
                UiDraw.sprites.drawAt(g, boxX + 85, boxY + 30, 29, 33);
                g.setClip(0, 0, 208, 208);
                UiDraw.drawFrame(g, boxX + 4, boxY + 32, boxWidth - 8, boxHeight - 56);
                // Paging only shows when the total exceeds one page. For example, with
                // textParams[0] = 25 and textParams[1] = 10, pageCount is 3, and textScroll 20
                // gives page 3.
                if (textParams[0] > textParams[1]) {
                    int page = textScroll / textParams[1] + 1;
                    int pageCount = 1 + textParams[0] / textParams[1];
                    StringBuffer stringbuffer = (new StringBuffer()).append(page).append("/").append(pageCount);
                    g.setColor(0);
                    g.drawString(stringbuffer.toString(), 104, boxY + boxHeight, 33);
                }
                // Returns true when the shown page reaches the end of the text, which stops
                // further scrolling down.
                boolean lastPage = GfxUtil.drawWrappedText(g, textContent, textScroll, textParams[1], 104, textParams[3], textParams[4], 17);
                int scrollKey = GameManager.getFlags();
                // Flag 2 pages down unless the last page is shown; flag 1 pages up only while
                // textScroll is above zero, so the offset never goes below zero.
                if (scrollKey == 2) {
                    if (!lastPage) {
                        textScroll += textParams[1];
                    }
                } else if (scrollKey == 1 && textScroll > 0) {
                    textScroll -= textParams[1];
                }
                UiDraw.drawFooter(g, 12, 13);
                if (GameManager.isBackKey()) {
                    state = 2;
                }
                GameManager.clearFlags();
                break;

            case 14:
                // The flag clearing covers the transition from loading to the menu, and track 0
                // starts with the menu (the -1 argument is passed through to playTrack).
                GameManager.clearFlags();
                setState(2);
                GfxUtil.playTrack(0, -1);
                break;

            case 16:
                clearScreen(g);
                break;

            case 17:
                GfxUtil.fillBand(g, 0, 0, 208, 208, 0);
                GfxUtil.drawText(g, "\u662F\u5426\u9000\u51FA", 104, 104, 17, 255, 16777215);
                GfxUtil.drawText(g, "\u662F", 2, 206, 36, 255, 16777215);
                GfxUtil.drawText(g, "\u5426", 206, 206, 40, 255, 16777215);
                // Select moves to the promo screen. Back leaves through the game manager only when
                // exitPending is set, and menu item 6 always clears it first.
                if (GameManager.isConfirmKey()) {
                    state = 28;
                    GfxUtil.stopSound();
                } else if (GameManager.isBackKey()) {
                    if (exitPending) {
                        gameManager.setState(1);
                    } else {
                        state = 2;
                    }
                }
                GameManager.clearFlags();
                break;

            case 27:
                switch (transitionStep) {
                    case 0:
                        // The LogoScreen is given this screen as its listener and the 208x208
                        // size; on the next frame it is painted until isFinished.
                        transition = LogoScreen.create(3, this, 1, 208, 208, GameManager.midlet);
                        transitionStep++;
                        break;

                    case 1:
                        GfxUtil.fillBand(g, 0, 0, 208, 208, 0);
                        transition.paint(g);
                        if (transition.isFinished()) {
                            // phaseTimer is reset so the splash step starts from the value state 0
                            // expects.
                            phaseTimer = 0;
                            state = 0;
                            transition = null;
                        }
                        break;
                }
                break;

            case 28:
                drawPromoScreen(g);
                break;

            case 29:
                drawExitConfirm(g);
                break;

            case 30:
                drawCheatMenu(g);
                break;

            // The save menu stays on screen behind an open dialog, and its input is read only when
            // no dialog is open.
            case 31:
                drawTitle(g);
                drawSaveMenu(g);
                if (dialog == null) {
                    if (GameManager.isConfirmKey()) {
                        // A confirm on an empty slot does nothing except clear the flags.
                        if (slotUsed[selection]) {
                            dialog = MenuPanel.create(this);
                            dialog.showTitledOptions("\u662F\u5426\u8BFB\u53D6\u5B58\u6863", GameData.answers);
                        }
                        GameManager.clearFlags();
                    } else if (GameManager.isBackKey()) {
                        state = 2;
                        GameManager.clearFlags();
                    } else {
                        // Key flags 4 and 8 move between the two slots, wrapping in both
                        // directions.
                        int pressedKey = GameManager.getFlags();
                        GameManager.clearFlags();
                        switch (pressedKey) {
                            case 4:
                                selectPrevious();
                                break;

                            case 8:
                                selectNext();
                                break;
                        }
                    }
                }
                break;
        }
        // Any open dialog is drawn last so it sits on top of the current state's screen.
        if (dialog != null) {
            dialog.render(g);
            UiDraw.drawFooter(g, 12, 13);
        }
    }

    /**
     * The state is assigned first, so the early returns for 2, 10 and 11 still take effect. Values
     * 10 and 11 also load their text, and 8 prepares the intro layout.
     */
    public final void setState(int state) {
        this.state = state;
        switch (state) {
            default:
                break;

            case 2:
                return;

            case 8:
                this.leftColumnX = 83;
                // Centres the block-two lines vertically, from the line count multiplied by the
                // font height.
                this.leftColumnY = (208 - GfxUtil.fontHeight * ScriptResources.stringsBlockTwo.length) / 2;
                this.rightColumnX = 124;
                this.introCounterA = 0;
                this.introCounterB = 0;
                // Five frames per line across both blocks; drawIntro ends ten frames after the
                // counter passes this total.
                this.introTotal = (ScriptResources.stringsBlockOne.length + ScriptResources.stringsBlockTwo.length) * 5;
                break;

            case 10:
                loadFirstText();
                return;

            case 11:
                loadSecondText();
                return;
        }
        this.state = state;
    }

    /**
     * Always returns false.
     */
    public static boolean isExitAllowed() {
        return false;
    }

    /**
     * Draws every cheat value, with the selected row in inverted colours, and handles one key per
     * frame. Flag 262144 selects the next row, flag 524288 leaves, and the other listed keys enter
     * digits.
     */
    private void drawCheatMenu(Graphics graphics) {
        GfxUtil.fillBand(graphics, 0, 0, 208, 208, 0);
        for (int i = 0; i < cheatLabels.length; i++) {
            if (this.cheatIndex == i) {
                GfxUtil.drawText(graphics, cheatLabels[i], 0, 0 + (i * GfxUtil.fontHeight), 20, 16777215, 0);
                GfxUtil.drawText(graphics, String.valueOf(cheatValues[i]), 208, 0 + (i * GfxUtil.fontHeight), 24, 16777215, 0);
            } else {
                GfxUtil.drawText(graphics, cheatLabels[i], 0, 0 + (i * GfxUtil.fontHeight), 20, 0, 16777215);
                GfxUtil.drawText(graphics, String.valueOf(cheatValues[i]), 208, 0 + (i * GfxUtil.fontHeight), 24, 0, 16777215);
            }
        }
        GfxUtil.drawText(graphics, "\u4E0B\u4E00\u9879", 2, 206, 36, 16777215, 0);
        GfxUtil.drawText(graphics, "\u7EE7\u7EED", 206, 206, 40, 16777215, 0);
        int keyCode = GameManager.getFlags();
        switch (keyCode) {
            default:
                // Key codes map to the digits 0-9
                int digit = -1;
                switch (keyCode) {
                    case 512:
                        digit = 0;
                        break;
                    case 1024:
                        digit = 1;
                        break;
                    case 4096:
                        digit = 3;
                        break;
                    case 16:
                        digit = 5;
                        break;
                    case 1:
                        digit = 4;
                        break;
                    case 4:
                        digit = 2;
                        break;
                    case 2:
                        digit = 6;
                        break;
                    case 8:
                        digit = 8;
                        break;
                    case 32768:
                        digit = 7;
                        break;
                    case 131072:
                        digit = 9;
                        break;
                }
                if (digit >= 0) {
                    // Because the mode flips after each digit, a value holds at most two typed
                    // digits. For example, in mode 1 typing 3 gives 3 and mode 0; typing 7 gives
                    // 37 and mode 1; typing 5 then replaces it with 5.
                    switch (cheatEditMode) {
                        case 0:
                            cheatValues[cheatIndex] = digit + (cheatValues[cheatIndex] * 10);
                            break;
                        case 1:
                            cheatValues[cheatIndex] = digit;
                            break;
                    }
                    if (cheatEditMode == 0) {
                        cheatEditMode = 1;
                    } else {
                        cheatEditMode = 0;
                    }
                }
                break;
            // Wraps from the last row to row 0, and sets mode 1 so the first digit typed on the
            // new row replaces its value.
            case 262144:
                cheatIndex++;
                if (cheatIndex > cheatLabels.length - 1) {
                    cheatIndex = 0;
                }
                cheatEditMode = 1;
                break;
            case 524288:
                int j;
                // The loop stops at the first non-zero value. Only when all values are zero does j
                // reach the array length, which marks cheats as off and done; either way the menu
                // resumes through state 14.
                for (j = 0; j < cheatValues.length && cheatValues[j] == 0; j++) {
                }
                if (j >= cheatValues.length) {
                    cheatEnabled = false;
                    cheatDone = true;
                }
                setState(14);
                break;
        }
        GameManager.clearFlags();
    }

    /**
     * Reads four images from one resource by index; a failed read prints the error and leaves that
     * entry null.
     */
    private void loadLogos() {
        for (int i = 0; i < logoImages.length; i++) {
            try {
                logoImages[i] = ResourceReader.loadImage("/res/logo.bin", i);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }

    }

    /**
     * Loads string 0 with its layout into textParams and rewinds to the first page; setState(10)
     * calls this.
     */
    public final void loadFirstText() {
        textContent = ResourceReader.readStringAt("/res/string.bin", 0, textParams);
        textScroll = 0;
    }

    /**
     * Draws the help page and handles paging keys. It uses sprite frame 28 where the about page
     * uses 29, and it does not clear the key flags; the caller does that.
     */
    public final void drawTextBox(Graphics graphics) {
        UiDraw.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
        UiHelper.fillPanel(graphics, boxX + 60, boxY + 5, 49, 28, 2899582);
        UiDraw.sprites.drawAt(graphics, boxX + 85, boxY + 30, 28, 33);
        graphics.setClip(0, 0, 208, 208);
        UiDraw.drawFrame(graphics, boxX + 4, boxY + 32, boxWidth - 8, boxHeight - 56);
        if (textParams[0] > textParams[1]) {
            int i = textScroll / textParams[1] + 1;
            int k = 1 + textParams[0] / textParams[1];
            StringBuffer stringbuffer = (new StringBuffer()).append(i).append("/").append(k);
            graphics.setColor(0);
            graphics.drawString(stringbuffer.toString(), 104, boxY + boxHeight, 33);
        }
        boolean lastPage = GfxUtil.drawWrappedText(graphics, textContent, textScroll, textParams[1], 104, textParams[3], textParams[4], 17);
        int key = GameManager.getFlags();
        if (key == 2) {
            if (!lastPage) {
                textScroll += textParams[1];
            }
        } else if (key == 1 && textScroll > 0) {
            textScroll -= textParams[1];
        }
        UiDraw.drawFooter(graphics, 12, 13);
    }

    /**
     * Loads string 1 for the about page, which setState(11) enters.
     */
    public final void loadSecondText() {
        textContent = ResourceReader.readStringAt("/res/string.bin", 1, textParams);
        textScroll = 0;
    }

    /**
     * Shared by the splash exit and enterMainMenuStep, so progress starts from zero each time the
     * loader begins.
     */
    private final void resetTimers() {
        loadProgress = 0;
        phaseTimer = 0;
    }

    /**
     * Reveals one line every three frames. Block one is right-anchored at rightColumnX from the
     * top; block two is drawn at leftColumnX and starts after all of block one. With 4 and 3
     * lines, block one appears after frames 0, 3, 6 and 9, block two after 12, 15 and 18,
     * introTotal is 35, and the intro ends once the counter passes 45.
     */
    private final void drawIntro(Graphics graphics) {
        GfxUtil.fillBand(graphics, 0, 0, 208, 208, 0);
        graphics.setColor(0);
        for (int i = 0; i < ScriptResources.stringsBlockTwo.length; i++) {
            if (introCounterB > (i + ScriptResources.stringsBlockOne.length) * 3) {
                GfxUtil.drawText(graphics, ScriptResources.stringsBlockTwo[i], leftColumnX, leftColumnY + (i * (GfxUtil.fontHeight + 1)), 20, 16018209, 16771415);
            }
        }
        for (int j = 0; j < ScriptResources.stringsBlockOne.length; j++) {
            if (introCounterB > j * 3) {
                GfxUtil.drawText(graphics, ScriptResources.stringsBlockOne[j], rightColumnX, 0 + (j * (GfxUtil.fontHeight + 1)), 24, 16018209, 16771415);
            }
        }
        introCounterB++;
        // The counter is held at its limit, and the screen goes straight to the save menu with
        // menuIndex 1; setState(2) only sets the state, which is then overwritten.
        if (introCounterB > introTotal + 10) {
            introCounterB = introTotal + 10;
            setState(2);
            menuIndex = 1;
            state = 31;
            showNormalLayout();
        }
    }

    /**
     * Moves to the scene-loading state 4 with fresh counters. It is used by new games, by loaded
     * saves and by state 7.
     */
    private void enterMainMenuStep() {
        state = 4;
        resetTimers();
    }

    /**
     * Clears the screen every time, but leaves out the two title lines in states 5, 14 and 17.
     */
    private void drawTitle(Graphics graphics) {
        GfxUtil.fillBand(graphics, 0, 0, 208, 208, 0);
        switch (state) {
            case 5:
            case 14:
            case 17:
                return;
        }
        GfxUtil.drawText(graphics, "\u5927\u8BDD\u6B66\u6797-", 104, 69, 33, 255, 16777215);
        GfxUtil.drawText(graphics, "\u4EBA\u5728\u6C5F\u6E56", 104, 69 + (GfxUtil.fontHeight + 2), 33, 255, 16777215);
    }

    private void clearScreen(Graphics graphics) {
        GfxUtil.fillBand(graphics, 0, 0, 208, 208, 0);
    }

    /**
     * Normal style makes drawSaveMenu use the highlight panel; the wide style uses a plain frame.
     */
    public final void showNormalLayout() {
        setupLayout();
        dialogStyle = 0;
    }

    /**
     * Needs slotUsed to be allocated; i must be 0 or 1.
     */
    public static boolean isSlotUsed(int i) {
        return slotUsed[i];
    }

    public final void showWideLayout() {
        setupLayout();
        dialogStyle = 1;
    }

    /**
     * Stores the slot's summary through UiHelper and marks it used, so the save menu can then
     * offer it for loading.
     */
    public final void saveSlot(int slot, boolean[] partyFlags, int mapId, int hours, int minutes, int level) {
        UiHelper.setSlotInfo(slot, partyFlags, mapId, hours, minutes, level);
        slotUsed[slot] = true;
    }

    public final void drawSaveMenu(Graphics graphics) {
        if (dialogStyle == 1) {
            UiDraw.drawFrame(graphics, dialogX + 10, dialogY + 54, 160, 122);
        } else {
            UiDraw.drawHighlightPanel(graphics, dialogX + 10, dialogY + 54, 160, 122);
        }
        // Two rows 53 pixels apart, each showing the slot's level, place name, time, flags and
        // whether it is selected or used.
        for (int i = 0; i < 2; i++) {
            UiDraw.drawSaveSlot(graphics, optionX, optionY + i * 53, 120, 42, UiHelper.slotHeroLevels[i], GameData.placeNames[UiHelper.slotPlaces[i]], UiHelper.slotHours[i], UiHelper.slotMinutes[i], i == selection, slotUsed[i], UiHelper.slotFlags[i]);
        }
        UiDraw.drawFooter(graphics, 12, 13);
    }

    /**
     * Gives dialogX 16 and dialogY 0 on the 208 screen, and the slot rows start at (53, 70). The
     * flag array is created only once and kept afterwards.
     */
    private void setupLayout() {
        dialogWidth = 176;
        dialogHeight = 208;
        dialogX = (208 - dialogWidth) / 2;
        dialogY = (208 - dialogHeight) / 2;
        if (slotUsed == null) {
            slotUsed = new boolean[2];
        }
        optionX = dialogX + 37;
        optionY = dialogY + 70;
    }

    /**
     * Refreshes both slot flags from stored data and loads the summary of each slot that exists.
     */
    public final void loadSlots() {
        setupLayout();
        for (int i = 0; i < 2; i++) {
            if (!UiHelper.hasSlot(i)) {
                slotUsed[i] = false;
            } else {
                slotUsed[i] = true;
                UiHelper.loadSlotInfo(i);
            }
        }
    }

    /**
     * Wraps between the two slots: from 0 it goes to 1.
     */
    public final void selectPrevious() {
        selection--;
        if (selection < 0) {
            selection = 1;
        }
    }

    public final void selectNext() {
        selection++;
        if (selection > 1) {
            selection = 0;
        }
    }

    public final int getSelection() {
        return selection;
    }

    /**
     * Holds load progress (0 to 60) while state 4 runs.
     */
    public final int getFrame() {
        return phaseTimer;
    }

    /**
     * Dismisses the dialog without acting on an answer.
     */
    public final void onFinish() {
        dialog = null;
    }

    /**
     * Closes the dialog, then acts on answer index i for the current state.
     */
    public final void onEvent(int i) {
        dialog = null;
        switch (state) {
            case 2:
                // In the main menu only the new-game question is handled: answer 0 opens the save
                // menu with menuIndex 1, and any other answer starts a fresh game.
                if (menuIndex == 0) {
                    if (i == 0) {
                        menuIndex = 1;
                        state = 31;
                        showNormalLayout();
                    } else {
                        UiHelper.resetSaveData();
                        enterMainMenuStep();
                    }
                }
                break;
            case 8:
                // Answer 0 returns to the main menu; the intro's other answers are ignored.
                if (i == 0) {
                    setState(2);
                }
                break;
            case 31:
                // Loads only when the selected slot is used, the answer is 0 and the save menu was
                // entered with menuIndex 1.
                if (slotUsed[selection]) {
                    if (i == 0 && menuIndex == 1) {
                        UiHelper.loadSlot(selection);
                        enterMainMenuStep();
                    }
                }
                break;
        }
    }

    /**
     * Maps the two flags used by the cheat menu's row and leave keys to other codes; any other
     * flag value gives 0.
     */
    public final int getKeyAction() {
        switch (GameManager.getFlags()) {
            case 262144:
                return 65536;
            case 524288:
                return 131072;
            default:
                return 0;
        }
    }

    private void openUrl(String url, boolean exitAfter) {
        try {
            // The game manager exits only when exitAfter is set; platformRequest's return value doesn't
            // change that. Any exception is swallowed and the screen stays as it is.
            if (GameManager.midlet.platformRequest(url) || exitAfter) {
                if (exitAfter) {
                    gameManager.saveAndExit();
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Exit-to-more-games prompt in a double border. Confirm opens the link and then saves and
     * exits; back returns to the menu.
     */
    private void drawExitConfirm(Graphics graphics) {
        clearScreen(graphics);
        graphics.setColor(16442677);
        graphics.drawRect(4, 4, 200, 200);
        graphics.setColor(14219722);
        graphics.drawRect(5, 5, 198, 198);
        // The two lines are placed around the centre, at 104 minus one font height and at 104.
        for (int i = 0; i < exitTexts.length; i++) {
            GfxUtil.drawText(graphics, exitTexts[i], 104, 104 + (i - 1) * GfxUtil.fontHeight, 17, 11878689, 16777215);
        }
        String s = GameData.answers[0];
        String s1 = GameData.answers[1];
        GfxUtil.drawText(graphics, s, 10, 200, 36, 11878689, 16777215);
        GfxUtil.drawText(graphics, s1, 198, 200, 40, 11878689, 16777215);
        boolean flag = false;
        if (GameManager.isConfirmKey()) {
            openUrl("http://portal.example/go/more", true);
            flag = true;
        } else if (GameManager.isBackKey()) {
            setState(2);
            flag = true;
        }
        // Flags are cleared only when one of the two keys was handled, so other presses stay set.
        if (flag) {
            GameManager.clearFlags();
        }
    }

    /**
     * Promo screen reached from state 17. Both confirm and back end with saveAndExit, and confirm
     * first requests the link without exiting inside openUrl.
     */
    private void drawPromoScreen(Graphics graphics) {
        GfxUtil.fillBand(graphics, 0, 0, 208, 208, 0);
        if (promoImage == null) {
            try {
                promoImage = ResourceReader.loadImage("/res/logoPng.bin", 14);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Subtraction binds before the shift, centring the image on both axes.
        graphics.drawImage(promoImage, 208 - promoImage.getWidth() >> 1, 208 - promoImage.getHeight() >> 1, 0);
        for (int i = 0; i < promoTexts.length; i++) {
            GfxUtil.drawText(graphics, promoTexts[i], 104, 74 + i * GfxUtil.lineSpacing, 17, 0, 16777215);
        }

        int i = 16771377;

        String s1 = confirmTexts[0];
        String s2 = confirmTexts[1];
        GfxUtil.drawText(graphics, s1, 10, 200, 36, 0, i);
        GfxUtil.drawText(graphics, s2, 198, 200, 40, 0, i);
        boolean flag = false;
        if (GameManager.isConfirmKey()) {
            openUrl("http://portal.example/go/more", false);
            flag = true;
        } else if (GameManager.isBackKey()) {
            flag = true;
        }
        // The exit call here runs for either key, after openUrl has been attempted for confirm.
        if (flag) {
            gameManager.saveAndExit();
        }
    }
}
