package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

public interface PageRenderer {
    /**
     * Draws one page. details and values may be null, and selectedRow is the selected row.
     */
    void drawPage(final Graphics g, final int x, final int y, final int width, final String[] labels, final String[] details, final int[] values, final int lineHeight, final int selectedRow);
}
