/*
 * Runs the inventory tab, whose three lists are paged by a PageBrowser that draws rows through
 * drawPage: set 0 holds owned key items, set 1 unlocked skill books and set 2 table 9 entries.
 * init rebuilds the party, the sprites and all three sets, then hands them to the cursor. update
 * moves between state 0 on the tab bar, state 1 in the list and state 2 in the hero picker, and
 * paint draws the current state. Using an entry changes the save, then rebuilds the affected set
 * and restores the cursor position. While a message window is open, update ignores input until run
 * clears it.
 */
package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

import app.animation.Animation;
import rpg.game.sprite.Sprite;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import rpg.extend.game.GameCharacter;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameSave;
import rpg.extend.ui.MessageWindow;
import rpg.extend.ui.UiDraw;
import rpg.gfx.util.GfxUtil;
import rpg.pathfinding.Callback;

public final class ItemMenu implements Callback, PageRenderer, MenuScreen {
    /**
     * 0 is tab-bar focus, 1 list focus, 2 hero picker; paint, update and drawPage each branch on
     * it.
     */
    private int state;
    private int left;
    private int top;
    private int width;
    private int height;
    private int contentX;
    private int contentY;
    /**
     * Built with this menu as its PageRenderer; holds the current set, page and selected row used
     * by paint, update and useSelected.
     */
    public PageBrowser cursor;
    /**
     * Non-null while a message shows; update then returns at once, and run resets it to null.
     */
    private MessageWindow dialog;
    private GameCharacter[] heroes;
    private Sprite[] sprites;
    /**
     * Hero index for state 2; it wraps at both ends of heroes.
     */
    private int selected;
    /**
     * Each of these four arrays is indexed by set (0, 1, 2), then by row in that set's order.
     */
    private String[][] descriptions;
    private String[][] titles;
    private String[][] subtitles;
    private int[][] values;
    /**
     * Set when a key item's table 6 column 2 equals 2; useSelected then tries the item on each
     * hero, and paint highlights every stats panel.
     */
    private boolean toAllHeroes;
    
    /**
     * Centred in 208 by 208, a 176 by 208 panel gets left (208 - 176) / 2 = 16 and top 0, so list
     * content starts at contentX 31, contentY 56.
     */
    public ItemMenu(){
        this.descriptions = new String[3][];
        this.titles = new String[3][];
        this.subtitles = new String[3][];
        this.values = new int[3][];
        this.cursor = new PageBrowser(this);
        this.width = 176;
        this.height = 208;
        this.left = (208 - this.width) / 2;
        this.top = (208 - this.height) / 2;
        this.contentX = this.left + 15;
        this.contentY = this.top + 56;
    }
    
