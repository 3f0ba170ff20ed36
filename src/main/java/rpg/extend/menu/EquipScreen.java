/*
 * Runs the equipment menu in three modes that update switches between on GameManager key flags.
 * Mode 0 hands keys to ScreenManager to change menu screens. Mode 1 picks a hero and a slot. Mode
 * 2 picks a bag item for that slot. Heroes, slots and bag entries come from GameSave, and item
 * records from table 7 of DataTables. loadItemList rebuilds the fitting-item list whenever the
 * hero or slot changes, and updateStats fills statValues with the change the highlighted item
 * would make. A popup opened by showPopup stays up until run, the Callback method, clears it.
 */
package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

import app.animation.Animation;
import rpg.gfx.util.GfxUtil;
import rpg.pathfinding.Callback;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import rpg.extend.game.GameCharacter;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameSave;
import rpg.extend.ui.MessageWindow;
import rpg.extend.ui.UiDraw;

/**
 * 装备界面
 */
public final class EquipScreen implements Callback, PageRenderer, MenuScreen {
    /**
     * 0, 1 or 2 as set by update; paint and updateStats branch on it, and any other value draws no
     * mode-specific part.
     */
    private int mode;
    private MessageWindow popup;
    /**
     * Position in heroes, sprites and heroIndices, kept within 0..heroes.length-1 by the
     * wrap-around in update.
     */
    private int selectedIndex;
    /**
     * Wraps over the five slotNames entries and is also the slot type that isAvailable matches
     * items against.
     */
    private int slotIndex;   // 槽索引

    // 启用的英雄索引
    private int[] heroIndices;
    /**
     * Parallel to heroIndices and sprites, filled in init in save order from the active flags.
     */
    private GameCharacter[] heroes;
    /**
     * Copied from the selected hero by loadStats and passed to the portrait drawing.
     */
    private int level;

    // 存储一栏属性加减
    private int[] statValues = new int[4];

    // 角色精灵列表
    private rpg.game.sprite.Sprite[] sprites;

    // 装备列表
    private int[] equipIds;

    // 目前选中英雄的状态
    private int hpMax;
    private int mpMax;
    private int defense;
    private int speed;
    /**
     * Sprite index of the item in the current slot, or -1 for an empty slot, which paint checks
     * before drawing.
     */
    private int iconIndex;
    private String itemName;
    private String itemDescription;

    // 槽数据
    private static String[] slotNames = {"武器 ：", "衣服 ：", "头盔 ：", "鞋子 ：", "装饰 ："};
    // 装备状态
    private static String[] statusLabels = {"未装备", " 已装备"};
    private static final String[] labels = {"装备"};


    // 屏幕窗口X等
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;

    // 光标菜单
    private PageBrowser cursorMenu;

    // 装备数据
    private String[][] equipNames;
    private String[][] equipCounts;
    private String[][] equipDescs;
    private int[][] equipIcons;

    private static final int[] statMapping = {8, 13, 15, 9, 10};

    /**
     * Layout is for a 208-pixel screen: panelX = (208 - 176) / 2 = 16 and panelY = 0, so the list
     * box sits at (29, 112) and is 134 wide and 57 tall.
     */
    public EquipScreen() {
        equipNames = new String[1][];
        equipCounts = new String[1][];
        equipDescs = new String[1][];
        equipIcons = new int[1][];
        panelWidth = 176;
        panelHeight = 208;
        panelX = (208 - panelWidth) / 2;
        panelY = (208 - panelHeight) / 2;
        listX = panelX + 13;
        listY = panelY + 112;
        listWidth = panelWidth - 42;
        listHeight = 57;
        cursorMenu = new PageBrowser(this);
    }

