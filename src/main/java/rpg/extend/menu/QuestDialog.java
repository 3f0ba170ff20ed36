/*
 * Shows a quest log screen: a list with the main quest first and then each side quest in progress,
 * and the chosen entry's text in a scrolling view. init reads the save's extraCounts and party
 * command to build choiceIds and choiceLabels, then hands the labels to a PageBrowser, which calls
 * back into drawPage to draw the rows. update runs a three-state machine (0 tab row, 1 choosing an
 * entry, 2 reading text), and paint draws whatever that state shows. init must run before state 1
 * is reached, because update indexes choiceIds built there.
 */
package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameSave;
import rpg.extend.ui.UiDraw;
import rpg.extend.ui.UiHelper;
import rpg.gfx.util.GfxUtil;

public final class QuestDialog implements PageRenderer, MenuScreen {
    /**
     * Top-left corner of the panel, fixed in the constructor and used as the origin for every
     * drawing offset.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * 0 while focus is on the tab row, 1 while an entry is being chosen, 2 while the chosen text
     * is shown; paint and update both switch on it.
     */
    private int state;
    private PageBrowser pageBrowser;
    private String text;

    /**
     * Lines up with choiceLabels[0]: slot k holds the dialogTexts row for list entry k, and slot 0
     * stays 0 because entry 0 is the main quest, which update handles apart.
     */
    private int[] choiceIds;

    /**
     * The single label array is wrapped in an outer array of length one because setLabels takes a
     * two-dimensional array.
     */
    private String[][] choiceLabels = new String[1][];

    /**
     * One row per extraCounts slot (13 rows, matching the loop bound in init); element 0 is the
     * quest title and the later elements are its texts, picked by the last digit of the progress
     * value.
     */
    private static String[][] dialogTexts;

    public QuestDialog() {
        width = 176;
        height = 208;
        // Centres the panel on a 208 by 208 area, so x is (208 - 176) / 2 = 16 and y is (208 -
        // 208) / 2 = 0.
        this.x = (208 - width) / 2;
        this.y = (208 - height) / 2;
        pageBrowser = new PageBrowser(this);
    }

    public final int getState() {
        return state;
    }

    /**
     * Maps the main-quest command id from getPartyCommands()[0] to a short title, grouping
     * consecutive ids that share a stage; it covers the same ids as the text switch in update, so
     * the label and the text stay paired.
     */
    private String actionLabel(int id) {
        switch (id) {
            case 5:
            case 6:
            case 7: return "买胭脂";
            case 8:
            case 9: return "下山查看";
            case 10:
            case 11: return "返回黑木崖";
            case 12: return "教主急召";
            case 13:
            case 14: return "去绣庄";
            case 15: return "离开黑木崖";
            case 25:
            case 26: return "前往襄阳";
            case 27:
            case 28:
            case 29: return "误打误撞";
            case 30:
            case 31: return "救人";
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37: return "后厅召见";
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47: return "前往终南山";
            case 48:
            case 49:
            case 50:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74: return "返回襄阳";
            case 75:
            case 76:
            case 77: return "临安寻踪";
            case 78: return "临安客栈";
            case 79:
            case 80: return "西湖女鬼";
            case 81: return "返回客栈";
            case 82:
            case 83: return "前往西湖";
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89: return "返回岸边";
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 97: return "前往终南山";
            // Ids outside every group, such as 16 to 24, 51 to 59 or 96, fall through to this
            // placeholder.
            default: return "空";
        }
    }

    /**
     * Panel, tab selector and inner frame are drawn in every state; only the content inside the
     * frame depends on state.
     */
    public final void paint(Graphics graphics) {
        UiDraw.drawPanel(graphics, this.x, this.y, width, height);
        // The last argument is true only in state 0, so the tab selector is told whether the tab
        // row currently has focus.
        UiDraw.drawTabSelector(graphics, this.x, this.y, ScreenManager.currentIndex, state == 0);
        UiDraw.drawFrame(graphics, this.x + 4, this.y + 32, width - 8, height - 56);

        switch (state) {
            case 0:
            case 1:
                pageBrowser.draw(graphics);
                // The scroll bar sits 14 pixels in from the panel's right edge, runs the inner
                // frame's height of 208 - 56 = 152, and is fed the browser's current page and page
                // count.
                UiDraw.drawScrollBar(graphics, this.x + width - 14, this.y + 32, height - 56, pageBrowser.getCurrentPage(), pageBrowser.getPageCount());
                return;
            case 2:
                // The text view is height - 100 = 108 pixels tall, starting 45 pixels below the
                // panel top.
                UiHelper.drawScrollingText(graphics, text, this.x + 10, this.y + 45, height - 100, 2899582);
                return;
            default:
                return;
        }
    }

