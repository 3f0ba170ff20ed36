/*
 * Common contract for menu tabs: init rebuilds, update handles input, paint draws.
 */
package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

public interface MenuScreen {
    void update();
    
    void paint(final Graphics p0);
    
    void init();
}
