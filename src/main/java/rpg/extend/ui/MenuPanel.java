/*
 * Draws one of several modal menus each frame and handles that menu's keys in the same pass: a
 * wrapping text menu (mode 0), a five-entry ring menu (1), paged item lists (2 and 3), a volume
 * bar (6) and a titled option dialog (7). A show or load method sets mode and precomputes the
 * layout fields that mode reads. render then draws and polls GameManager key flags, and reports a
 * pick through fire(index) or a back-out through fireDone() to the listener bound by create. The
 * one shared instance is reused, so each show method must reset every field its mode reads. Item
 * lists hand paging and key moves to a PageBrowser, which calls back into drawPage to draw rows.
 */
package rpg.extend.ui;

import javax.microedition.lcdui.Graphics;

import app.input.KeyQueue;
import rpg.pathfinding.Listener;
import rpg.pathfinding.ListenerSlot;
import rpg.gfx.util.GfxUtil;
import rpg.extend.menu.PageBrowser;
import rpg.extend.menu.PageRenderer;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import rpg.extend.game.GameManager;

/**
 * 菜单面板。
 * 管理物品列表、文本菜单、圆环菜单、选项对话框与音量面板等菜单形态的状态与按键处理。
 */
public final class MenuPanel extends ListenerSlot implements PageRenderer {

    /**
     * Picks the layout and key handling in render; render handles 0, 1, 2, 3, 6 and 7, and any
     * other value draws nothing and reads no keys.
     */
    private int mode;

    // ── 主面板布局 ──
    private int x, y, width, height;
    /**
     * List area inside the border. Its height leaves room below for one font-height description
     * line plus 20 px.
     */
    private int innerX, innerY, innerWidth, innerHeight;
    /**
     * Start of the description line, one font height plus 2 px below the bottom of the list area.
     */
    private int textX, textY;
    /**
     * One description per list index, filled by loadItems and looked up by the browser's selected
     * index.
     */
    private String[] descriptions;
    /**
     * Supplied by the caller of loadItems. In mode 2 it decides whether confirm may fire an item,
     * and drawPage passes it to drawCheckItems in both list modes.
     */
    private boolean[] itemEnabled;

    /**
     * Built with this panel as its PageRenderer, so its draw calls come back into drawPage.
     */
    private PageBrowser listView = new PageBrowser(this);

    // ── 圆环菜单与文本菜单 ──
    private int ringFocus = 0;
    /**
     * ringCount and ringRadius are set by showPaged. cursor is the text-menu selection, where
     * cursor c stands on labels[c + 1].
     */
    private int ringCount, ringRadius, cursor;
    /**
     * Holds six entries, so showText needs at most six texts, or System.arraycopy throws.
     */
    private String[] labels = new String[6];
    /**
     * Number of wrapped lines each label takes, computed in showText by ceiling division by
     * charsPerLine.
     */
    private int[] lineCounts = new int[6];
    /**
     * lastIndex is lineTotal - 1, the number of selectable entries after the title label.
     */
    private int lastIndex, lineTotal;

    // ── 文本菜单布局 ──
    private int boxX, boxWidth, boxY, boxHeight;
    /**
     * textStartX is the centre x used for HCENTER drawing, lineSpacing is one font height, and
     * charsPerLine is the wrap width in characters.
     */
    private int textStartX, textStartY, lineSpacing, charsPerLine;

    // ── 标题选项对话框 ──
    private int titleY;
    /**
     * Optional title. When it is null, only the options are laid out and drawn.
     */
    private String title;
    private String[] options;
    /**
     * optionHeight is the row height of both title lines and options, optionCursor is the selected
     * option, and optionsY is the top of the first option row.
     */
    private int titleX, titleWidth, titleBoxY, titleBoxHeight, optionHeight, optionCursor, optionsY;

    // ── 音量调节 ──
    private static MenuPanel instance;
    /**
     * Kept in steps of 20, from 0 to 80.
     */
    private int volume;
    /**
     * barLength is the pixel span of the bar, and barPos is the marker's offset from the bar's
     * left edge.
     */
    private int barLength, barPos;
    private int barX, barY, barWidth, barHeight;

