/*
 * Splits one tab of labels, with optional details and values, into pages of pageSize rows. The
 * selection is tracked both as an absolute index and as its row on the current page. setLabels,
 * loadSingle or loadAll store the tabs and the layout. loadTab picks one tab's arrays and resets
 * the selection. updatePage recomputes the page number, the page count and the slices that draw
 * hands to the PageRenderer. Each path through handleKey that moves by row, page or tab ends in
 * updatePage, so the slices always match the selection.
 */
package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

import rpg.extend.ui.UiDraw;
import rpg.gfx.util.GfxUtil;

public final class PageBrowser {
    private int x;
    private int y;
    private String[] labels;
    private String[] details;
    private int[] pageValues;
    private int[] values;

    private String[] pageLabels;
    private String[] pageDetails;
    private int lineHeight;
    private int pageSize;
    private int width;
    private int height;
    private int pageRow;
    private int selectedIndex;
    private int itemCount;
    private int currentPage;
    private int pageCount;
    private int pageItemCount;
    private String pageText;
    private int tab;
    private int tabCount;
    /**
     * detailTabs and valueTabs may be null. In that case the details and values slices are never
     * built.
     */
    private int[][] valueTabs;
    private String[][] labelTabs;
    private String[][] detailTabs;
    private PageRenderer renderer;
    
    public PageBrowser(PageRenderer renderer)   {
    	// lineHeight defaults to the font height until setLabels replaces it.
    	lineHeight = GfxUtil.fontHeight;
    	this.renderer = renderer;
    }
    /**
     * The height argument is not used. Height is fixed at 150, and detailTabs and valueTabs keep
     * whatever an earlier loadAll stored.
     */
    public final void setLabels(final String[][] labelTabs, final int x, final int y, final int width, final int ignoredHeight, final int lineHeight) {
        this.lineHeight = lineHeight;
        this.tabCount = labelTabs.length;
        this.labelTabs = labelTabs;
        this.x = x;
        this.y = y;
        this.height = 150;
        this.width = width;
        // For example, with lineHeight 18 this gives 150 / 18 = 8 rows per page.
        this.pageSize = this.height / this.lineHeight;
        this.tab = 0;
        this.loadTab();
        this.updatePage();
    }

    public final void loadSingle(final String[] labels, final String[] details, final int[] values, final int x, final int y, final int width, final int height) {
        // Wraps a single list as a one-tab set so that loadAll can handle it.
        final String[][] labelTabs = new String[1][];
        final String[][] detailTabs = new String[1][];
        final int[][] valueTabs = new int[1][];
        labelTabs[0] = labels;
        detailTabs[0] = details;
        valueTabs[0] = values;
        this.loadAll(labelTabs, detailTabs, valueTabs, x, y, width, height);
    }

    public final void loadAll(final String[][] labelTabs, final String[][] detailTabs, final int[][] valueTabs, final int x, final int y, final int width, final int height) {
        this.tabCount = labelTabs.length;
        this.valueTabs = valueTabs;
        this.labelTabs = labelTabs;
        this.detailTabs = detailTabs;
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        // pageSize must be at least 1, because updatePage divides and takes remainders by it.
        this.pageSize = this.height / this.lineHeight;
        this.tab = 0;
        this.loadTab();
        this.updatePage();
    }

    private void updatePage() {
        // Pages are numbered from 1. For example, index 10 with pageSize 8 is on page 10 / 8 + 1 =
        // 2.
        this.currentPage = this.selectedIndex / this.pageSize + 1;
        int lastPageItems;
        // With 6 items and pageSize 8, this gives 1 page holding 6 items. With 16 items it gives 2
        // pages, the last holding 8. With 0 items the count is forced to 1 page.
        if (this.itemCount % this.pageSize == 0) {
            this.pageCount = this.itemCount / this.pageSize;
            if (this.pageCount <= 0) {
                this.pageCount = 1;
            }
            lastPageItems = this.pageSize;
        }
        else {
            this.pageCount = this.itemCount / this.pageSize + 1;
            lastPageItems = this.itemCount % this.pageSize;
        }
        // The page label reads "current/count", for example 2/3.
        this.pageText = new StringBuffer().append(this.currentPage).append("/").append(this.pageCount).toString();
        if (this.currentPage == this.pageCount) {
            this.pageItemCount = lastPageItems;
        }
        else {
            this.pageItemCount = this.pageSize;
        }
        // With no items the slices stay as loadTab left them, which is null, so draw shows the
        // empty marker.
        if (this.itemCount <= 0) {
            return;
        }
        this.pageLabels = new String[this.pageItemCount];
        if (this.detailTabs != null) {
            this.pageDetails = new String[this.pageItemCount];
        }
        if (this.valueTabs != null) {
            this.pageValues = new int[this.pageItemCount];
        }
        // Copies the current page's range. For example, page 2 with pageSize 8 and 5 items on that
        // page copies source indexes 8 to 12 into slots 0 to 4.
        for (int first = (this.currentPage - 1) * this.pageSize, end = first + this.pageItemCount, src = first, dst = 0; src < end; ++src, ++dst) {
            this.pageLabels[dst] = this.labels[src];
            if (this.detailTabs != null) {
                this.pageDetails[dst] = this.details[src];
            }
            if (this.valueTabs != null) {
                this.pageValues[dst] = this.values[src];
            }
        }
    }