    /**
     * Rebuilds the list from the current save each time it runs, and returns the screen to the
     * tab-row state.
     */
    public final void init() {
        state = 0;
        int count = 0;
        GameSave save = GameSave.getInstance();
        // Each slot holds one side quest's progress; 0 means not started, and the last digit
        // decides both whether the quest is listed and which text row is shown.
        int[] counts = save.extraCounts;

        int i = 0;
        while (true) {
            if (i >= 13) break;
            // A side quest is listed when its progress value is nonzero and its last digit is not
            // a multiple of 4. For example, 3 and 13 are listed, while 0, 4 and 14 are not. This
            // test must match the one in the loop below, or the arrays sized here will not fit the
            // entries filled in below.
            if (counts[i] != 0 && counts[i] % 10 % 4 != 0) {
                count++;
            }
            i++;
        }

        // Entry 0 is the main quest, the rest are the side quests in progress.
        choiceIds = new int[count + 1];
        choiceLabels[0] = new String[count + 1];
        // The main quest's label comes from the current party command, so it follows story
        // progress without needing its own counter.
        choiceLabels[0][0] = actionLabel(GameSave.getInstance().getPartyCommands()[0]);

        int idx = 1;
        i = 0;
        while (i < 13) {
            if (counts[i] != 0 && counts[i] % 10 % 4 != 0) {
                // Rows 0, 2 and 11 of dialogTexts have no title, so their progress values must
                // never pass the test above.
                choiceLabels[0][idx] = dialogTexts[i][0];
                choiceIds[idx++] = i;
            }
            i++;
        }

        // Rows are laid out 15 and 40 pixels into the panel, with a row pitch of twice the font
        // height, wider than the 1.5 font-height row boxes drawn in drawPage.
        pageBrowser.setLabels(choiceLabels, this.x + 15, this.y + 40, 100, 150, GfxUtil.fontHeight << 1);
    }