    public final void paint(final Graphics graphics) {
    	UiDraw.drawPanel(graphics, this.left, this.top, this.width, this.height);
        UiDraw.drawTabSelector(graphics, this.left, this.top, ScreenManager.currentIndex, this.state == 0);
        UiDraw.drawNamedTitle(graphics, this.left + 4, this.top + 32, this.width - 8, this.height - 56, true);
        switch (this.state) {
            case 0: 
            case 1: {
                UiDraw.drawPageTabs(graphics, this.left + 18, this.top + 28, this.cursor.getSetIndex(), this.state != 0, this.cursor.isEmpty());
                UiDraw.drawFrame(graphics, this.left + 10, this.top + 53, 156, 115);
                // The highlight bar appears only with list focus and at least one row; its y is
                // top + 56 plus one fontHeight per row, so with fontHeight 12 the third row starts
                // at y 80.
                if (this.state != 0 && !this.cursor.isEmpty()) {
                    graphics.setColor(6673085);
                    graphics.fillRect(this.left + 11, this.top + 56 + GfxUtil.fontHeight * this.cursor.getSelectedInPage(), 154, GfxUtil.fontHeight);
                }
                graphics.setColor(11050133);
                if (this.cursor.getPageLabel() != null) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    graphics.drawString(this.cursor.getPageLabel(), this.left + 140, this.top + 38, 20);
                }
                this.cursor.draw(graphics);
                UiDraw.drawScrollBar(graphics, this.left + this.width - 20, this.top + 53, 115, this.cursor.getCurrentPage(), this.cursor.getPageCount());
                break;
            }
            case 2: {
                // Each stats panel is height / 5 = 41 pixels tall and panels sit 44 apart, so hero
                // 1 starts at y 37 + 41 + 3 = 81.
                for (int i = 0; i < this.heroes.length; ++i) {
                    UiDraw.drawStatsPanel(graphics, this.left + 28, this.top + 37 + this.height / 5 * i + i * 3, this.width - 63, this.height / 5, this.sprites[i], this.heroes[i], i == this.selected || this.toAllHeroes);
                }
                break;
            }
        }
        // The bound check skips the description when the selected index is past the end of the
        // current set, as with an empty set.
        if (this.cursor.getSelectedIndex() < this.descriptions[this.cursor.getSetIndex()].length) {
            UiDraw.drawScrollingText(graphics, this.descriptions[this.cursor.getSetIndex()][this.cursor.getSelectedIndex()], this.left + 8, this.top + this.height - 2, 160);
        }
        // Drawn last so the message covers the menu.
        if (this.dialog != null) {
            this.dialog.render(graphics);
        }
    }
    
    public final void init() {
        this.state = 0;
        int count = 0;
        final boolean[] partyFlags = GameSave.getInstance().getPartyFlags();
        for (int i = 0; i < partyFlags.length; ++i) {
            if (partyFlags[i]) {
                ++count;
            }
        }
        // At least one slot is kept so paint and the picker always have a hero; with no flags set,
        // hero 0 fills it below.
        if (count == 0) {
            count = 1;
        }
        this.sprites = new Sprite[count];
        this.heroes = new GameCharacter[count];
        int idx = 0;
        for (int j = 0; j < partyFlags.length; ++j) {
            if (partyFlags[j]) {
                this.heroes[idx] = GameSave.getInstance().getHero(j);
                this.sprites[idx] = new Sprite(this.heroes[idx].getTypeId(), Animation.getAnimation(this.heroes[idx].getTypeId()));
                this.sprites[idx].reset();
                // positions are 10-bit fixed point
                this.sprites[idx++].placeAt(this.left + 44 << 10, this.top + 100 << 10, 0);
            }
        }
        // Fallback for an empty party: hero 0 is placed at 46080 >> 10 = 45 and 102400 >> 10 = 100
        // pixels.
        if (idx == 0) {
            this.heroes[0] = GameSave.getInstance().getHero(0);
            this.sprites[0] = new Sprite(this.heroes[0].getTypeId(), Animation.getAnimation(this.heroes[0].getTypeId()));
            this.sprites[0].reset();
            this.sprites[0].placeAt(46080, 102400, 3);
        }
        // All three sets must be filled before loadAll below, which takes them together.
        this.loadItems();
        this.loadSkills();
        final byte[] unlockedItemIds = GameSave.getInstance().getUnlockedItemIds();
        final DataTables instance = DataTables.getInstance();
        final int n3 = unlockedItemIds.length;
        this.titles[2] = new String[n3];
        this.subtitles[2] = new String[n3];
        this.descriptions[2] = new String[n3];
        this.values[2] = new int[n3];
        for (int k = 0; k < unlockedItemIds.length; ++k) {
            this.titles[2][k] = instance.getRecord(9, unlockedItemIds[k]).getString(0);
            this.subtitles[2][k] = "";
            this.descriptions[2][k] = instance.getRecord(9, unlockedItemIds[k]).getString(1);
            this.values[2][k] = instance.getRecord(9, unlockedItemIds[k]).getInt(2);
        }
        this.cursor.loadAll(this.titles, this.subtitles, this.values, this.contentX, this.contentY, 135, 110);
    }
    
    public final void update() {
        if (this.dialog != null) {
            return;
        }
        // Flags are read once here, and every path below ends with clearFlags.
        final int flags = GameManager.getFlags();
        switch (this.state) {
            case 0: {
                // Flag 8 or isConfirmKey moves focus into the list. Any other key goes to
                // ScreenManager.
                if (!GameManager.isConfirmKey() && flags != 8) {
                    ScreenManager.handleKey(flags);
                    break;
                }
                this.state = 1;
                break;
            }
            case 1: {
                if (GameManager.isBackKey()) {
                    this.state = 0;
                    GameManager.clearFlags();
                    return;
                }
                if (GameManager.isConfirmKey()) {
                    if (!this.cursor.isEmpty()) {
                        // Key items with ids below 20 open the hero picker; table 6 column 2 equal
                        // to 2 marks an item for the whole party.
                        if (this.cursor.getSetIndex() == 0) {
                            final byte[][] keyItemEntries = GameSave.getInstance().getKeyItemEntries();
                            final int entryIndex = this.cursor.getSelectedIndex();
                            // ids of 20 and above can only be used in battle, as in useSelected
                            if (keyItemEntries[entryIndex][0] >= 20) {
                                this.showMessage("\u6218\u6597\u4e2d\u624d\u53ef\u7528");
                            }
                            else {
                                final DataTables instance = DataTables.getInstance();
                                final DataRecord record = instance.getRecord(6, keyItemEntries[entryIndex][0]);
                                if (record.getInt(2) == 2) {
                                    this.toAllHeroes = true;
                                }
                                else {
                                    this.toAllHeroes = false;
                                }
                                this.selected = 0;
                                this.state = 2;
                            }
                        }
                        else if (this.cursor.getSetIndex() == 1) {
                            this.useSelected();
                        }
                    }
                    GameManager.clearFlags();
                    return;
                }
                // Flags 8, 4, 1 and 2 reset the description scroll before the cursor handles the
                // key.
                if (flags == 8 || flags == 4 || flags == 1 || flags == 2) {
                    UiDraw.resetScroll();
                }
                this.cursor.handleKey(flags);
                break;
            }
            case 2: {
                // isBackKey returns to the list through refresh. The key switch below still runs in
                // the same update.
                if (GameManager.isBackKey()) {
                    this.refresh();
                }
                if (GameManager.isConfirmKey()) {
                    this.useSelected();
                }
                switch (flags) {
                    // Flag 8 steps forward with wrap: with 3 heroes, 2 goes to 0.
                    case 8: {
                        ++this.selected;
                        if (this.selected > this.heroes.length - 1) {
                            this.selected = 0;
                        }
                        GameManager.clearFlags();
                        return;
                    }
                    // Flag 4 steps back with wrap: with 3 heroes, 0 goes to 2.
                    case 4: {
                        --this.selected;
                        if (this.selected < 0) {
                            this.selected = this.heroes.length - 1;
                        }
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
        // Reached after the state 0 and state 1 paths that break out of the switch.
        GameManager.clearFlags();
    }
    
    /**
     * Rebuilds set 0 from the save's key item entries: title from table 6 column 0, description
     * from column 1, value from column 10, and a subtitle of x plus the owned count in byte 1, so
     * 5 owned shows x5. It does not reload the cursor.
     */
    private void loadItems() {
        final byte[][] keyItemEntries = GameSave.getInstance().getKeyItemEntries();
        final DataTables instance = DataTables.getInstance();
        final int n = keyItemEntries.length;
        this.titles[0] = new String[n];
        this.subtitles[0] = new String[n];
        this.values[0] = new int[n];
        this.descriptions[0] = new String[n];
        for (int i = 0; i < keyItemEntries.length; ++i) {
            this.titles[0][i] = instance.getRecord(6, keyItemEntries[i][0]).getString(0);
            this.subtitles[0][i] = new StringBuffer().append("x").append(String.valueOf(keyItemEntries[i][1])).toString();
            this.descriptions[0][i] = instance.getRecord(6, keyItemEntries[i][0]).getString(1);
            this.values[0][i] = instance.getRecord(6, keyItemEntries[i][0]).getInt(10);
        }
    }
    
    /**
     * Rebuilds set 1 from the unlocked skill ids: title from table 8 column 0, description from
     * column 1 and value from column 4, with empty subtitles.
     */
    private void loadSkills() {
        final byte[] unlockedSkillIds = GameSave.getInstance().getUnlockedSkillIds();
        final DataTables instance = DataTables.getInstance();
        final int n = unlockedSkillIds.length;
        this.titles[1] = new String[n];
        this.subtitles[1] = new String[n];
        this.descriptions[1] = new String[n];
        this.values[1] = new int[n];
        for (int i = 0; i < unlockedSkillIds.length; ++i) {
            this.titles[1][i] = instance.getRecord(8, unlockedSkillIds[i]).getString(0);
            this.subtitles[1][i] = "";
            this.descriptions[1][i] = instance.getRecord(8, unlockedSkillIds[i]).getString(1);
            this.values[1][i] = instance.getRecord(8, unlockedSkillIds[i]).getInt(4);
        }
    }
    
    /**
     * Enters list focus after rebuilding the set 0 arrays only; the cursor is not reloaded here.
     */
    public final void switchToItems() {
        this.state = 1;
        this.loadItems();
    }
    
    /**
     * Returns to list focus and rebuilds set 0, then reapplies the set and row read before
     * loadAll, keeping the view in place after a key item runs out or the picker is left.
     */
    private void refresh() {
        this.state = 1;
        final int setIndex = this.cursor.getSetIndex();
        final int selected = this.cursor.getSelectedIndex();
        this.loadItems();
        this.cursor.loadAll(this.titles, this.subtitles, this.values, this.contentX, this.contentY, 135, 110);
        this.cursor.selectSet(setIndex);
        this.cursor.setSelected(selected);
    }
    
    /**
     * Draws one page for the cursor: icons at x, titles at x + 19, and subtitles at x + width. The
     * highlighted selectedRow becomes -1 outside state 1, so no row looks selected on the tab bar or in
     * the hero picker.
     */
    public final void drawPage(final Graphics graphics, final int x, final int y, final int width, final String[] pageTitles, final String[] pageSubtitles, final int[] pageIcons, final int lineHeight, int selectedRow) {
        if (this.state != 1) {
            selectedRow = -1;
        }
        UiDraw.drawMenuItems(graphics, x + 19, y, pageTitles, lineHeight, selectedRow, 20);
        UiDraw.drawMenuItems(graphics, x + width, y, pageSubtitles, lineHeight, selectedRow, 24);
        UiDraw.drawIconList(graphics, x, y + 1, lineHeight, pageIcons);
    }
    
    /**
     * Applies the selected entry: in set 0 a key item goes to one hero or the whole party, and in
     * set 1 a skill book goes to the hero named in its record. Set 2 does nothing.
     */
    private void useSelected() {
        final int setIndex = this.cursor.getSetIndex();
        if (setIndex == 0) {
            if (this.cursor.isEmpty()) {
                return;
            }
            final byte[][] keyItemEntries = GameSave.getInstance().getKeyItemEntries();
            if (keyItemEntries.length == 0) {
                return;
            }
            final int entryIndex = this.cursor.getSelectedIndex();
            if (keyItemEntries[entryIndex][0] >= 20) {
                this.showMessage("\u6218\u6597\u4e2d\u624d\u53ef\u7528");
            }
            else {
                boolean used = false;
                // For the whole party each hero's useItem is tried; if none accepts, the call
                // returns with no message and no refresh.
                if (this.toAllHeroes) {
                    for (int i = 0; i < this.heroes.length; ++i) {
                        if (this.heroes[i].useItem(keyItemEntries[entryIndex][0])) {
                            GameSave.getInstance().addKeyItem(keyItemEntries[entryIndex][0]);
                            used = true;
                        }
                    }
                    if (!used) {
                        return;
                    }
                    GameSave.getInstance().removeKeyItem(keyItemEntries[entryIndex][0]);
                }
                else if (!this.heroes[this.selected].useItem(keyItemEntries[entryIndex][0])) {
                    return;
                }
                // the last one was just used up
                if (keyItemEntries[entryIndex][1] == 1) {
                    // Only this case rebuilds set 0 and leaves the picker; with more left, state 2
                    // stays open for another use.
                    this.showMessage("\u8be5\u836f\u54c1\u5df2\u4f7f\u7528\u5b8c");
                    this.refresh();
                }
            }
        }
        else if (setIndex == 1) {
            final GameSave instance = GameSave.getInstance();
            final byte[] unlockedSkillIds = instance.getUnlockedSkillIds();
            if (unlockedSkillIds.length != 0) {
                // Table 8 column 2 is the party slot of the hero who can learn the book, and
                // column 3 is the skill passed to learnSkill.
                final byte skillBookId = unlockedSkillIds[this.cursor.getSelectedIndex()];
                final DataRecord record = DataTables.getInstance().getRecord(8, skillBookId);
                final int heroIndex = record.getInt(2);
                if (instance.getPartyFlags()[heroIndex]) {
                    instance.getHero(heroIndex).learnSkill(record.getInt(3));
                    // The title is read here, before loadSkills replaces titles[1].
                    this.showMessage(new StringBuffer().append("\u4f7f\u7528\u6280\u80fd\u4e66\u83b7\u5f97\u6280\u80fd\uff1a").append(this.titles[1][this.cursor.getSelectedIndex()]).toString());
                    // lockSkill followed by loadSkills rebuilds set 1 from the save, and the set
                    // and row are restored as refresh does.
                    instance.lockSkill(skillBookId);
                    final int setIndex2 = this.cursor.getSetIndex();
                    final int selected = this.cursor.getSelectedIndex();
                    this.loadSkills();
                    this.cursor.loadAll(this.titles, this.subtitles, this.values, this.contentX, this.contentY, 135, 110);
                    this.cursor.selectSet(setIndex2);
                    this.cursor.setSelected(selected);
                }
                else {
                    // Shown when that hero's party flag is off; nothing is learned.
                    this.showMessage("\u6709\u7f18\u4e4b\u4eba\u8fd8\u672a\u51fa\u73b0\uff01");
                }
            }
        }
    }
    
    /**
     * Setting dialog blocks update until run; MessageWindow receives this menu as its Callback.
     */
    private void showMessage(final String s) {
        this.dialog = MessageWindow.getInstance(this);
        this.dialog.showCountdown(s, 18);
    }
    
    /**
     * Callback entry point: clearing dialog lets update take keys again.
     */
    public final void run() {
        this.dialog = null;
    }
}
