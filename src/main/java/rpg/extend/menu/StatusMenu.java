/*
 * Shows one party member's stats on a tab. init builds heroes and sprites from the party flags,
 * and refreshStats copies the selected hero's values into the fields paint reads. update keeps
 * mode 0 on the tab bar, passing keys to ScreenManager, and in mode 1 cycles the selected hero
 * with flags 1 and 2, refreshing the snapshot each time. Sect name, rank and title come from
 * static tables indexed by hero typeId, so typeId must be 0 to 3.
 */
package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

import app.animation.Animation;
import rpg.game.sprite.Sprite;
import rpg.extend.game.GameCharacter;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameSave;
import rpg.extend.ui.UiDraw;

public final class StatusMenu implements MenuScreen {
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private GameCharacter[] heroes;
    private Sprite[] sprites;
    /**
     * Snapshot fields for the selected hero, set only by refreshStats, so they change only when
     * init runs or the selection moves.
     */
    private int level;
    private int expRequired;
    private int exp;
    private int hp;
    private int hpMax;
    private int mp;
    private int mpMax;
    private int rage;
    private int defense;
    private int speed;
    private String sect;
    private String title;
    private int rank;
    /**
     * 0 is tab-bar focus and 1 is hero browsing; paint passes mode == 1 to the portrait and draws
     * the extra sprite only outside mode 0.
     */
    private int mode;
    private int selected;
    /**
     * Each static table holds four entries, one per typeId.
     */
    private static String[] sectNames;
    private static int[] sectRanks;
    private static String[][] titles;

    /**
     * Centred in 208 by 208: panelX is 16 and panelY is 0.
     */
    public StatusMenu() {
        this.panelWidth = 176;
        this.panelHeight = 208;
        this.panelX = (208 - this.panelWidth) / 2;
        this.panelY = (208 - this.panelHeight) / 2;
    }

