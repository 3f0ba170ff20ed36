package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

import rpg.gfx.util.GfxUtil;
import rpg.extend.menu.ItemList;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameScene2;
import rpg.extend.ui.UiDraw;

/**
 * 交易场景
 */
public final class TradeScreen extends GameCanvas implements GameApi {
    // 界面
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int listWidth;
    private int listHeight;
    private int listX;
    private int listY;

    private static final String[] labels = {"买", "卖", "价钱", "数量"};

    // 构造函数
    public TradeScreen(ItemList buyList, ItemList sellList, int flag) {
        setup(buyList, sellList, flag);
    }
    // 初始化
    protected final void initItems() {
        itemBrowser = new PageBrowser(this);
        panelWidth = 176;
        panelHeight = 208;
        // The layout assumes a 208-pixel square screen, so a 176 by 208 panel is inset by (208 -
        // 176) / 2 = 16 horizontally and 0 vertically.
        panelX = (208 - panelWidth) / 2;
        panelY = (208 - panelHeight) / 2;
        contentX = panelX + 3;
        contentY = panelY + 3;
        listWidth = panelWidth - 10;
        listHeight = panelHeight - GfxUtil.fontHeight - 20;
        listX = contentX;
        // fontHeight cancels out: 3 + (208 - fh - 20) + fh + 2 = 193, so the description line
        // always sits at y 193.
        listY = contentY + listHeight + GfxUtil.fontHeight + 2;
    }

    // 绘制
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                UiDraw.drawHighlightPanel(g, 52, 69, 104, 52);
                if (tradeMode == 0) {
                    g.setColor(15560044);
                    // Anchor 17 is HCENTER|TOP. The highlighted colour marks the active mode, and
                    // the frame sprite is drawn at that row.
                    g.drawString(labels[0], 104, 78, 17);
                    g.setColor(4344683);
                    g.drawString(labels[1], 104, 78 + GfxUtil.fontHeight, 17);
                    UiDraw.sprites.drawFrame(g, 104, 78, -2147483639, 24);
                } else {
                    g.setColor(15560044);
                    g.drawString(labels[1], 104, 78 + GfxUtil.fontHeight, 17);
                    g.setColor(4344683);
                    g.drawString(labels[0], 104, 78, 17);
                    UiDraw.sprites.drawFrame(g, 104, 78 + GfxUtil.fontHeight, -2147483639, 24);
                }
                break;

            case 1:
                UiDraw.drawHighlightPanel(g, panelX, panelY, panelWidth, panelHeight);
                UiDraw.drawFramedPanel(g, panelX, panelY, panelWidth, panelHeight, true);
                UiDraw.drawCardHeader(g, contentX, contentY, listWidth, listHeight, itemBrowser.getCurrentPage(), itemBrowser.getPageCount());
                g.setClip(0, 0, 208, 208);
                itemBrowser.draw(g);

                // 绘制数量输入
                if (quantityInput && isItemSelected()) {
                    int quantityX = panelX + 10;
                    // The box is four font lines high. With panelY 0 and panelHeight 208, its top
                    // is at 208 / 6 = 34.
                    int quantityY = panelY + panelHeight / 6;
                    int quantityWidth = listWidth - 20;
                    int quantityHeight = GfxUtil.fontHeight << 2;
                    UiDraw.drawHighlightPanel(g, quantityX, quantityY, quantityWidth, quantityHeight);
                    g.setColor(0);
                    g.drawString(labels[3], quantityX + GfxUtil.CHAR_WIDTH, quantityY + GfxUtil.fontHeight, 20);
                    g.drawString(String.valueOf(quantity), quantityX + quantityWidth - (GfxUtil.CHAR_WIDTH << 1), quantityY + GfxUtil.fontHeight, 17);
                    g.drawString(labels[2], quantityX + GfxUtil.CHAR_WIDTH, quantityY + quantityHeight - GfxUtil.fontHeight / 2, 36);
                    // The total is quantity times the parsed price, so a non-numeric price string
                    // throws NumberFormatException while painting.
                    g.drawString(String.valueOf(quantity * Integer.parseInt(itemPrices[0][selectedItem])), quantityX + quantityWidth - GfxUtil.CHAR_WIDTH, quantityY + quantityHeight - GfxUtil.fontHeight / 2, 40);
                    UiDraw.sprites.drawFrame(g, quantityX + quantityWidth - (GfxUtil.CHAR_WIDTH << 1), quantityY + GfxUtil.fontHeight - 7, 11, 17);
                    UiDraw.sprites.drawFrame(g, quantityX + quantityWidth - (GfxUtil.CHAR_WIDTH << 1), quantityY + (GfxUtil.fontHeight << 1) + 5, 1073741835, 17);
                }