    /**
     * Reads the pending key flags once, acts on them for the current state, and clears them so a
     * key press is not handled twice.
     */
    public final void update() {
        int flags = GameManager.getFlags();
        switch (state) {
            case 0:
                // Either the confirm key or a flags value of 8 moves focus from the tab row into
                // the list.
                if (GameManager.isConfirmKey() || flags == 8) {
                    beginDialog();
                    break;
                } else {
                    // Any other key goes to ScreenManager, which owns movement across the tab row.
                    ScreenManager.handleKey(flags);
                    break;
                }
            case 1:
                if (GameManager.isConfirmKey()) {
                    state = 2;
                    // Scrolling is reset before the new text is set, so each text starts from its
                    // top line.
                    UiHelper.resetScroll();
                    GameSave save = GameSave.getInstance();
                    int[] counts = save.extraCounts;
                    // Entry 0 is always the main quest, so its text is built from the party
                    // command rather than from dialogTexts.
                    if (pageBrowser.getSelectedIndex() == 0) {
                        String actionTxt = actionLabel(GameSave.getInstance().getPartyCommands()[0]);
                        StringBuffer sb = new StringBuffer();
                        sb.append(actionTxt).append(":");
                        // Stays at the placeholder when the command matches none of the cases
                        // below, just as actionLabel returns it for such ids.
                        String mainDialog = "空";
                        int command = GameSave.getInstance().getPartyCommands()[0];
                        switch (command) {
                            case 5:
                            case 6:
                            case 7: mainDialog = "去黑木崖东面的绣庄购买贿赂教主的极品胭脂。"; break;
                            case 8:
                            case 9: mainDialog = "受老板的委托，到黑木崖南面的十里坡看看胭脂为什么还没到。"; break;
                            case 10:
                            case 11: mainDialog = "时候也不早了，再不回黑木崖，惹怒教主就要担心断子绝孙剪了！"; break;
                            case 12: mainDialog = "得到师兄的通知赶紧去大厅，好像忘记了什么？算了，不管了。"; break;
                            case 13:
                            case 14: mainDialog = "竟然被那群死人妖陷害了！先去黑木崖东面的绣庄购买些胭脂，以后在山下遇到师兄也好贿赂。"; break;
                            case 15: mainDialog = "连老板也沦陷了吗！！还是赶紧离开这个鬼地方吧！从黑木崖东边就是通往襄阳的路了。"; break;
                            case 25:
                            case 26: mainDialog = "没想到竟然可以和救命恩人同行，一定要好好把握机会抓住美人心！从黑木崖东边走就是襄阳了。"; break;
                            case 27:
                            case 28:
                            case 29: mainDialog = "襄阳南城的院落似乎有什么情况。"; break;
                            case 30:
                            case 31: mainDialog = "没想到竟然救了这个恶婆娘。欣凝也被这些人妖抓住了，赶紧去郭府救她！郭府就在襄阳城北。"; break;
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37: mainDialog = "没想到有朝一日会被称为少侠！北边的主屋就是后厅了，去看看去。"; break;
                            case 38:
                            case 39:
                            case 40:
                            case 41:
                            case 42:
                            case 43:
                            case 44:
                            case 45:
                            case 46:
                            case 47: mainDialog = "接受郭大侠的委托，前往终南山。襄阳北城的西面有通往终南山的路。"; break;
                            case 48:
                            case 49:
                            case 50:
                            case 60:
                            case 61:
                            case 62:
                            case 63:
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                            case 68:
                            case 69:
                            case 70:
                            case 71:
                            case 72:
                            case 73:
                            case 74: mainDialog = "欣凝竟然这么走了，先和郭茗韵回到襄阳找郭破虏再做打算。"; break;
                            case 75:
                            case 76:
                            case 77: mainDialog = "按照郭破虏给的线索前往临安。临安就在襄阳北城的东边"; break;
                            case 78: mainDialog = "先去客栈询问下欣凝的踪影。"; break;
                            case 79:
                            case 80: mainDialog = "也许客栈老板说的西湖女鬼就是欣凝，先去西湖看看。西湖在临安的南面。"; break;
                            case 81: mainDialog = "没发现什么线索，先回客栈休息。"; break;
                            case 82:
                            case 83: mainDialog = "清晨，不要耽误，前往西湖深处。"; break;
                            case 84:
                            case 85:
                            case 86:
                            case 87:
                            case 88:
                            case 89: mainDialog = "救回了杨欣凝，又找到一本经书，往岸边走吧。"; break;
                            case 90:
                            case 91: mainDialog = "得到了道德经，也找到了欣凝，返回岸边吧。"; break;
                            case 92:
                            case 93:
                            case 94:
                            case 95:
                            case 97: mainDialog = "听说教主去终南山了，经书一定在那里，前往终南山，赶在教主前面拿到经书，终南山就在襄阳西边。"; break;
                        }
                        sb.append(mainDialog);
                        text = sb.toString();
                        return;
                    }
                    // Any other entry maps back through choiceIds to its dialogTexts row, so the
                    // list index and the quest row can differ when earlier quests are hidden.
                    int dialogId = choiceIds[pageBrowser.getSelectedIndex()];
                    StringBuffer extraSb = new StringBuffer();
                    extraSb.append(dialogTexts[dialogId][0]).append(":");
                    // The last digit of the progress value, as in the list test, indexes the
                    // quest's text row, so it must lie between 1 and the row length minus one.
                    // For example, 散发传单 accepts 1 to 3, and 13 shows row 3.
                    extraSb.append(dialogTexts[dialogId][counts[dialogId] % 10]);
                    text = extraSb.toString();
                    return;
                } else if (GameManager.isBackKey()) {
                    // Back from the list returns focus to the tab row; flags are cleared here
                    // because this path returns before the clear at the end.
                    state = 0;
                    GameManager.clearFlags();
                    return;
                } else {
                    pageBrowser.handleKey(flags);
                }
                // falls through
            case 2:
                // While reading, the back key goes back to the list with the text cleared.
                if (GameManager.isBackKey()) {
                    beginDialog();
                }
                break;
            default:
                break;
        }
        // Reached only from states 0 and 2 and from the list's navigation path, which clears the
        // key that was just handled.
        GameManager.clearFlags();
    }

    /**
     * Entry point into the list state, used both from the tab row and when leaving the text view;
     * clearing text drops the last shown quest text.
     */
    public final void beginDialog() {
        text = "";
        state = 1;
    }