    public final void paint(final Graphics graphics) {
        UiDraw.drawPanel(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        UiDraw.drawTabSelector(graphics, this.panelX, this.panelY, ScreenManager.currentIndex, this.mode == 0);
        UiDraw.drawNamedTitle(graphics, this.panelX + 4, this.panelY + 32, this.panelWidth - 8, this.panelHeight - 56, false);
        UiDraw.drawCharacterPortrait(graphics, this.panelX + 8, this.panelY + 36, this.mode == 1, this.heroes[this.selected].getTypeId(), this.level, this.sprites[this.selected]);
        // Right-column bars are stacked 20 pixels apart from panelY + 38. Rank and rage use a
        // left column at barX - 74, which is panelX + 10.
        final int barX = this.panelX + 84;
        final int hpY = this.panelY + 38;
        UiDraw.drawLabeledBar(graphics, barX, hpY, 84, 15, this.hp, this.hpMax, 22);
        final int mpY = hpY + 20;
        UiDraw.drawLabeledBar(graphics, barX, mpY, 84, 15, this.mp, this.mpMax, 23);
        final int defenseY = mpY + 20;
        UiDraw.drawStatBar(graphics, barX, defenseY, 84, 15, this.defense, 21);
        final int speedY = defenseY + 20;
        UiDraw.drawStatBar(graphics, barX, speedY, 84, 15, this.speed, 17);
        final int expY = speedY + 20;
        // The current exp is drawn as a value over the exp required.
        UiDraw.drawLabeledBar(graphics, barX, expY, 84, 15, this.exp, this.expRequired, 14);
        final int sectY = expY + 20;
        UiDraw.drawHeaderLabel(graphics, barX, sectY, 84, 15, this.sect, 16);
        final int leftX = barX - 74;
        UiDraw.drawStatBar(graphics, leftX, sectY, 70, 15, this.rank, 18);
        final int rageY = sectY - 20;
        UiDraw.drawStatBar(graphics, leftX, rageY, 70, 15, this.rage, 19);
        graphics.setColor(0);
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, centring the title at panelX + 88. With
        // panelY 0 the rows fall at hp 38, mp 58, defense 78, speed 98, exp 118 and sect 138, with
        // rage at 118 in the left column and the title at 156.
        graphics.drawString(this.title, this.panelX + this.panelWidth / 2, rageY + 38, 17);
        // Drawn only when there is more than one hero to cycle through and mode is not 0.
        if (this.heroes.length > 1 && this.mode != 0) {
            UiDraw.sprites.drawAt(graphics, this.panelX + 16, this.panelY + 103, 9, 40);
        }
    }

    public final void init() {
        this.selected = 0;
        int count = 0;
        final boolean[] partyFlags = GameSave.getInstance().getPartyFlags();
        for (int i = 0; i < partyFlags.length; ++i) {
            if (partyFlags[i]) {
                ++count;
            }
        }
        // A slot is kept even with no party flags set, and hero 0 fills it below.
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
                this.sprites[idx++].placeAt(this.panelX + 44 << 10, this.panelY + 100 << 10, 0);
            }
        }
        if (idx == 0) {
            this.heroes[0] = GameSave.getInstance().getHero(0);
            this.sprites[0] = new Sprite(this.heroes[0].getTypeId(), Animation.getAnimation(this.heroes[0].getTypeId()));
            this.sprites[0].reset();
            // The fallback sprite sits one pixel right of the party position, at 61 by 100 pixels
            // for panelX 16, with last argument 3.
            this.sprites[0].placeAt(this.panelX + 45 << 10, this.panelY + 100 << 10, 3);
        }
        this.selected = 0;
        // heroes must be filled before this call, since it reads heroes[selected].
        this.refreshStats();
    }

    public final void update() {
        final int flags = GameManager.getFlags();
        switch (this.mode) {
            case 0: {
                // Confirm or flag 8 moves into mode 1; any other key goes to ScreenManager.
                if (!GameManager.isConfirmKey() && flags != 8) {
                    ScreenManager.handleKey(flags);
                    break;
                }
                this.mode = 1;
                break;
            }
            case 1: {
                // The back key only drops to mode 0; the flag switch below still runs in the same
                // update.
                if (GameManager.isBackKey()) {
                    this.mode = 0;
                }
                switch (flags) {
                    // Flag 1 steps back with wrap and flag 2 steps forward: with 2 heroes, flag 1
                    // from 0 selects 1.
                    case 1: {
                        if (this.selected > 0) {
                            --this.selected;
                        }
                        else {
                            this.selected = this.heroes.length - 1;
                        }
                        this.refreshStats();
                        GameManager.clearFlags();
                        return;
                    }
                    case 2: {
                        if (this.selected < this.heroes.length - 1) {
                            ++this.selected;
                        }
                        else {
                            this.selected = 0;
                        }
                        this.refreshStats();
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
        // Reached from mode 0 after it hands the key off or switches mode.
        GameManager.clearFlags();
    }

    private void refreshStats() {
        // getStats supplies max hp, max mp, defense and speed at indexes 0 to 3.
        final int[] stats = this.heroes[this.selected].getStats();
        this.hp = this.heroes[this.selected].getHp();
        this.hpMax = stats[0];
        this.mp = this.heroes[this.selected].getMp();
        this.mpMax = stats[1];
        this.rage = this.heroes[this.selected].getRage();
        this.defense = stats[2];
        this.speed = stats[3];
        this.level = this.heroes[this.selected].level;
        this.expRequired = this.heroes[this.selected].getExpRequired();
        this.exp = this.heroes[this.selected].getExp();
        this.rank = StatusMenu.sectRanks[this.heroes[this.selected].getTypeId()];
        this.sect = StatusMenu.sectNames[this.heroes[this.selected].getTypeId()];
        // The title tier comes from the first party command value, not from the hero's level: 29
        // gives tier 0, 45 gives tier 1 and 74 gives tier 2.
        int tier = GameSave.getInstance().getPartyCommands()[0];
        int typeId = this.heroes[this.selected].getTypeId();
        // title tier: below 30, 30 to 73, 74 and above
        if (tier < 30) {
            tier = 0;
        }
        else if (tier >= 30 && tier < 74) {
            tier = 1;
        }
        else {
            tier = 2;
        }
        // Low-tier titles for typeIds 2 and 3 are empty strings, so no text is drawn for them.
        this.title = StatusMenu.titles[tier][typeId];
    }

    static {
        // Index i in each array belongs to typeId i; sectRanks supplies the value of the rank bar.
        final String[] names = {"\u9ed1\u6728\u5d16", "\u53e4\u5893\u6d3e", "\u5bb6\u4f20", "\u6052\u5c71\u6d3e"};
        StatusMenu.sectNames = names;
        final int[] rank = {18, 17, 16, 16};
        StatusMenu.sectRanks = rank;
        final String[][] titles = new String[3][];
        final String[] lowTier = new String[4];
        lowTier[0] = "\u521d\u51fa\u6c5f\u6e56";
        lowTier[1] = "\u795e\u79d8\u5c11\u5973";
        lowTier[2] = "";
        lowTier[3] = "";
        titles[0] = lowTier;
        final String[] midTier = new String[4];
        midTier[0] = "\u65e0\u540d\u5c11\u4fa0";
        midTier[1] = "\u51b7\u50b2\u4fa0\u5973";
        midTier[2] = "\u90ed\u5e9c\u5343\u91d1";
        midTier[3] = "\u6052\u5c71\u5c0f\u8f88";
        titles[1] = midTier;
        final String[] highTier = new String[4];
        highTier[0] = "\u626c\u540d\u5929\u4e0b";
        highTier[1] = "\u8272\u827a\u53cc\u7edd";
        highTier[2] = "\u98d2\u723d\u5973\u4fa0";
        highTier[3] = "\u6052\u5c71\u5973\u4fa0";
        titles[2] = highTier;
        StatusMenu.titles = titles;
    }
}
