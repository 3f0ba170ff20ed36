package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

import rpg.extend.menu.ItemList;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameScene2;
import rpg.extend.ui.UiDraw;

/**
 * 界面管理
 */
public final class ScreenManager {
    // 状态
    private int mode;

    // 界面数组
    private static Screen[] screens;

    // 当前索引
    public static int currentIndex;

    // 交易场景
    public final void init(ItemList buyList, ItemList sellList, int flag) {
        mode = 0;
        currentIndex = 6;
        // Slot 6 is filled only here. Each trade replaces the previous TradeScreen, and
        // showScreen(6) falls back to 0 until this has run.
        screens[6] = new TradeScreen(buyList, sellList, flag);
        screens[6].init();
    }

    // 得到菜单界面
    public final MenuScreen getMenuScreen() {
        return (MenuScreen) screens[4];
    }

    // 得到商店界面
    public final ShopScreen getShopScreen() {
        return (ShopScreen) screens[3];
    }

    // 展示界面
    public static final void showScreen(int index) {
        currentIndex = index;
        // An empty slot sends the display back to screen 0 instead of initialising nothing.
        if (screens[currentIndex] == null) {
            currentIndex = 0;
            System.out.print("该界面正在制作");
            return;
        } else {
            screens[currentIndex].init();
            return;
        }
    }

    // 绘制
    public final void paint(Graphics g) {
        // Update runs after paint, so any state change it makes shows on the next frame.
        screens[currentIndex].paint(g);
        screens[currentIndex].update();
        UiDraw.drawTitle(g, 12, 13);
    }

    // 获取实例
    public static final ScreenManager getInstance() {
        // Every call, not only the first, resets to start screen 5 and re-initialises it.
        if(instance == null) instance = new ScreenManager();
        instance.mode = 0;
        currentIndex = 5;
        screens[5].init();
        return instance;
    }

    public static void handleKey(int flag) {

        // After closeAll the key is still handled, so a left or right key in the same frame moves
        // away from index 0.
        if (GameManager.hasFlagC()) closeAll();
        switch (flag) {
            case 1:
                if (currentIndex > 0) currentIndex--;
                else currentIndex = UiDraw.barColors.length - 1;
                showScreen(currentIndex);
                break;
            case 2:
                if (currentIndex < UiDraw.barColors.length - 1) currentIndex++;
                else currentIndex = 0;
                showScreen(currentIndex);
                break;
            default:
                break;
        }

        GameManager.clearFlags();
    }

    static final void closeAll() {
        GameScene2.getCurrent().resetState();
        currentIndex = 0;
    }

    private ScreenManager() {
        // The array is static but built here, so screens exist only after the first getInstance.
        screens = new Screen[7];
        screens[0] = new FirstTabScreen();
        screens[1] = new EquipScreen();
        screens[2] = new ThirdTabScreen();
        screens[3] = new ShopScreen();
        screens[4] = new MenuScreen();
        screens[5] = new StartScreen();
    }

    private static ScreenManager instance;
}
