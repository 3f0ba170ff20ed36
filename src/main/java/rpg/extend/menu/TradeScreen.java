/*
 * Draws and drives a shop with a buy/sell choice in state 0 and a paged goods list with a quantity
 * picker in state 1. The state, tabs, tab arrays, quantity, pageBrowser and messageWindow, with
 * the input handlers, come from ShopScreen. This class adds the layout, drawing, key tests and
 * onConfirm, which fills the list from the active ListModel. update clears GameManager flags after
 * every call.
 */
package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

import rpg.gfx.util.GfxUtil;
import rpg.menu.model.ListModel;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameScene2;
import rpg.extend.ui.UiDraw;

/**
 * 交易场景
 */
public final class TradeScreen extends ShopScreen implements PageRenderer {
    // 界面
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int listWidth;
    private int listHeight;
    private int listX;
    private int listY;
    private int contentX;
    private int contentY;

    private static final String[] labels = {"买", "卖", "价钱", "数量"};

    // 构造函数
    public TradeScreen(ListModel buyList, ListModel sellList, int shopType) {
        setup(buyList, sellList, shopType);
    }
    // 初始化
    protected final void initItems() {
        // With a 176 by 208 panel on a 208-wide screen, panelX = 16 and panelY = 0, and the
        // description goes to listY = 3 + (188 - fontHeight) + fontHeight + 2 = 193 for any font
        // height.
        pageBrowser = new PageBrowser(this);
        panelWidth = 176;
        panelHeight = 208;
        panelX = (208 - panelWidth) / 2;
        panelY = (208 - panelHeight) / 2;
        contentX = panelX + 3;
        contentY = panelY + 3;
        listWidth = panelWidth - 10;
        listHeight = panelHeight - GfxUtil.fontHeight - 20;
        listX = contentX;
        listY = contentY + listHeight + GfxUtil.fontHeight + 2;
    }

    // 绘制
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                UiDraw.drawHighlightPanel(g, 52, 69, 104, 52);
                // The chosen tab is drawn in the first color with the marker beside it and the
                // other in the second; anchor 17 places text by its top centre.
                if (tabIndex == 0) {
                    g.setColor(15560044);
                    g.drawString(labels[0], 104, 78, 17);
                    g.setColor(4344683);
                    g.drawString(labels[1], 104, 78 + GfxUtil.fontHeight, 17);
                    UiDraw.sprites.drawAt(g, 104, 78, -2147483639, 24);
                } else {
                    g.setColor(15560044);
                    g.drawString(labels[1], 104, 78 + GfxUtil.fontHeight, 17);
                    g.setColor(4344683);
                    g.drawString(labels[0], 104, 78, 17);
                    UiDraw.sprites.drawAt(g, 104, 78 + GfxUtil.fontHeight, -2147483639, 24);
                }
                break;

            case 1:
                UiDraw.drawHighlightPanel(g, panelX, panelY, panelWidth, panelHeight);
                UiDraw.drawNamedTitle(g, panelX, panelY, panelWidth, panelHeight, true);
                UiDraw.drawCardHeader(g, contentX, contentY, listWidth, listHeight, pageBrowser.getCurrentPage(), pageBrowser.getPageCount());
                // The clip is reset to the whole 208 by 208 screen before the list is drawn.
                g.setClip(0, 0, 208, 208);
                pageBrowser.draw(g);

                // 绘制数量输入
                if (choosingQuantity && hasItems()) {
                    // The quantity box is drawn only while a quantity is being chosen and the list
                    // has items.
                    int quantityX = panelX + 10;
                    int quantityY = panelY + panelHeight / 6;
                    int quantityWidth = listWidth - 20;
                    int quantityHeight = GfxUtil.fontHeight << 2;
                    UiDraw.drawHighlightPanel(g, quantityX, quantityY, quantityWidth, quantityHeight);
                    g.setColor(0);
                    g.drawString(labels[3], quantityX + GfxUtil.CHAR_WIDTH, quantityY + GfxUtil.fontHeight, 20);
                    g.drawString(String.valueOf(quantity), quantityX + quantityWidth - (GfxUtil.CHAR_WIDTH << 1), quantityY + GfxUtil.fontHeight, 17);
                    g.drawString(labels[2], quantityX + GfxUtil.CHAR_WIDTH, quantityY + quantityHeight - GfxUtil.fontHeight / 2, 36);
                    // The total is quantity times the price text in infoTabs, so quantity 3 at
                    // price "20" shows 60; anchors 36 and 40 put the label and total at
                    // bottom-left and bottom-right.
                    g.drawString(String.valueOf(quantity * Integer.parseInt(infoTabs[0][selectedIndex])), quantityX + quantityWidth - GfxUtil.CHAR_WIDTH, quantityY + quantityHeight - GfxUtil.fontHeight / 2, 40);
                    UiDraw.sprites.drawAt(g, quantityX + quantityWidth - (GfxUtil.CHAR_WIDTH << 1), quantityY + GfxUtil.fontHeight - 7, 11, 17);
                    UiDraw.sprites.drawAt(g, quantityX + quantityWidth - (GfxUtil.CHAR_WIDTH << 1), quantityY + (GfxUtil.fontHeight << 1) + 5, 1073741835, 17);
                }