                // 绘制页码
                UiDraw.drawPageIndicator(g, contentX + listWidth - 10, contentY, listHeight, itemBrowser.getCurrentPage(), this.itemBrowser.getPageCount());

                // 绘制描述
                if (itemBrowser.getSelected() < itemDescriptions[this.itemBrowser.getSetIndex()].length) UiDraw.drawScrollingText(g, itemDescriptions[this.itemBrowser.getSetIndex()][this.itemBrowser.getSelected()], listX, listY, listWidth);
                break;

            default:
                break;
        }

        // 绘制文本框
        if (messageBox != null) messageBox.draw(g);
    }

    // 初始化
    public final void init() {
        state = 0;
        tradeMode = 0;
        selectedItem = 0;
        quantityInput = false;
    }

    public final void update() {
        switch (state) {
            case 0:
                handleModeSelect();
                break;

            case 1:
                handleQuantityInput();
                break;

            default:
                break;
        }

        // Flags are cleared after handling so each key press acts in only one frame.
        GameManager.clearFlags();
    }

    // 加载商品列表
    protected final void onConfirm() {
        // Each load starts the quantity at 0 and moves the list cursor before its entries are
        // read.
        quantity = 0;
        currentList.setCursor(cursorIndex);
        // Set 0 is rebuilt at the current list's size, so no entries carry over from the other
        // list.
        itemNames[0] = new String[currentList.getSize()];
        itemPrices[0] = new String[currentList.getSize()];
        itemLevels[0] = new int[currentList.getSize()];
        itemDescriptions[0] = new String[currentList.getSize()];
        for (int i = 0; i < itemNames[0].length; i++) {
            itemNames[0][i] = currentList.getDetails(i)[0];
            itemPrices[0][i] = currentList.getDetails(i)[1];
            itemLevels[0][i] = currentList.getLevel(i);
            itemDescriptions[0][i] = currentList.getName(i);
        }
        itemBrowser.loadAll(itemNames, itemPrices, itemLevels, contentX, contentY + 10, listWidth, listHeight - 10);
    }

    // 是否按下确认
    protected final boolean isSelectionValid() {
        // This is an equality test, so a frame that has any other flag bit set as well is not
        // treated as a confirm.
        return GameManager.getFlags() == 262144 || GameManager.getFlags() == 16;
    }

    // 是否取消
    protected final boolean isCancelled() {
        return GameManager.getFlags() == 524288;
    }

    // 清空
    protected final void refreshItems() {
        GameScene2.getCurrent().resetState();
    }


    public final void draw(Graphics g, int x, int y, int itemWidth, String[] names, String[] favs, int[] levels, int top, int listHeight) {
        if (!itemBrowser.isEmpty()) {
            g.setColor(6673085);
            // The highlight bar is filled before the text so the row text draws on top of it. Its
            // y is the row within the page times fontHeight.
            g.fillRect(x + 1, y + GfxUtil.fontHeight * itemBrowser.getSelectedInPage(), itemWidth, GfxUtil.fontHeight);
        }

        // Names start past the icon column, and the second column is right-aligned (anchor 24 is
        // TOP|RIGHT) at the item's right edge.
        UiDraw.drawMenuItems(g, x + 18 + 5, y, names, top, listHeight, 20);
        UiDraw.drawMenuItems(g, x + itemWidth - GfxUtil.CHAR_WIDTH, y, favs, top, listHeight, 24);
        UiDraw.drawIconList(g, x + 2, y + 1, top, levels);
    }
}