    /**
     * Draws the shared frame, portrait and stat bars, then the part for the current mode and the
     * description line, with any popup drawn last so it sits on top.
     */
    public final void paint(Graphics g) {
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        // The last argument lights the tab selector only in mode 0, where left and right move
        // between menu screens.
        UiDraw.drawTabSelector(g, panelX, panelY, ScreenManager.currentIndex, mode == 0);
        UiDraw.drawNamedTitle(g, panelX + 4, panelY + 32, panelWidth - 8, panelHeight - 56, true);
        UiDraw.drawCharacterPortrait(g, panelX + 8, panelY + 36, mode == 1, heroes[selectedIndex].getTypeId(), level, sprites[selectedIndex]);
        UiDraw.drawFrame(g, panelX + 8, panelY + 112, panelWidth - 17, 58);
        // Bars are 19 pixels apart, starting 38 below the panel top; each gets the base stat and
        // its pending change from statValues.
        int barY = panelY + 38;

        // 绘制四项属性条
        UiDraw.drawSignedBar(g, panelX + 84, barY, 84, 15, hpMax, statValues[0], 22);
        barY += 19;
        UiDraw.drawSignedBar(g, panelX + 84, barY, 84, 15, mpMax, statValues[1], 23);
        barY += 19;
        UiDraw.drawSignedBar(g, panelX + 84, barY, 84, 15, defense, statValues[2], 21);
        barY += 19;
        UiDraw.drawSignedBar(g, panelX + 84, barY, 84, 15, speed, statValues[3], 17);

        switch (mode) {
            case 0:
                // Slot index -1 draws the slot bars with no slot highlighted.
                UiDraw.drawSlotBars(g, panelX + 12, panelY + 53, 66, 50, -1, heroes[selectedIndex].getTypeId());
                break;

            case 1:
                drawStats(g);

                int itemIconX = panelX + 10;
                int itemIconY = panelY + 115;

                // 绘制物品名称
                g.drawString(itemName, itemIconX + 18, itemIconY, 0);

                // 绘制物品图标
                if (iconIndex >= 0) UiDraw.sprites.draw(g, itemIconX, itemIconY, iconIndex, 0);

                // 绘制指示箭头
                if (heroes.length > 1) {
                    // The arrow appears only when there is more than one hero to switch between
                    // with left and right.
                    UiDraw.sprites.drawAt(g, panelX + 16, panelY + 103, 9, 40);
                }
                // 绘制分页组件
                UiDraw.drawScrollBar(g, panelX + panelWidth - 20, panelY + 112, 58, cursorMenu.getCurrentPage(), cursorMenu.getPageCount());
                break;

            case 2:
                // The highlight row sits at listY plus one font height for each row above the
                // selection in the current page.
                if (!cursorMenu.isEmpty()) {
                    g.setColor(6673085);
                    g.fillRect(panelX + 10, panelY + 112 + GfxUtil.fontHeight * cursorMenu.getSelectedInPage(), 156, GfxUtil.fontHeight);
                }

                cursorMenu.draw(g);
                drawStats(g);
                // 绘制分页组件
                UiDraw.drawScrollBar(g, panelX + panelWidth - 20, panelY + 112, 58, cursorMenu.getCurrentPage(), cursorMenu.getPageCount());
                break;

            default:
                break;
        }

        UiDraw.drawScrollingText(g, itemDescription, panelX + 8, panelY + panelHeight - 2, 160);

        if (popup != null) popup.render(g);
    }

    /**
     * The window gets this screen as its callback, so run is what removes the popup again.
     */
    private void showPopup(String message) {
        popup = MessageWindow.getInstance(this);
        popup.showCountdown(message, 15);
    }

    /**
     * Highlights slotIndex in the slot bars for the selected hero's type.
     */
    private void drawStats(Graphics g) {
        int typeId = heroes[selectedIndex].getTypeId();
        UiDraw.drawSlotBars(g, panelX + 12, panelY + 53, 66, 50, slotIndex, typeId);
    }

    /**
     * Takes the first four entries of the hero's getStats as the base values for the bars, so
     * getStats must return at least four values.
     */
    private void loadStats() {
        int[] stats = heroes[selectedIndex].getStats();
        hpMax = stats[0];
        mpMax = stats[1];
        defense = stats[2];
        speed = stats[3];
        level = heroes[selectedIndex].level;
    }

