/*
 * Holds the seven menu screens in a static array and forwards painting and input to the one at
 * currentIndex. getInstance builds the singleton, whose constructor fills slots 0 to 5, and starts
 * on screen 5; slot 6, the trade screen, is filled only by init. showScreen calls the new screen's
 * init, and handleKey wraps left and right over the tab icons.
 */
package rpg.extend.menu;

import javax.microedition.lcdui.Graphics;

import rpg.menu.model.ListModel;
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
    private static MenuScreen[] screens;

    // 当前索引
    public static int currentIndex;

    // 交易场景
    public final void init(ListModel buyList, ListModel sellList, int shopType) {
        mode = 0;
        currentIndex = 6;
        // A new TradeScreen is built for each shop visit with its buy and sell lists.
        screens[6] = new TradeScreen(buyList, sellList, shopType);
        screens[6].init();
    }

    // 得到任务界面
    public final QuestDialog getQuestDialog() {
        return (QuestDialog) screens[4];
    }

    // 得到物品界面
    public final ItemMenu getItemMenu() {
        return (ItemMenu) screens[3];
    }

    // 展示界面
    public static final void showScreen(int index) {
        currentIndex = index;
        // An empty slot falls back to screen 0 without calling its init.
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
        // update runs after paint, so input handled in one frame shows on the next.
        screens[currentIndex].paint(g);
        screens[currentIndex].update();
        UiDraw.drawFooter(g, 12, 13);
    }

    // 获取实例
    public static final ScreenManager getInstance() {
        // Only the first call resets to start screen 5 and initialises it; later calls keep the
        // current screen.
        if(instance != null) return instance;
        instance = new ScreenManager();
        instance.mode = 0;
        currentIndex = 5;
        screens[5].init();
        return instance;
    }

    public static void handleKey(int flag) {

        // Closing does not return, so a left or right flag in the same call still moves to another
        // screen.
        if (GameManager.isBackKey()) closeAll();
        switch (flag) {
            case 1:
                // Wraps over UiDraw.iconIds; with five icons, left from 0 goes to 4.
                if (currentIndex > 0) currentIndex--;
                else currentIndex = UiDraw.iconIds.length - 1;
                showScreen(currentIndex);
                break;
            case 2:
                if (currentIndex < UiDraw.iconIds.length - 1) currentIndex++;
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
        screens = new MenuScreen[7];
        screens[0] = new StatusMenu();
        screens[1] = new EquipScreen();
        screens[2] = new SkillPanel();
        screens[3] = new ItemMenu();
        screens[4] = new QuestDialog();
        screens[5] = new MainMenuScreen();
    }

    private static ScreenManager instance;
}
