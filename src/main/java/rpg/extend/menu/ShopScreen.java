/*
 * Shared key handling for shop screens that hold two lists, chosen by tabIndex 0 or 1. Subclasses
 * supply the confirm, cancel and refresh checks, and call setup, which stores both lists and runs
 * initItems. handleInput runs while a tab is being chosen: confirm fixes activeList and moves to
 * state 1. handleQuantityInput then drives the PageBrowser and the quantity chooser, trades on
 * confirm and shows a MessageWindow countdown. run drops that window reference.
 */
package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

import app.input.KeyQueue;
import rpg.extend.game.GameManager;
import rpg.extend.ui.MessageWindow;
import rpg.menu.model.ListModel;
import rpg.pathfinding.Callback;

public abstract class ShopScreen implements Callback, MenuScreen {
    protected int shopType;
    private ListModel primaryList;
    private ListModel secondaryList;
    protected ListModel activeList;
    protected int state;
    protected int panelX;
    protected int panelY;
    protected PageBrowser pageBrowser;

    /**
     * Index 0 is shown when the quantity hits its cap on a ShopItemList, and index 1 after a
     * trade.
     */
    private static String[] messages;
    
    static {
        messages = new String[]{ "钱不够了!", "交易成功!" };
    }
    
    protected String[][] nameTabs;
    protected String[][] infoTabs;
    protected String[][] textTabs;
    protected int[][] valueTabs;
    protected int tabIndex;
    protected int selectedIndex;
    /**
     * Splits handleQuantityInput into two modes: choosing an item and choosing how many.
     */
    protected boolean choosingQuantity;
    protected int quantity;
    private KeyQueue keyQueue;
    private boolean warned;
    protected MessageWindow messageWindow;
    
    public ShopScreen() {
    	// One-tab arrays. hasItems reads infoTabs[0], so a subclass must fill it before quantity
    	// input runs.
    	this.nameTabs = new String[1][];
    	this.infoTabs = new String[1][];
    	this.textTabs = new String[1][];
    	this.valueTabs = new int[1][];
    	this.keyQueue = KeyQueue.getInstance();
    }
    
    private void showMessage(final String text) {
    	this.messageWindow = MessageWindow.getInstance(this);
    	this.messageWindow.showCountdown(text, 18);
    }

    protected final void setup(final ListModel listModel, final ListModel listModel2, final int shopType) {
        this.primaryList = listModel;
        this.secondaryList = listModel2;
        this.shopType = shopType;
        this.initItems();
    }

    protected abstract void initItems();

    public void paint(final Graphics graphics) {
    }

    public void init() {
    }

    public void update() {
    }

    protected final void handleInput() {
        // Confirm picks the list for the current tab, lets the subclass react in onConfirm, and
        // then enters state 1.
        if (this.isSelectionValid()) {
            if (this.tabIndex == 0) {
                this.activeList = this.primaryList;
            }
            else {
                this.activeList = this.secondaryList;
            }
            this.onConfirm();
            this.state = 1;
        }
        // Cancel is ignored while a battle is up.
        if (this.isCancelled() && !GameManager.getInstance().isInBattle()) {
            this.refreshItems();
        }
        // Keys 4 and 8 toggle tabIndex between 0 and 1, wrapping in either direction.
        switch (this.keyQueue.getCurrentKey()) {
            case 4: {
                --this.tabIndex;
                if (this.tabIndex < 0) {
                    this.tabIndex = 1;
                }
                break;
            }
            case 8: {
                ++this.tabIndex;
                if (this.tabIndex > 1) {
                    this.tabIndex = 0;
                    return;
                }
                break;
            }
        }
    }

    protected void onConfirm() {
    }

    protected final void handleQuantityInput() {
        if (this.choosingQuantity) {
            // A trade needs confirm, a non-empty list and a quantity of at least 1.
            if (this.isSelectionValid() && this.hasItems() && this.quantity > 0) {
            	this.activeList.trade(this.shopType, this.pageBrowser.getSelectedIndex(), this.quantity);
                // For an ItemList the subclass reacts through onConfirm and the quantity is kept.
                // For any other list the quantity resets to 0.
                if (this.activeList instanceof ItemList) {
                    this.onConfirm();
                }
                else {
                    this.quantity = 0;
                }
                showMessage(ShopScreen.messages[1]);
                this.choosingQuantity = false;
            }
            if (this.isCancelled()) {
                this.choosingQuantity = false;
                this.quantity = 0;
            }
            switch (this.keyQueue.getCurrentKey()) {
                case 4: {
                    // Key 4 raises the quantity up to getMaxQuantity. For example, with a cap of
                    // 4, a press at 4 gives 5, which is pulled back to 4, and a ShopItemList also
                    // shows message 0.
                    ++this.quantity;
                    if (this.quantity > this.activeList.getMaxQuantity(this.pageBrowser.getSelectedIndex())) {
                        this.quantity = this.activeList.getMaxQuantity(this.pageBrowser.getSelectedIndex());
                        if (this.activeList instanceof ShopItemList) {
                            showMessage(ShopScreen.messages[0]);
                            this.warned = true;
                        }
                    }
                    break;
                }
                case 8: {
                    // Key 8 lowers the quantity, stopping at 0.
                    --this.quantity;
                    if (this.quantity < 0) {
                        this.quantity = 0;
                        break;
                    }
                    break;
                }
            }
        }
        else {
            if (this.isSelectionValid() && this.hasItems()) {
                this.choosingQuantity = true;
            }
            if (this.isCancelled()) {
                this.state = 0;
            }
            // While an item is being chosen, keys 1 and 2 are dropped so the PageBrowser cannot
            // switch tabs. Other keys move the selection.
            if (this.keyQueue.getCurrentKey() == 1 || this.keyQueue.getCurrentKey() == 2) {
                this.keyQueue.reset();
                return;
            }
            this.pageBrowser.handleKey(this.keyQueue.getCurrentKey());
        }
        // The selection is mirrored after each handled frame, and the key is reset so it acts only
        // once.
        this.selectedIndex = this.pageBrowser.getSelectedIndex();
        this.keyQueue.reset();
    }

    protected final boolean hasItems() {
        if (this.infoTabs[0].length > 0) {
            return true;
        }
        return false;
    }

    protected abstract boolean isSelectionValid();

    protected abstract boolean isCancelled();

    protected abstract void refreshItems();

    public final void run() {
        // Clearing warned and the window reference ends the message that showMessage started.
        if (this.warned) {
            this.warned = false;
        }
        this.messageWindow = null;
    }
}