    /**
     * ScreenManager.showScreen calls this each time the screen opens, so the hero list is rebuilt
     * from the save on every visit; mode and hero return to 0, while slotIndex keeps its previous
     * value.
     */
    public final void init() {
        mode = 0;
        GameSave.getInstance();
        selectedIndex = 0;
        int enabledCount = 0;
        boolean[] activeFlags = GameSave.getInstance().getActiveFlags();

        int i;
        for (i = 0; i < activeFlags.length; ++i)
            if (activeFlags[i]) ++enabledCount;

        // At least one entry is allocated, so heroes[0] exists even when no hero is active.
        if (enabledCount == 0) enabledCount = 1;

        sprites = new rpg.game.sprite.Sprite[enabledCount];
        heroes = new GameCharacter[enabledCount];
        heroIndices = new int[enabledCount];

        int idx = 0;

        for (i = 0; i < activeFlags.length; ++i) {
            if (activeFlags[i]) {
                // idx counts filled entries while i walks the save, so heroIndices maps list
                // position to save index; flags {false, true, true} give heroIndices {1, 2}.
                heroes[idx] = GameSave.getInstance().getHero(i);
                heroIndices[idx] = i;

                sprites[idx] = new rpg.game.sprite.Sprite(heroes[idx].getTypeId(), Animation.getAnimation(heroes[idx].getTypeId()));
                sprites[idx].reset();
                // Addition binds tighter than the shift, so the position is scaled by 1024; with
                // panelX 16 the x passed is (16 + 44) << 10 = 61440.
                sprites[idx++].placeAt(panelX + 44 << 10, panelY + 100 << 10, 0);
            }
        }

        // With no active flag, hero 0 is shown. heroIndices[0] keeps its default 0, which still
        // matches hero 0 for isAvailable.
        if (idx == 0) {
            heroes[0] = GameSave.getInstance().getHero(0);
            sprites[0] = new rpg.game.sprite.Sprite(heroes[0].getTypeId(), Animation.getAnimation(heroes[0].getTypeId()));
            sprites[0].reset();
            sprites[idx].placeAt(panelX + 44 << 10, panelY + 100 << 10, 0);
        }

        loadStats();

        // Clears any pending change, so the bars show no delta until an item is highlighted in
        // mode 2.
        for (i = 0; i < statValues.length; ++i) {
            this.statValues[i] = 0;
        }

        itemDescription = "";
        itemName = "";
        iconIndex = -1;
        UiDraw.resetScroll();
    }

    /**
     * Mode 1 clears the flags in each of its branches and returns. In mode 0, the early return
     * leaves clearing to ScreenManager.handleKey. The other paths reach the clearFlags at the end.
     */
    public final void update() {
        int flags = GameManager.getFlags();

        switch (mode) {
            case 0:
                // Confirm or flag 8, which mode 1 treats as down, both enter mode 1; any other key
                // goes to ScreenManager to change screens or close the menu.
                if (!GameManager.isConfirmKey() && flags != 8) {
                    ScreenManager.handleKey(flags);
                    return;
                } else {
                    // 切换到模式1
                    mode = 1;
                    // Builds the item list and the equipped-item text for the current hero and
                    // slot before mode 1 is first drawn.
                    refreshEquip();
                }
                break;

            case 1:
                if (GameManager.isConfirmKey()) {
                    // Mode 2 needs at least one fitting item; otherwise a popup says so and mode
                    // stays 1.
                    if (!cursorMenu.isEmpty()) {
                        mode = 2;
                        showSelected();
                    } else {
                        showPopup("背包中无适合的装备");
                    }

                    GameManager.clearFlags();
                } else if (GameManager.isBackKey()) {
                    mode = 0;
                    // Going back resets the slot cursor, so the next entry into mode 1 starts on
                    // slot 0.
                    slotIndex = 0;
                    GameManager.clearFlags();
                } else {
                    // The key is read before clearFlags, since clearing first would lose it.
                    int key = GameManager.getFlags();
                    GameManager.clearFlags();

                    switch (key) {
                        case 1: // LEFT
                            --selectedIndex;
                            if (selectedIndex < 0) {
                                // Wraps to the last hero; with three heroes, left from 0 gives 2.
                                selectedIndex = heroIndices.length - 1;
                            }

                            // loadStats reads the new hero first; the list and equipped text then
                            // depend on selectedIndex through isAvailable and getEquipment.
                            loadStats();
                            loadItemList();
                            refreshEquip();
                            break;
                        case 2: // RIGHT
                            ++selectedIndex;
                            if (selectedIndex > heroIndices.length - 1) {
                                selectedIndex = 0;
                            }

                            loadStats();
                            loadItemList();
                            refreshEquip();
                            break;
                        case 4: // UP
                            --slotIndex;
                            if (slotIndex < 0) {
                                // Wraps over the five slots, so up from 0 gives 4.
                                slotIndex = slotNames.length - 1;
                            }

                            loadItemList();
                            refreshEquip();
                            break;
                        case 8: // DOWN
                            ++slotIndex;
                            if (slotIndex > slotNames.length - 1) {
                                slotIndex = 0;
                            }

                            loadItemList();
                            refreshEquip();
                            break;
                        }
                }
                return;

            case 2:
                int inputFlag = GameManager.getFlags();
                // The browser moves its own cursor; on flag 4 or 8 the stat deltas and description
                // follow the newly highlighted item.
                cursorMenu.handleKey(inputFlag);
                if (inputFlag == 4 || inputFlag == 8) {
                    updateStats();
                    showSelected();
                }

                if (GameManager.isBackKey()) {
                    switchToEquip();
                } else if (GameManager.isConfirmKey()) {
                    // equip is called on the save's hero at the mapped save index, and column 5 of
                    // the item's table-7 record gives the level it needs.
                    GameCharacter hero = GameSave.getInstance().getHero(heroIndices[selectedIndex]);
                    int selectedItemId = equipIds[cursorMenu.getSelectedIndex()];
                    DataRecord itemData = DataTables.getInstance().getRecord(7, selectedItemId);

                    if (equipIds != null && equipIds.length > 0) {
                        int levelRequired = itemData.getInt(5);
                        // An item needing level 10 is equipped for a level-10 hero but refused
                        // with a level popup for level 9; the refusal breaks out of the mode
                        // switch and leaves mode 2 open.
                        if (levelRequired <= hero.level) {
                            hero.equip(slotIndex, selectedItemId);
                        } else {
                            showPopup(itemData.getInt(5) + "级可用");
                            break;
                        }
                    }

                    // After equipping, stats, list and equipped text are reloaded so counts and
                    // bars show the change, then mode returns to 1.
                    loadStats();
                    loadItemList();
                    refreshEquip();
                    switchToEquip();
                }
                break;

            default:
                return;
                            }
                            GameManager.clearFlags();
    }

