package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

public interface PageRenderer {
    /**
     * Draws one page. details and values may be null, and p8 is the selected row.
     */
    void drawPage(final Graphics p0, final int p1, final int p2, final int p3, final String[] p4, final String[] p5, final int[] p6, final int p7, final int p8);
}
