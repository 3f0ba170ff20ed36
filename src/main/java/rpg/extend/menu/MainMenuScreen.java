/*
 * A tabbed in-game menu panel with three states: 0 while focus is on the tab selector, 1 while
 * moving through the six menu items in a PageBrowser, and 2 while the save-slot list or the help
 * text drawn by GameScreen is open. Each frame, update reads GameManager's key flags, changes
 * state or opens a MenuPanel dialog, then clears the flags. paint draws the panel, then the
 * content for the current state, then any open dialog on top. The browser calls back into drawPage
 * to draw its rows. onEvent and onFinish clear the dialog field, and init must run before paint so
 * the browser has its labels.
 */
package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

import rpg.extend.game.GameManager;
import rpg.extend.game.GameScreen;
import rpg.extend.game.GameData;
import rpg.extend.ui.MenuPanel;
import rpg.extend.ui.UiDraw;
import rpg.extend.ui.UiHelper;
import rpg.gfx.util.GfxUtil;
import rpg.pathfinding.Listener;

public final class MainMenuScreen implements Listener, PageRenderer, MenuScreen {
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private MenuPanel dialog;
    /**
     * A single tab of six labels. The selected index from pageBrowser is matched against these
     * positions in paint, update and onEvent.
     */
    private static String[][] menuItems;

    static {
        MainMenuScreen.menuItems = new String[][] { { "继续游戏", "存档", "声音", "帮助", "返回主菜单", "退出游戏" } };
    }
    private GameScreen gameScreen;
    private PageBrowser pageBrowser;
    private int state;
 
    public MainMenuScreen() {
        this.pageBrowser = new PageBrowser(this);
        this.gameScreen = GameManager.getInstance().getView();
        this.panelWidth = 176;
        this.panelHeight = 208;
        // Centres the panel on a 208 by 208 area: (208 - 176) / 2 = 16 for x, and 0 for y because
        // the height is also 208.
        this.panelX = (208 - this.panelWidth) / 2;
        this.panelY = (208 - this.panelHeight) / 2;
    }