    /**
     * Reloads the list, then shows the item in the hero's current slot: description from column 1,
     * name from column 0 prefixed by the slot label, and icon from column 8. An id of -1 marks an
     * empty slot.
     */
    private void refreshEquip() {
        loadItemList();
        DataTables dataTables = DataTables.getInstance();
        int equippedItemId = heroes[selectedIndex].getEquipment()[slotIndex];
        DataRecord itemData = dataTables.getRecord(7, equippedItemId);

        if (equippedItemId != -1) {
            setDescription(itemData.getString(1));
            itemName = slotNames[slotIndex] + itemData.getString(0);
            iconIndex = itemData.getInt(8);
        } else {
            setDescription("");
            itemName = statusLabels[0];
            iconIndex = -1;
        }
    }

    /**
     * Null becomes an empty string before it is stored, and the scroll reset makes each new text
     * start from its beginning.
     */
    private void setDescription(String description) {
        if (description == null) description = "";
        this.itemDescription = description;
        UiDraw.resetScroll();
    }

    /**
     * Shows the highlighted item's description and its stat delta; equipIds must hold at least one
     * entry, which update checks before entering mode 2.
     */
    private void showSelected() {
        DataRecord itemData = DataTables.getInstance().getRecord(7, this.equipIds[cursorMenu.getSelectedIndex()]);
        setDescription(itemData.getString(1));
        updateStats();
    }

    /**
     * Keeps the save's item entries that isAvailable accepts for the current hero and slot,
     * counting in one pass and filling the arrays in a second. Each entry holds the item id at [0]
     * and the held count at [1], which is shown as, for example, x3.
     */
    private void loadItemList() {
        try {
            byte[][] heroItems = GameSave.getInstance().getItemEntries();
            int count = 0;
            DataTables dataTables = DataTables.getInstance();

            byte[][] savedItems = GameSave.getInstance().getItemEntries();
            for (int i = 0; i < savedItems.length; ++i) {
                DataRecord itemData = dataTables.getRecord(7, savedItems[i][0]);
                if (isAvailable(itemData.getInt(4), itemData.getInt(9)))
                    ++count;
            }

            equipNames[0] = new String[count];
            equipCounts[0] = new String[count];
            equipDescs[0] = new String[count];
            equipIds = new int[count];
            equipIcons[0] = new int[count];
            int idx = 0;
            // idx advances only on a match, so the arrays fill without gaps when both passes
            // accept the same entries.
            for (int i = 0; i < heroItems.length; ++i) {
                DataRecord itemData = dataTables.getRecord(7, heroItems[i][0]);
                if (isAvailable(itemData.getInt(4), itemData.getInt(9))) {
                    equipIds[idx] = heroItems[i][0];
                    equipNames[0][idx] = itemData.getString(0);
                    equipCounts[0][idx] = "x" + heroItems[i][1];
                    equipIcons[0][idx] = itemData.getInt(8);
                    equipDescs[0][idx++] = itemData.getString(1);
                }
            }
        } catch (Exception e) {
            // On an exception the trace is printed, and the browser is still loaded with whatever
            // the arrays hold.
            e.printStackTrace();
        }

        cursorMenu.loadAll(equipNames, equipCounts, equipIcons, listX, listY, listWidth, listHeight);
        UiDraw.resetScroll();
    }