    /**
     * Lays out a 176 x 208 panel on a 208-px-wide screen, giving x = (208 - 176) / 2 = 16 and y =
     * 0. The 90 x 40 volume box is centred at (59, 84).
     */
    public MenuPanel() {
        this.width = 176;
        this.height = 208;
        this.x = (208 - width) / 2;
        this.y = (208 - height) / 2;
        this.innerX = this.x + 3;
        this.innerY = this.y + 3;
        this.innerWidth = this.width - 10;
        this.innerHeight = this.height - GfxUtil.fontHeight - 20;
        this.textX = this.innerX;
        this.textY = this.innerY + this.innerHeight + GfxUtil.fontHeight + 2;

        this.barWidth = 90;
        this.barHeight = 40;
        this.barX = (208 - barWidth) / 2;
        this.barY = (208 - barHeight) / 2;
        this.barLength = 30;
    }

    /**
     * Called once per frame. It draws the current mode and consumes that frame's key flags, so
     * drawing and input stay in step.
     */
    public final void render(Graphics g) {
        switch (mode) {

        case 0: // 文本菜单（一行一行排列，循环上下移动）
            UiDraw.drawHighlightPanel(g, boxX, boxY, boxWidth, boxHeight);
            // Running y. Each label moves it down by its wrapped line count times lineSpacing, so
            // multi-line labels push later ones down.
            int px = textStartY;
            g.setColor(0);
            for (int i = 0; i < lineTotal; i++) {
                g.drawString(labels[i], textStartX, px, Graphics.HCENTER | Graphics.TOP);
                px += lineCounts[i] * lineSpacing;
            }
            // Sums the line counts of labels 0 to cursor. For example, a one-line title with the
            // cursor on a one-line labels[1] gives py = 2, so the marker goes at textStartY + 2 *
            // lineSpacing.
            int py = 0;
            for (int i = 0; i < cursor + 1; i++) {
                py += lineCounts[i];
            }
            UiDraw.sprites.draw(g, boxX + (GfxUtil.CHAR_WIDTH << 1), textStartY + py * lineSpacing, -2147483639, 0);

            // The flags are read before the key queue is reset. Only confirm clears the
            // GameManager flags.
            int key = GameManager.getFlags();
            KeyQueue.getInstance().reset();
            switch (key) {
            // Label 0 is the title, so cursor c stands on labels[c + 1]. Up from 0 and down from
            // lastIndex-1 wrap around, so the cursor cycles through labels 1 to lastIndex.
            case 4: // 向上
                if (cursor > 0) {
                    cursor--;
                    break;
                }
                cursor = lastIndex - 1;
                break;
            case 8: // 向下
                if (cursor < lastIndex - 1) {
                    cursor++;
                    break;
                }
                cursor = 0;
                break;
            case 16: // 确认
                // An entry labelled "返回" goes back instead of being passed to fire.
                if (labels[cursor + 1].equals("返回")) {
                    fireDone();
                } else {
                    fire(cursor);
                }
                GameManager.clearFlags();
                break;
            }
            break;

        case 1: // 圆环菜单
            // The ring is centred at (104, 104), the middle of the 208-px screen, as set up by
            // initRing in showPaged.
            UiDraw.drawRing(g, 104, 104, ringFocus);
            // Confirm is tested before back, and both before direction keys. Each returns early
            // after clearing the flags, so only one action happens per frame.
            if (GameManager.isConfirmKey()) {
                fire(ringFocus);
                GameManager.clearFlags();
                break;
            }
            if (GameManager.isBackKey()) {
                fireDone();
                GameManager.clearFlags();
                break;
            }
            int keys = GameManager.getFlags();
            // Keys 2 and 8 step one way round the ring and keys 1 and 4 step the other way. Both
            // wrap over ringCount.
            switch (keys) {
            case 2:
            case 8:
                if (ringFocus > 0) {
                    ringFocus--;
                    break;
                }
                ringFocus = ringCount - 1;
                break;
            case 1:
            case 4:
                if (ringFocus < ringCount - 1) {
                    ringFocus++;
                    break;
                }
                ringFocus = 0;
                break;
            }
            // The flags are cleared every frame in ring mode, whether or not a key moved the
            // focus.
            GameManager.clearFlags();
            break;

        // The two list modes share drawing and key handling and differ only in when confirm may
        // fire.
        case 2:
        case 3:
            UiDraw.drawHighlightPanel(g, x, y, width, height); // 边框
            UiDraw.drawNamedTitle(g, x, y, width, height, true);
            UiDraw.drawCardHeader(g, innerX, innerY, innerWidth, innerHeight, listView.getCurrentPage(), listView.getPageCount());
            // ordinary_list
            listView.draw(g);
            // 滚动条
            UiDraw.drawScrollBar(g, innerX + innerWidth - 10, innerY, innerHeight, listView.getCurrentPage(), listView.getPageCount());
            // 底部绘制当前选中对象的介绍描述
            if (listView.getSelectedIndex() < descriptions.length) {
                // Drawn only when the selected index is within descriptions, which guards against
                // an index past the loaded items.
                UiDraw.drawScrollingText(g, descriptions[listView.getSelectedIndex()], textX, textY, innerWidth);
            }

            // 按键设定
            if (GameManager.isConfirmKey()) {
                // Mode 2 fires only an enabled item, while mode 3 fires any item. On an empty
                // list, confirm only clears the flags.
                if (mode == 2 && !listView.isEmpty() && itemEnabled[listView.getSelectedIndex()]) {
                    fire(listView.getSelectedIndex());
                } else if (mode == 3 && !listView.isEmpty()) {
                    fire(listView.getSelectedIndex());
                }
                GameManager.clearFlags();
                break;
            }
            if (GameManager.isBackKey()) {
                fireDone();
                GameManager.clearFlags();
                break;
            }
            int flags = GameManager.getFlags();

            // Any other keys go to the browser, which moves the selection and changes pages.
            listView.handleKey(flags);

            GameManager.clearFlags();
            break;

        case 6: // 音量面板
            UiDraw.drawFramedPanel(g, barX, barY, barWidth, barHeight);
            // drawX centres the bar. The loop draws barLength / 5 = 6 bars, each 5 px wide, with
            // the i-th one 3 + 2i px tall. All bottoms line up at barY + 80 / 3 = barY + 26, so
            // the bars rise left to right.
            int drawX = barX + (barWidth - barLength) / 2;
            for (int i = 0; i < barLength / 5; i++) {
                g.fillRect(drawX + i * barLength / 5, barY + (barHeight << 1) / 3 - 3 - (i << 1), 5, 3 + (i << 1));
            }
            // The marker follows barPos, which the volume keys move.
            UiDraw.sprites.drawAt(g, drawX + barPos, barY + barHeight / 2, 10, 6);
            // Back and confirm both close the panel with fire(0).
            if (GameManager.isBackKey() || GameManager.isConfirmKey()) {
                fire(0);
                GameManager.clearFlags();
                break;
            }
            // The flags are read and then cleared before acting, so one key press changes the
            // volume by one step.
            int volumeKeys = GameManager.getFlags();
            GameManager.clearFlags();
            switch (volumeKeys) {
            // Lowers the volume by 20 and clamps at 0. The marker moves barLength / 4 = 7 px only
            // when the step is not clamped, so pressing at 0 leaves it in place.
            case 1: // 音量减小
                volume -= 20;
                if (volume < 0) {
                    volume = 0;
                } else {
                    barPos -= barLength / 4;
                }
                // Called even when clamped, which re-applies the unchanged volume.
                GfxUtil.setVolume(volume);
                break;

            // Raises the volume by 20 and clamps at 80. As with lowering, the marker moves 7 px
            // only on a step that is not clamped.
            case 2: // 音量增大
                volume += 20;
                if (volume > 80) {
                    volume = 80;
                } else {
                    barPos += barLength / 4;
                }
                GfxUtil.setVolume(volume);
                break;
            }
            break;

        case 7: // 标题选项对话框
            UiDraw.drawFramedPanel(g, titleX, titleBoxY, titleWidth, titleBoxHeight);
            if (title != null) {
                g.setColor(0);
                // A title over 13 characters is split at character 13, and the rest is drawn one
                // optionHeight lower. showTitledOptions reserves the matching room.
                if (title.length() > 13) {
                    String part1 = title.substring(0, 13);
                    String part2 = title.substring(13, title.length());
                    g.drawString(part1, 104, titleY, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(part2, 104, titleY + optionHeight, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(title, 104, titleY, Graphics.HCENTER | Graphics.TOP);
                }
            }
            // Draws the options centred at x 104 from optionsY, passing optionCursor as the
            // selected index.
            UiHelper.drawOptionList(g, 104, optionsY, options, optionHeight, optionCursor, Graphics.HCENTER | Graphics.TOP);
            if (GameManager.isConfirmKey()) {
                fire(optionCursor);
                GameManager.clearFlags();
                break;
            }
            if (GameManager.isBackKey()) {
                fireDone();
                GameManager.clearFlags();
                break;
            }
            int optionKeys = GameManager.getFlags();
            GameManager.clearFlags();
            // Up and down wrap over options.length. For example, up from 0 goes to the last
            // option.
            switch (optionKeys) {
            case 4: // 向上
                optionCursor--;
                if (optionCursor < 0) {
                    optionCursor = options.length - 1;
                    break;
                }
                break;
            case 8: // 向下
                optionCursor++;
                if (optionCursor > options.length - 1) {
                    optionCursor = 0;
                    break;
                }
                break;
            }
            break;
        }
    }

    // ── 数据加载入口 ──

    /**
     * 加载物品列表数据，按菜单模式（2 或 3）提取名称、数值、图标、描述。
     */
    public final void loadItems(int[] itemIds, int[] quantities, boolean[] enabled, int menuMode) {
        // Sets the mode first because the branches below and drawPage read it. In mode 2,
        // quantities is never read.
        this.mode = menuMode;
        this.itemEnabled = enabled;
        DataTables dt = DataTables.getInstance();
        String[] names = new String[itemIds.length];
        String[] values = new String[itemIds.length];
        int[] icons = new int[itemIds.length];
        this.descriptions = new String[itemIds.length];
        // Mode 2 reads table 5. The value is column 8, or column 9 followed by "*" when column 8
        // is zero; for example, 0 and 15 give "15*".
        if (mode == 2) {
            for (int i = 0; i < itemIds.length; i++) {
                DataRecord record = dt.getRecord(5, itemIds[i]);
                names[i] = record.getString(0);
                values[i] = String.valueOf(record.getInt(8));
                if (record.getInt(8) == 0) {
                    values[i] = String.valueOf(record.getInt(9)) + "*";
                }
                icons[i] = record.getInt(12);
                descriptions[i] = record.getString(5);
            }
        } else if (mode == 3) {
            for (int i = 0; i < itemIds.length; i++) {
                DataRecord record = dt.getRecord(6, itemIds[i]);
                names[i] = record.getString(0);
                values[i] = "x" + quantities[i];
                icons[i] = record.getInt(10);
                descriptions[i] = record.getString(1);
            }
        }
        // The list starts 10 px below the top of the inner area, and that height is taken off so
        // it still ends at the same bottom.
        listView.loadSingle(names, values, icons, innerX, innerY + 10, innerWidth, innerHeight - 10);
    }

    /**
     * 打开圆环菜单模式，共5个选项。
     */
    public final void showPaged() {
        // Resets the focus to the first of 5 entries and builds the ring geometry, radius 36
        // around (104, 104), once per opening instead of every frame.
        mode = 1;
        ringFocus = 0;
        ringCount = 5;
        ringRadius = 36;
        UiDraw.initRing(104, 104, ringRadius, ringCount);
    }

    /**
     * 打开文本菜单，一行一行排列循环上下移动。
     */
    public final void showText(String[] texts, int menuMode) {
        // labels[0] acts as the title. The cursor starts on labels[1], and lastIndex entries can
        // be picked.
        mode = 0;
        cursor = 0;
        lineTotal = texts.length;
        lastIndex = lineTotal - 1;
        System.arraycopy(texts, 0, labels, 0, texts.length);
        // A null title or one of up to 4 characters gets a fixed 138-px box. A longer title gets
        // (length + 2) * CHAR_WIDTH, which leaves one character of margin each side.
        if (labels[0] == null || labels[0].length() <= 4) {
            boxWidth = 138;
        } else {
            boxWidth = (labels[0].length() + 2) * GfxUtil.CHAR_WIDTH;
        }
        boxX = (208 - boxWidth) / 2;
        // Wrap width in characters, after 20 px of padding. All labels wrap to it, not only the
        // title.
        charsPerLine = (boxWidth - 20) / GfxUtil.CHAR_WIDTH;
        textStartX = boxX + boxWidth / 2;
        lineSpacing = GfxUtil.fontHeight;
        for (int i = 0; i < lineTotal; i++) {
            // Ceiling division. With charsPerLine 8, a 10-character label takes 2 lines, and an
            // empty label takes 0.
            lineCounts[i] = labels[i].length() / charsPerLine;
            if (labels[i].length() % charsPerLine != 0) {
                lineCounts[i]++;
            }
        }
        int totalLines = 0;
        for (int i = 0; i < lineTotal; i++) {
            totalLines += lineCounts[i];
        }
        // One font height of margin above and below the total wrapped text, with the box centred
        // vertically on the 208-px screen.
        boxHeight = (GfxUtil.fontHeight << 1) + totalLines * lineSpacing;
        boxY = (208 - boxHeight) / 2;
        textStartY = boxY + GfxUtil.fontHeight;
        // Clears queued keys so the first frame of the new menu starts from an empty queue.
        KeyQueue.getInstance().reset();
    }

    /**
     * 打开标题选项对话框，带可选标题文字。
     * 标题超过13字换行居中，无标题时仅显示选项。
     */
    public final void showTitledOptions(String title, String[] options) {
        // Resets the layout on each call. A null title takes the branch that lays out the options
        // only.
        this.mode = 7;
        this.title = title;
        this.options = options;
        this.optionHeight = GfxUtil.fontHeight + 2;
        if (this.title != null) {
            this.titleWidth = (title.length() + 2) * GfxUtil.CHAR_WIDTH;
            // Shift binds looser than minus, so this is (208 - titleWidth) / 2, the centring
            // offset.
            this.titleX = 208 - this.titleWidth >> 1;
            if (this.title.length() > 13) {
                // A long title adds two more rows of height than a short one, and the options
                // below move down two rows instead of one.
                this.titleBoxHeight = (options.length + 3) * this.optionHeight + GfxUtil.fontHeight;
            } else {
                this.titleBoxHeight = (options.length + 1) * this.optionHeight + GfxUtil.fontHeight;
            }
            this.titleBoxY = 208 - this.titleBoxHeight >> 1;
            this.titleY = this.titleBoxY + GfxUtil.fontHeight / 2;
            if (this.title.length() > 13) {
                this.optionsY = this.titleY + (this.optionHeight << 1);
            } else {
                this.optionsY = this.titleY + this.optionHeight;
            }
        } else {
            // Without a title, the box fits the options plus one font height of padding, and the
            // options start half a font height inside its top edge.
            this.titleBoxHeight = options.length * this.optionHeight + GfxUtil.fontHeight;
            this.titleBoxY = (208 - this.titleBoxHeight) / 2;
            this.optionsY = this.titleBoxY + GfxUtil.fontHeight / 2;
        }
        // The selection always restarts at the first option.
        this.optionCursor = 0;
    }

    // ── 单例访问与页渲染 ──

    public static final MenuPanel create(Listener newListener) {
        // Creates the single instance lazily. Every call rebinds the listener, so menu events go
        // to whichever caller called create last.
        if (instance == null) {
            instance = new MenuPanel();
        }
        instance.listener = newListener;
        return instance;
    }

    /**
     * PageRenderer 回调实现，在列表菜单下为每行名称、数值、图标调用绘制。
     */
    public final void drawPage(Graphics g, int x, int y, int w, String[] names, String[] contents, int[] icons, int lineHeight, int selectedRow) {
        // Only the list modes draw rows. The highlight bar sits at fontHeight times the selected
        // row within the page, and it is skipped for an empty list.
        switch (mode) {
        case 2:
        case 3:
            if (!listView.isEmpty()) {
                g.setColor(6673085);
                g.fillRect(x + 1, y + GfxUtil.fontHeight * listView.getSelectedInPage(), w, GfxUtil.fontHeight);
            }
            // Names start 23 px in, which leaves room for the icons drawn at x + 2. Both text
            // columns get the page's first global index, (page - 1) * perPage, so itemEnabled is
            // indexed by overall item; for example, page 2 with 5 per page starts at 5.
            UiDraw.drawCheckItems(g, x + 23, y, names, lineHeight, (listView.getCurrentPage() - 1) * listView.getPerPage(), 20, itemEnabled);
            UiDraw.drawCheckItems(g, (x + w) - GfxUtil.CHAR_WIDTH, y, contents, lineHeight, (listView.getCurrentPage() - 1) * listView.getPerPage(), 24, itemEnabled);
            UiDraw.drawIconList(g, x + 2, y + 1, lineHeight, icons);
            return;
        default:
            return;
        }
    }

    /**
     * 打开音量面板，从暂停状态读取当前音量。
     */
    public final void showVolume() {
        // Reads the current volume only when GfxUtil reports paused, and otherwise starts at 0.
        // barPos scales it onto the bar, so 40 gives 30 * 40 / 80 = 15 px.
        mode = 6;
        if (GfxUtil.isPaused()) {
            volume = GfxUtil.getVolume();
        } else {
            volume = 0;
        }
        barPos = (barLength * volume) / 80;
    }
}