    private void loadTab() {
        // Dropping the old slices keeps rows from another tab from being drawn.
        this.pageLabels = null;
        this.pageDetails = null;
        this.pageValues = null;
        this.details = null;
        this.labels = null;
        this.values = null;
        this.selectedIndex = 0;
        this.pageRow = 0;
        if (this.valueTabs != null) {
            this.values = this.valueTabs[this.tab];
        }
        this.labels = this.labelTabs[this.tab];
        if (this.detailTabs != null) {
            this.details = this.detailTabs[this.tab];
        }
        this.itemCount = this.labels.length;
    }

    public final void draw(final Graphics graphics) {
        if (this.pageLabels == null) {
            // A null slice means the tab had no items. The clip is widened to the whole 208 by 208
            // area and a centred marker string is drawn instead.
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(0);
            graphics.drawString("空", 104, this.y + 20, 17);
            return;
        }
        this.renderer.drawPage(graphics, this.x, this.y, this.width, this.pageLabels, this.pageDetails, this.pageValues, this.lineHeight, this.pageRow);
    }

    public final void handleKey(final int key) {
        // Keys 4 and 8 step one row with wrap-around, 1 and 2 switch tabs, and 128 and 256 jump a
        // page.
        switch (key) {
            case 4: {
                if (this.itemCount <= 0) {
                    return;
                }
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemCount - 1;
                }
                // The row on the page is the remainder. For example, index 9 with pageSize 8 is
                // row 1.
                this.pageRow = this.selectedIndex % this.pageSize;
                this.updatePage();
                break;
            }
            case 8: {
                if (this.itemCount <= 0) {
                    return;
                }
                ++this.selectedIndex;
                if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex = 0;
                }
                this.pageRow = this.selectedIndex % this.pageSize;
                this.updatePage();
                break;
            }
            // Changing the tab goes through loadTab, so the selection returns to 0.
            case 1: {
                --this.tab;
                if (this.tab < 0) {
                    this.tab = this.tabCount - 1;
                }
                this.loadTab();
                this.updatePage();
                break;
            }
            case 2: {
                ++this.tab;
                if (this.tab > this.tabCount - 1) {
                    this.tab = 0;
                }
                this.loadTab();
                this.updatePage();
                break;
            }
            case 128: {
                if (this.currentPage > 1) {
                    // Lands on the first row of the previous page. For example, index 10, pageSize
                    // 8 and pageRow 2 give 10 - 8 - 2 = 0.
                    this.selectedIndex = this.selectedIndex - this.pageSize - this.pageRow;
                    this.pageRow = 0;
                    this.updatePage();
                    break;
                }
                break;
            }
            case 256: {
                if (this.currentPage < this.pageCount) {
                    // Lands on the first row of the next page. For example, index 3 at row 3 gives
                    // 3 + 8 - 3 = 8.
                    this.selectedIndex = this.selectedIndex + this.pageSize - this.pageRow;
                    this.pageRow = 0;
                    this.updatePage();
                    break;
                }
                break;
            }
            default: {
                return;
            }
        }
        // Only handled keys get here, because the default case returns first.
        UiDraw.resetScroll();
    }

    /**
     * Clamps only from above, to itemCount - 1, or to 0 when empty, then moves pageRow and the
     * page slices to the selection.
     */
    public final void setSelected(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (this.selectedIndex >= this.itemCount) {
            this.selectedIndex = this.itemCount - 1;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
            }
        }
        this.pageRow = this.selectedIndex % this.pageSize;
        this.updatePage();
    }

    /**
     * Jumps straight to the given tab, and loadTab resets the selection to 0.
     */
    public final void selectSet(final int tab) {
        this.tab = tab;
        this.loadTab();
        this.updatePage();
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final String getPageLabel() {
        return this.pageText;
    }

    public final int getCurrentPage() {
        return this.currentPage;
    }

    public final int getPerPage() {
        return this.pageSize;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    public final int getSetIndex() {
        return this.tab;
    }

    public final int getSelectedInPage() {
        return this.pageRow;
    }

    /**
     * Checks only the labels of the current tab.
     */
    public final boolean isEmpty() {
        if (this.labels == null) {
            return true;
        }
        if (this.labels.length == 0) {
            return true;
        }
        return false;
    }


}
