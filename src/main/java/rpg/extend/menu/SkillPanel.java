/*
 * Shows a skill menu with one skill list for each active party member, and lets a skill be cast on
 * one party member or on all of them. init builds the role, sprite and per-role skill arrays from
 * the save's party flags and the skill records, then hands them to the PageBrowser. update and
 * paint both branch on state: 0 passes keys to ScreenManager, 10 moves through the list or
 * switches role, and 2 picks targets. refreshRoleInfo keeps mpText in step with roleIndex, and the
 * cast check in state 10 parses mpText, so each change of roleIndex in update is followed by that
 * call.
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
import rpg.extend.ui.UiDraw;
import rpg.gfx.util.GfxUtil;

public final class SkillPanel implements PageRenderer, MenuScreen {
    /**
     * Screen mode: 0 means the tab bar has focus, 10 means the skill list has focus, and 2 means
     * target selection. Any other value makes update do nothing, and paint then draws only the
     * frame and the description.
     */
    private int state;
    /**
     * Index into roles of the member whose skill list is shown and who pays the MP for a cast.
     */
    private int roleIndex;
    /**
     * Index into roles of the single target in state 2. It wraps at both ends.
     */
    private int targetIndex;

    private PageBrowser cursor;

    private GameCharacter[] roles;
    private Sprite[] roleSprites;
    /**
     * The four skill arrays are indexed [role][row], in the order of that role's getUsableSkills.
     * This lets the browser's selected index map back to a skill id in update.
     */
    private String[][] skillDescs;
    private String[][] skillNames;
    private String[][] skillCosts;
    private int[][] skillIcons;
    /**
     * Resource ids drawn as the role icon tabs, one for each entry of roles.
     */
    private int[] roleFrames;

    private int panelWidth;
    private int panelHeight;
    /**
     * Set when the chosen skill's field 7 equals 2. The cast then applies to every role, and the
     * target keys are ignored.
     */
    private boolean selectAll;

    public SkillPanel() {
// Hands this panel to the browser as its PageRenderer, so drawPage is the row painter for the
// skill list.
this.cursor = new PageBrowser(this);

this.panelWidth = 176;
this.panelHeight = 208;

// The panel is centred on a 208 by 208 area: originX = (208 - 176) / 2 = 16 and originY = (208 -
// 208) / 2 = 0.
this.originX = (208 - panelWidth) / 2;
this.originY = (208 - panelHeight) / 2;

// The labels sit at (29, 56), matching the top of the highlight bar that paint draws at originY +
// 56.
this.labelX = originX + 13;
this.labelY = originY + 56;

this.listWidth = panelWidth - 42;
this.listHeight = 110;
}
    public final void init() {
        this.state = 0;
        this.roleIndex = 0;
        int count = 0;
        // Party flags are indexed by hero id. The number of true entries sizes the role arrays,
        // with a minimum of one so the fallback below has a slot.
        boolean[] flags = GameSave.getInstance().getPartyFlags();
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) count++;
        }
        if (count == 0) count = 1;
        this.roleSprites = new Sprite[count];
        this.roles = new GameCharacter[count];
        this.roleFrames = new int[count];
        int idx = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                GameCharacter role = GameSave.getInstance().getHero(i);
                this.roles[idx] = role;
                this.roleSprites[idx] = new Sprite(role.getTypeId(), Animation.getAnimation(role.getTypeId()));
                this.roleSprites[idx].reset();
                this.roleFrames[idx] = UiDraw.resIds[role.getTypeId()];
                // Sprite coordinates are passed shifted left by 10, that is multiplied by 1024.
                // idx advances here, after the sprite is placed.
                this.roleSprites[idx++].placeAt((originX + 44) << 10, (originY + 100) << 10, 0);
            }
        }
        // No party flag was set, so hero 0 is shown alone in the single slot reserved above.
        if (idx == 0) {
            GameCharacter role = GameSave.getInstance().getHero(0);
            this.roles[0] = role;
            this.roleSprites[0] = new Sprite(role.getTypeId(), Animation.getAnimation(role.getTypeId()));
            this.roleSprites[0].reset();
            this.roleFrames[idx] = UiDraw.resIds[0];
            this.roleSprites[idx++].placeAt((originX + 44) << 10, (originY + 100) << 10, 0);
        }

        // idx now equals roles.length, so each skill array has one row per role.
        this.skillDescs = new String[idx][];
        this.skillNames = new String[idx][];
        this.skillCosts = new String[idx][];
        this.skillIcons = new int[idx][];
        // Sets mpText for roleIndex 0. State 10 parses mpText, so it must run before any input
        // is handled.
        refreshRoleInfo();
        DataTables tables = DataTables.getInstance();
        for (int i = 0; i < this.roles.length; i++) {
            // The row order set here must match later calls to getUsableSkills, because update
            // looks skills up by the browser's selected index.
            int[] skills = this.roles[i].getUsableSkills();
            this.skillNames[i] = new String[skills.length];
            this.skillCosts[i] = new String[skills.length];
            this.skillIcons[i] = new int[skills.length];
            this.skillDescs[i] = new String[skills.length];
            for (int j = 0; j < skills.length; j++) {
                DataRecord skillRec = tables.getRecord(5, skills[j]);
                this.skillNames[i][j] = skillRec.getString(0);
                // The cost column shows field 8. When that is 0, it shows field 9 with a trailing
                // "*" instead.
                this.skillCosts[i][j] = String.valueOf(skillRec.getInt(8));
                if (skillRec.getInt(8) == 0) {
                    // Example: field 8 = 0 and field 9 = 15 gives the cost text "15*".
                    this.skillCosts[i][j] = String.valueOf(skillRec.getInt(9)) + "*";
                }
                this.skillIcons[i][j] = skillRec.getInt(12);
                this.skillDescs[i][j] = skillRec.getString(5);
            }
        }
        // Each role's arrays form one set in the browser. paint reads the current set through
        // getSetIndex.
        this.cursor.loadAll(this.skillNames, this.skillCosts, this.skillIcons,
                this.labelX, this.labelY,
                this.listWidth, this.listHeight);
    }

    public final void update() {
        // Key flags are compared as single values: 1 and 2 switch role, 4 and 8 move the list or
        // the target.
        int key = GameManager.getFlags();
        switch (this.state) {
            case 0:
                // Key 8 also opens the list from the tab bar. The break then reaches clearFlags at
                // the end.
                if (GameManager.isConfirmKey() || key == 8) {
                    this.state = 10;
                    break;
                }
                // Returns before the final clearFlags, so these flags are not cleared here.
                ScreenManager.handleKey(key);
                return;
            case 10:
                if (GameManager.isBackKey()) {
                    this.state = 0;
                    GameManager.clearFlags();
                    return;
                }
                if (GameManager.isConfirmKey() && !this.cursor.isEmpty()) {
                    DataRecord skillRec = DataTables.getInstance().getRecord(5, this.roles[this.roleIndex].getUsableSkills()[this.cursor.getSelectedIndex()]);
                    // mpText holds the current role's MP as decimal text, so field 8 is compared
                    // against MP. Only skills whose field 4 is 10 can open target selection.
                    if (skillRec.getInt(4) == 10 && skillRec.getInt(8) <= Integer.parseInt(this.mpText)) {
                        // targetIndex restarts at 0 on each new cast, so the first role is
                        // preselected.
                        this.selectAll = skillRec.getInt(7) == 2;
                        this.targetIndex = 0;
                        this.state = 2;
                    }
                    // Flags are cleared whether or not target selection opened, so a rejected
                    // skill just uses up the key press.
                    GameManager.clearFlags();
                    return;
                }
                // Keys 4 and 8 move the list selection through cursor.handleKey below. The
                // description scroll restarts so the new text is read from its start.
                if (key == 8 || key == 4) {
                    UiDraw.resetScroll();
                } else if (key == 2) {
                    // Left and right switch roles with wrap-around. refreshRoleInfo must follow so
                    // mpText matches the new role.
                    this.roleIndex++;
                    if (this.roleIndex > this.roles.length - 1) this.roleIndex = 0;
                    refreshRoleInfo();
                    UiDraw.resetScroll();
                } else if (key == 1) {
                    this.roleIndex--;
                    if (this.roleIndex < 0) this.roleIndex = this.roles.length - 1;
                    refreshRoleInfo();
                    UiDraw.resetScroll();
                }
                this.cursor.handleKey(key);
                break;
            case 2:
                // Back puts the sprites at originX + 40. There is no return, so a confirm in the
                // same frame is still handled below.
                if (GameManager.isBackKey()) {
                    this.state = 10;
                    for (int i = 0; i < this.roleSprites.length; i++) {
                        this.roleSprites[i].setPosition((this.originX + 40) << 10, (this.originY + 100) << 10);
                    }
                }
                if (GameManager.isConfirmKey()) {
                    DataRecord skillRec = DataTables.getInstance().getRecord(5, this.roles[this.roleIndex].getUsableSkills()[this.cursor.getSelectedIndex()]);
                    // MP is captured before consumeMp so a refund restores the exact prior value.
                    int originalMp = this.roles[this.roleIndex].getMp();
                    int cost = skillRec.getInt(8);
                    boolean success = false;
                    // When consumeMp returns false, nothing is healed and the state stays 2.
                    if (this.roles[this.roleIndex].consumeMp(skillRec)) {
                        // For an all-target skill the cast counts as a success if at least one
                        // role was healed.
                        if (this.selectAll) {
                            for (int i = 0; i < this.roles.length; i++) {
                                if (this.roles[i].healHp(skillRec)) {
                                    success = true;
                                }
                            }
                        } else if (this.roles[this.targetIndex].healHp(skillRec)) {
                            success = true;
                        }
                        // Refund the MP when the skill had no effect on any target
                        if (!success) {
                            this.roles[this.roleIndex].setMp(originalMp);
                        }
                        // mpText must reflect the spent or refunded MP before the next
                        // affordability check in state 10.
                        refreshRoleInfo();
                    }
                }
                // All-target skills have no single target to move, so the keys are discarded.
                if (this.selectAll) {
                    GameManager.clearFlags();
                    return;
                }
                switch (key) {
                    // Example with three roles: targetIndex 0 plus key 4 wraps to 2, and 2 plus
                    // key 8 wraps to 0.
                    case 4:
                        this.targetIndex--;
                        if (this.targetIndex < 0) {
                            this.targetIndex = this.roles.length - 1;
                        }
                        GameManager.clearFlags();
                        return;
                    case 8:
                        this.targetIndex++;
                        if (this.targetIndex > this.roles.length - 1) {
                            this.targetIndex = 0;
                        }
                        GameManager.clearFlags();
                        return;
                }
                GameManager.clearFlags();
                return;
            default:
                return;
        }
        GameManager.clearFlags();
    }


    public final void paint(Graphics g) {
        UiDraw.drawPanel(g, this.originX, this.originY, this.panelWidth, this.panelHeight);
        // The tab selector is shown as focused only while state is 0.
        UiDraw.drawTabSelector(g, this.originX, this.originY, ScreenManager.currentIndex, this.state == 0);
        UiDraw.drawNamedTitle(g, this.originX + 4, this.originY + 32, this.panelWidth - 8, this.panelHeight - 56, true);
        switch (this.state) {
            case 0:
            case 10:
                UiDraw.drawIconTabs(g, this.roleFrames, this.originX + 1, this.originY + 28, this.roleIndex, this.state != 0, this.cursor.isEmpty());
                UiDraw.drawFrame(g, this.originX + 10, this.originY + 53, 156, 115);
                if (this.state != 0 && !this.cursor.isEmpty()) {
                    g.setColor(6673085);
                    // The bar sits on the selected row of the current page. For example, row 2 is
                    // drawn at originY + 56 + 2 * fontHeight.
                    g.fillRect(this.originX + 11, this.originY + 56 + (GfxUtil.fontHeight * this.cursor.getSelectedInPage()), 154, GfxUtil.fontHeight);
                }
                g.setColor(11050133);
                if (this.cursor.getPageLabel() != null) {
                    g.drawString(this.cursor.getPageLabel(), this.originX + 142, this.originY + 38, 20);
                }
                this.cursor.draw(g);
                UiDraw.drawScrollBar(g, this.originX + this.panelWidth - 20, this.originY + 53, 115, this.cursor.getCurrentPage(), this.cursor.getPageCount());
                break;
            case 2:
                for (int i = 0; i < this.roles.length; i++) {
                    // Each stats box is 208 / 5 = 41 high with a 3-pixel gap, so role i starts at
                    // originY + 37 + 44i: 37, 81, 125 and so on. All boxes are highlighted when
                    // selectAll is set.
                    UiDraw.drawStatsPanel(g, this.originX + 28, this.originY + 37 + (i * (this.panelHeight / 5)) + i * 3, this.panelWidth - 63, this.panelHeight / 5, this.roleSprites[i], this.roles[i], this.selectAll || i == this.targetIndex);
                }
                break;
        }
        // This guard skips the description when the selected index is past the current set's rows,
        // for example when that role has no usable skills.
        if (this.cursor.getSelectedIndex() < this.skillDescs[this.cursor.getSetIndex()].length) {
            UiDraw.drawScrollingText(g, this.skillDescs[this.cursor.getSetIndex()][this.cursor.getSelectedIndex()], this.originX + 8, (this.originY + this.panelHeight) - 2, 160);
        }
    }


    private int originX;


    private int originY;

    private int labelX;


    private int labelY;


    private int listWidth;

    private int listHeight;

    private String mpText;

    /**
     * Only mpText outlives this call. It holds the current role's MP as text.
     */
    private void refreshRoleInfo() {
        // getStats must return at least four entries, since index 3 is read.
        int[] arr = this.roles[this.roleIndex].getStats();

        String hpText = "" + this.roles[this.roleIndex].getHp();

        this.mpText = "" + this.roles[this.roleIndex].getMp();

        String thirdStatText = "" + arr[2];

        String fourthStatText = "" + arr[3];
    }

    /**
     * Row painter for the cursor. The selection is hidden unless the list has focus. Names are
     * anchored left/top (20) and costs right/top (24) at the right edge.
     */
    public final void drawPage(Graphics g, int x, int y, int width, String[] names, String[] costs, int[] icons, int rowHeight, int selected) {
        if (this.state != 10) selected = -1;
        // Names start 19 pixels right of x to leave room for the icon column drawn at x.
        UiDraw.drawMenuItems(g, x + 19, y, names, rowHeight, selected, 20);
        UiDraw.drawMenuItems(g, x + width, y, costs, rowHeight, selected, 24);
        UiDraw.drawIconList(g, x, y + 1, rowHeight, icons);
    }
}