    /**
     * Draws one page of rows as rounded boxes, each with a one-character tag on the left and the
     * label beside it; only labels, position, rowHeight and selectedRow are used to place them.
     */
    public final void drawPage(Graphics graphics, int x, int y, int extra, String[] labels, String[] names, int[] values, int rowHeight, int selectedRow) {
        for (int i = 0; i < labels.length; i++) {
            int leftCol;
            int fillColor;
            int textColor;
            // The highlight applies only while the list has focus, so in state 0 every row is
            // drawn plainly even if the browser holds a selection.
            if (i != selectedRow || state == 0) {
                leftCol = 0;
                fillColor = 16772040;
                textColor = 2899582;
            } else {
                leftCol = 2;
                fillColor = 15560044;
                textColor = 16772040;
            }
            graphics.setColor(2899582);
            // A dark box 138 pixels wide is filled first, and the lighter fill below starts two
            // character widths in, leaving a dark strip on the left for the tag.
            graphics.fillRoundRect(x + leftCol, y + i * rowHeight + leftCol, 138, GfxUtil.fontHeight * 3 / 2, 10, 10);
            graphics.setColor(fillColor);
            graphics.fillRoundRect(x + (GfxUtil.CHAR_WIDTH << 1) + leftCol, y + i * rowHeight + leftCol, 138 - (GfxUtil.CHAR_WIDTH << 1), GfxUtil.fontHeight * 3 / 2, 10, 10);
            // The first row is tagged 主 only when getCurrentPage returns 1, which is the page
            // holding the main quest; every other row gets 支.
            String tagText = (i != 0 || pageBrowser.getCurrentPage() != 1) ? "支" : "主";
            graphics.setColor(16772040);
            // Anchor 20 is TOP | LEFT in the MIDP Graphics constants, so text is placed by its
            // top-left corner, pushed down a quarter character width to sit inside the box.
            graphics.drawString(tagText, x + 4 + leftCol, y + i * rowHeight + GfxUtil.CHAR_WIDTH / 4 + leftCol, 20);
            graphics.setColor(textColor);
            graphics.drawString(labels[i], x + (GfxUtil.CHAR_WIDTH << 1) + leftCol + 4, y + leftCol + i * rowHeight + GfxUtil.CHAR_WIDTH / 4, 20);
            graphics.setColor(2899582);
            graphics.drawRoundRect(x + leftCol, y + i * rowHeight + leftCol, 138, GfxUtil.fontHeight * 3 / 2, 10, 10);
            if (i == selectedRow && state != 0) {
                // The selected row also gets a title mark drawn just past the box's right edge, at
                // the box's bottom, while the list has focus.
                UiDraw.drawTitle(graphics, x + 138, y + i * rowHeight + (GfxUtil.fontHeight * 3 / 2), 40);
            }
        }
    }

    static {
        // Row order must match the extraCounts slot order, since init and update index both with
        // the same i.
        dialogTexts = new String[][]{new String[0], {"无名侠士", "黑木崖东边半边崖的无名侠士请求你前往元大都寻找老婆孙二娘。她通常都会在城里的小屋待着。", "孙二娘收拾家当去黑木崖找无名侠士了，可能会引发人间惨剧，还是赶紧去黑木崖东边的半边崖看看吧 。"}, new String[0], {"教主的试探", "前往十里坡，将潜伏进黑木崖的侠士除去。", "除掉了侠士，返回黑木崖教主大厅回禀。"}, {"传递情书", "去襄阳城南小院里寻找寻欢姑娘，帮襄阳客栈的李作乐传话。", "原来李作乐是个搞推销的骗子，去襄阳客栈找他算账。"}, {"散发传单", "帮助襄阳城中的郭府下人向城西的老头散发传单", "帮助襄阳城北的郭府下人向襄阳城南东南处的道士散发传单", "返回城东向郭府下人报告。"}, {"姐妹情深", "帮助郭府女婢寻找失散多年的双胞胎姐妹，她在临安，经常在西湖边玩耍。", "将回信带回郭府，交给郭府女婢。"}, {"罗嗦的乞丐", "全真道观里的罗嗦的乞丐让你准备好了就和他打一仗，胜利者可获得大理段氏绝技。"}, {"兄弟反目", "去元大都寻找郭府地牢里的独孤剑的弟弟独孤夏。"}, {"奇怪的道士", "元大都北郊野外的奇怪的道士让你准备好了就和他打一仗，胜利者可获得驻颜神功。"}, {"东成西就", "帮助元大都城里的乞丐洪七追求表妹。表妹就在元大都城东郊。", "返回元大都找洪七交待。"}, {}, {"打酱油", "临安西湖外的莲阵中，有个奇怪的打酱油道士让你准备好了就和她打一仗，胜利者可获得神秘技能。"}};
    }
}