    /**
     * slotType is column 4 and equipTypeId column 9 of the item record. Beyond matching the slot,
     * type 6 suits any hero and types 0..3 only the hero whose save index equals the type. Type 4
     * suits only save index 0, and type 5 any save index but 0; so type 2 fits only the hero at
     * save index 2.
     */
    private boolean isAvailable(int slotType, int equipTypeId) {
        if (slotType != this.slotIndex) return false;
        else if (equipTypeId == 6) return true;
        else if (equipTypeId < 4 && equipTypeId == this.heroIndices[this.selectedIndex]) return true;
        else if (equipTypeId == 4 && this.heroIndices[this.selectedIndex] == 0) return true;
        else return equipTypeId == 5 && this.heroIndices[this.selectedIndex] != 0;
    }

    /**
     * In mode 2, sums the highlighted item's modifiers per stat and subtracts the equipped item's;
     * column 2 lists stat ids and column 3 the matching amounts. Hover ids {0, 2} with {10, 5}
     * against equipped {0} with {4} give {6, 0, 5, 0}. Any other mode zeroes the deltas.
     */
    private void updateStats() {
        switch (mode) {
            case 2:
                DataTables dataTables = DataTables.getInstance();
                int currentEquippedId = heroes[selectedIndex].getEquipment()[slotIndex];
                int hoverItemId = equipIds[cursorMenu.getSelectedIndex()];

                int[] currentModList = null;
                int[] currentValList = null;
                // An empty slot (-1) has no modifiers to subtract.
                if (currentEquippedId >= 0) {
                    currentModList = dataTables.getRecord(7, currentEquippedId).getIntArray(2);
                    currentValList = dataTables.getRecord(7, currentEquippedId).getIntArray(3);
                }

                int[] hoverModList = dataTables.getRecord(7, hoverItemId).getIntArray(2);
                int[] hoverValList = dataTables.getRecord(7, hoverItemId).getIntArray(3);

                int[] diffStats = new int[4];
                for (int s = 0; s < 4; ++s) {
                    for (int i = 0; i < hoverModList.length; ++i) {
                        if (hoverModList[i] == s) {
                            diffStats[s] += hoverValList[i];
                        }
                    }

                    if (currentModList != null) {
                        for (int i = 0; i < currentModList.length; ++i) {
                            if (currentModList[i] == s) {
                                diffStats[s] -= currentValList[i];
                            }
                        }
                    }
                }

                // Each delta is stored as it is, whether positive, negative or zero.
                for (int i = 0; i < statValues.length; ++i) {
                    if (diffStats[i] > 0) {
                        statValues[i] = diffStats[i];
                    } else if (diffStats[i] < 0) {
                        statValues[i] = diffStats[i];
                    } else {
                        statValues[i] = 0;
                    }
                }
                break;
            default:
                for (int i = 0; i < statValues.length; ++i) {
                    statValues[i] = 0;
                }
                break;
        }
    }

    /**
     * Mode is set before updateStats so that call takes its zeroing branch and the bars drop the
     * preview.
     */
    private void switchToEquip() {
        mode = 1;
        updateStats();
    }

    /**
     * cursorMenu calls this for each page: names start 19 pixels right of x to leave room for the
     * icons drawn at x, and counts end at x + width.
     */
    public final void drawPage(Graphics g, int x, int y, int width, String[] names, String[] counts, int[] icons, int lineHeight, int selectedRow) {
        UiDraw.drawMenuItems(g, x + 19, y, names, lineHeight, selectedRow, 20);
        UiDraw.drawMenuItems(g, x + width, y, counts, lineHeight, selectedRow, 24);
        UiDraw.drawIconList(g, x, y + 1, lineHeight, icons);
    }

    /**
     * Callback from the popup window; dropping the reference stops paint from drawing it.
     */
    public final void run() { popup = null; }
}