                // 绘制页码
                UiDraw.drawScrollBar(g, contentX + listWidth - 10, contentY, listHeight, pageBrowser.getCurrentPage(), this.pageBrowser.getPageCount());

                // 绘制描述
                if (pageBrowser.getSelectedIndex() < textTabs[this.pageBrowser.getSetIndex()].length) UiDraw.drawScrollingText(g, textTabs[this.pageBrowser.getSetIndex()][this.pageBrowser.getSelectedIndex()], listX, listY, listWidth);
                break;

            default:
                break;
        }

        // 绘制文本框
        if (messageWindow != null) messageWindow.render(g);
    }

    // 初始化
    public final void init() {
        // Each visit starts on the buy/sell choice with buy selected and no quantity prompt.
        state = 0;
        tabIndex = 0;
        selectedIndex = 0;
        choosingQuantity = false;
    }

    public final void update() {
        switch (state) {
            case 0:
                handleInput();
                break;

            case 1:
                handleQuantityInput();
                break;

            default:
                break;
        }

        // Flags are cleared whatever the state, so one key press acts only once.
        GameManager.clearFlags();
    }

    // 加载商品列表
    protected final void onConfirm() {
        // Quantity restarts at 0 whenever a list is loaded. Each row of activeList gives the name
        // at [0] and the price text at [1], and only set 0 of each tab array is used. The list
        // starts 10 pixels below contentY to leave room for the header.
        quantity = 0;
        activeList.load(shopType);
        nameTabs[0] = new String[activeList.getCount()];
        infoTabs[0] = new String[activeList.getCount()];
        valueTabs[0] = new int[activeList.getCount()];
        textTabs[0] = new String[activeList.getCount()];
        for (int i = 0; i < nameTabs[0].length; i++) {
            nameTabs[0][i] = activeList.getRow(i)[0];
            infoTabs[0][i] = activeList.getRow(i)[1];
            valueTabs[0][i] = activeList.getValue(i);
            textTabs[0][i] = activeList.getDescription(i);
        }
        pageBrowser.loadAll(nameTabs, infoTabs, valueTabs, contentX, contentY + 10, listWidth, listHeight - 10);
    }

    // 是否按下确认
    protected final boolean isSelectionValid() {
        // The comparisons are exact, so a flag word that carries another bit as well matches
        // neither value.
        return GameManager.getFlags() == 262144 || GameManager.getFlags() == 16;
    }

    // 是否取消
    protected final boolean isCancelled() {
        return GameManager.getFlags() == 524288;
    }

    // 清空
    protected final void refreshItems() {
        // Clearing resets the current GameScene2.
        GameScene2.getCurrent().resetState();
    }


    public final void drawPage(Graphics g, int x, int y, int itemWidth, String[] names, String[] prices, int[] icons, int lineHeight, int selectedRow) {
        // The highlight is one font height tall and is offset by the selected row within the page.
        if (!pageBrowser.isEmpty()) {
            g.setColor(6673085);
            g.fillRect(x + 1, y + GfxUtil.fontHeight * pageBrowser.getSelectedInPage(), itemWidth, GfxUtil.fontHeight);
        }

        // Names start 23 pixels in, after the icons drawn at x + 2, and prices end one character
        // width before the right edge.
        UiDraw.drawMenuItems(g, x + 18 + 5, y, names, lineHeight, selectedRow, 20);
        UiDraw.drawMenuItems(g, x + itemWidth - GfxUtil.CHAR_WIDTH, y, prices, lineHeight, selectedRow, 24);
        UiDraw.drawIconList(g, x + 2, y + 1, lineHeight, icons);
    }
}