    public final void paint(final Graphics graphics) {
        UiDraw.drawPanel(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        // The tab selector is drawn as focused only in state 0.
        UiDraw.drawTabSelector(graphics, this.panelX, this.panelY, ScreenManager.currentIndex, this.state == 0);
        UiDraw.drawFrame(graphics, this.panelX + 4, this.panelY + 32, this.panelWidth - 8, this.panelHeight - 56);
        switch (this.state) {
            case 1:
			case 0: {
				// States 0 and 1 share the list view. drawPage highlights the selected row only
				// when state is not 0.
				this.pageBrowser.draw(graphics);
                UiDraw.drawScrollBar(graphics, this.panelX + this.panelWidth - 14, this.panelY + 32, this.panelHeight - 56, this.pageBrowser.getCurrentPage(), this.pageBrowser.getPageCount());
			    break;
            }
            case 2: {
                // In update, index 3 opens the help text, so the same index decides which
                // GameScreen view is drawn here.
                if (this.pageBrowser.getSelectedIndex() == 3) {
                    this.gameScreen.drawTextBox(graphics);
                }
                else {
                    this.gameScreen.drawSaveMenu(graphics);
                }
                break;
            }
        }
        // The dialog is drawn last so it overlays the panel.
        if (this.dialog != null) {
            this.dialog.render(graphics);
        }
    }

    public final void update() {
        final int key = GameManager.getFlags();
        switch (this.state) {
            case 0: {
                // Confirm or key 8 moves focus down into the list. Any other key is passed on to
                // ScreenManager.handleKey.
                if (GameManager.isConfirmKey() || key == 8) {
                    this.state = 1;
                }
                else {
                    ScreenManager.handleKey(key);
                }
                // Clearing the flags keeps the same key from being read again on the next frame.
                GameManager.clearFlags();
                break;
            }
            case 1: {
                // The back key is checked first, so it always returns focus to the tab selector.
                if (GameManager.isBackKey()) {
                    this.state = 0;
                }
                else if (GameManager.isConfirmKey()) {
                	// Each case clears the flags and returns at once, so the confirm key never
                	// also reaches pageBrowser.handleKey below.
                	switch (this.pageBrowser.getSelectedIndex()) {
                        case 0: {
                            this.state = 0;
                            ScreenManager.closeAll();
                            GameManager.clearFlags();
                            return;
                        }
                        case 1: {
                            this.state = 2;
                            // GameScreen switches to its wide layout before state 2 draws the
                            // save-slot view.
                            this.gameScreen.showWideLayout();
                            GameManager.clearFlags();
                            return;
                        }
                        case 2: {
                            // The volume dialog leaves the state at 1, and onEvent takes no action
                            // for this index.
                            this.dialog = MenuPanel.create(this);
                            this.dialog.showVolume();
                            GameManager.clearFlags();
                            return;
                        }
                        case 3: {
                        	this.state = 2;
                        	this.gameScreen.loadFirstText();
                            GameManager.clearFlags();
                            return;
                        }
                        case 4: {
                        	this.dialog = MenuPanel.create(this);
                            // The question's answer options come from GameData.answers, and
                            // onEvent acts on the choice.
                            this.dialog.showTitledOptions("是否返回主菜单", GameData.answers);
                            GameManager.clearFlags();
                            return;
                        }
                        case 5: {
                        	// The flag is set before GameManager handles command 17.
                        	GameScreen.exitPending = true;
                        	GameManager.getInstance().handleCommand(17);
                            GameManager.clearFlags();
                            return;
                        }
                        default: {
                        	GameManager.clearFlags();
                            return;
                        }
                    }
                }
                // Only keys that are neither back nor confirm get here, and they move the list
                // selection.
                this.pageBrowser.handleKey(key);
                GameManager.clearFlags();
                break;
            }
            case 2: {
                // The help page only closes on the back key.
                if (this.pageBrowser.getSelectedIndex() == 3) {
                    if (GameManager.isBackKey()) {
                    	this.state = 1;
                    }
                    GameManager.clearFlags();
                    return;
                }
                if (GameManager.isBackKey()) {
                	this.state = 1;
                }
                else if (GameManager.isConfirmKey()) {
                    // An occupied slot is overwritten only after a dialog confirms it, which
                    // onEvent handles. An empty slot is saved at once.
                    if (GameScreen.isSlotUsed(this.gameScreen.getSelection())) {
                    	this.dialog = MenuPanel.create(this);
                        this.dialog.showTitledOptions("是否覆盖存档?", GameData.answers);
                    }
                    else {
                        UiHelper.saveSlot(this.gameScreen.getSelection());
                    }
                }
                // The flags are read again here, so keys 4 and 8 move the slot selection backward
                // and forward through GameScreen.
                switch (GameManager.getFlags()) {
                    case 4: {
                    	this.gameScreen.selectPrevious();
                        GameManager.clearFlags();
                        return;
                    }
                    case 8: {
                    	this.gameScreen.selectNext();
                        GameManager.clearFlags();
                        return;
                    }
                    default: {
                        GameManager.clearFlags();
                        return;
                    }
                }
            }
        }
    }

    public final void init() {
    	this.state = 0;
        // Row height is 1.5 font heights. For example, a 12-pixel font gives 18, so the browser's
        // fixed 150-pixel height holds 150 / 18 = 8 rows, which puts all six items on one page.
        this.pageBrowser.setLabels(MainMenuScreen.menuItems, this.panelX + 15, this.panelY + 40, 130, 150, GfxUtil.fontHeight * 3 / 2);
    }

    /**
     * Each row is a rounded box with centred text. Once focus has left the tab selector, the
     * selected row is shifted by 2 pixels, gets highlight colours and has a title mark drawn at
     * its right edge. details and values are not used.
     */
    public final void drawPage(final Graphics graphics, final int x, final int y, final int width, final String[] labels, final String[] details, final int[] values, final int lineHeight, final int selectedRow) {
        int fillColor = 0;
        for (int i = 0; i < labels.length; i++) {
            int offset = 0;
            int textColor;
            if (selectedRow == i && this.state != 0) {
                offset = 2;
                textColor = 16772040;
                fillColor = 15887215;
            }
            else {
                textColor = 2899582;
                fillColor = 11050133;
            }
            graphics.setColor(fillColor);
            // Row i starts lineHeight * i below y, and each box is the font height plus 4 pixels
            // tall.
            graphics.fillRoundRect(x + offset, y + lineHeight * i + offset, width, GfxUtil.fontHeight + 4, 12, 12);
            graphics.setColor(textColor);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the text is centred on the middle
            // of the box.
            graphics.drawString(labels[i], x + width / 2 + offset, y + lineHeight * i + offset, 17);
            if (selectedRow == i && this.state != 0) {
                UiDraw.drawTitle(graphics, x + offset + width, y + lineHeight * i + offset + GfxUtil.fontHeight + 4, 40);
            }
        }
    }

    public final void onFinish() {
        // Clearing the dialog stops paint from drawing it.
        this.dialog = null;
    }

    /**
     * The dialog is cleared first, and the selected menu item tells which question was answered.
     * Item 4 returns to the main menu and item 1 overwrites the slot, both only on choice 0, the
     * first of GameData.answers. The volume dialog needs nothing here.
     */
    public final void onEvent(final int choice) {
        this.dialog = null;
        final int selected = this.pageBrowser.getSelectedIndex();
        if (selected == 4) {
            if (choice == 0) {
            	GameManager.getInstance().handleCommand(2);
            }
        }
        else if (selected == 1) {
            if (choice == 0) {
                UiHelper.saveSlot(this.gameScreen.getSelection());
            }
        }
    }
}
