/*
 * Shows one modal message at a time and ends it by calling release(): a dialogue that types out
 * page by page (mode 0), a centred box that closes after a frame countdown or a confirm key (mode
 * 1), a choice list closed by confirm (mode 2), and scrolling wait text that closes when scrolling
 * finishes (mode 4). Each show method sets mode and precomputes layout. render, called each frame,
 * then draws and polls GameManager key flags. One lazily created instance is shared, and
 * getInstance rebinds its callback on every call.
 */
package rpg.extend.ui;

import javax.microedition.lcdui.Graphics;

import app.animation.Animation;
import app.input.KeyQueue;
import rpg.pathfinding.Callback;
import rpg.pathfinding.CallbackSlot;
import rpg.gfx.util.GfxUtil;
import rpg.extend.game.GameManager;

/**
 * 消息窗。
 * 管理对话、倒计时提示、滚动等待、多选择等多种消息弹窗，
 * 支持逐字显示效果和按键翻页。
 */
public final class MessageWindow extends CallbackSlot {

    /**
     * Picks the branch in render. Any value without a branch prints an error string on every
     * frame.
     */
    private int mode;
    private static MessageWindow instance;

    // ── 消息内容 ──
    private int itemId;
    /**
     * The trimmed speaker name, whose length sizes and places the name box.
     */
    private String text;
    /**
     * 2 puts the name box on the left and 4 on the right. Text is drawn the same way for both.
     */
    private int alignment;
    /**
     * Pages of dialogue, fixed at 100 entries, so showMessage needs text that splits into at most
     * 100 pages.
     */
    private String[] lines;

    // ── 逐行显示状态 ──
    private int lineCount;
    /**
     * Index of the current page in lines.
     */
    private int lineIndex;
    /**
     * Characters typed so far on the current page. It grows by 2 each frame and by 12 on a confirm
     * frame.
     */
    private int charOffset;
    /**
     * Result of drawHighlightedText, checked on confirm to decide whether to turn the page or keep
     * typing.
     */
    private boolean lineReady;

    // ── 消息块布局 ──
    private int panelX;
    /**
     * The panel spans the full width along the bottom of the 208-px screen.
     */
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Characters per text row. A page holds charsPerLine * linesPerPage characters.
     */
    private int charsPerLine;
    private int lineX;
    private int lineY;
    private int linesPerPage;
    /**
     * Centre of the speaker name, used with HCENTER drawing.
     */
    private int nameX;
    private int nameY;

    // ── 状态 ──
    private boolean closed;

    // ── 倒计时 ──
    private String caption;
    /**
     * Box for the countdown message, centred on screen.
     */
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int textX;
    private int textY;
    /**
     * Characters per wrapped row inside the countdown box.
     */
    private int wrapWidth;
    private int lineTotal;
    /**
     * Frames left before a timed box closes.
     */
    private int countdown;
    /**
     * When true, the box ignores countdown and waits for confirm.
     */
    private boolean untimed;

    // ── 滚动等待 ──
    private String waitText;
    /**
     * Last result of isScrollFinished.
     */
    private boolean waitFinished;

    // ── 选择模式 ──
    private int choiceX;
    private int choiceY;
    /**
     * Vertical spacing in px between choice rows.
     */
    private int choiceRowHeight;
    private String[] choices;
    /**
     * Number of rows drawn, which can be fewer than the array length.
     */
    private int choiceCount;

    /**
     * The panel is 2 * fontHeight + 22 px tall and sits flush with the screen bottom. Text rows
     * start 13 px in, leaving 13 px each side. For example, CHAR_WIDTH 12 gives (208 - 26) / 12 =
     * 15 characters per row.
     */
    private MessageWindow() {
        this.lines = new String[100];
        this.countdown = 0;
        this.untimed = false;
        this.panelHeight = (GfxUtil.fontHeight << 1) + 20 + 2;
        this.panelX = 0;
        this.panelY = 208 - this.panelHeight;
        this.panelWidth = 208;
        this.linesPerPage = 2;
        this.lineY = this.panelY + 10;
        this.lineX = 13;
        this.charsPerLine = (this.panelWidth - 26) / GfxUtil.CHAR_WIDTH;
    }

    /**
     * Must be called every frame. Typing progress, countdowns and scroll state all advance only
     * here.
     */
    public final void render(Graphics g) {
        switch (mode) {
        case 0: // NPC说话
            int nameWidth = (text.length() * GfxUtil.CHAR_WIDTH) + 6;
            // With an NPC id, the name box follows alignment 2 or 4, and any other alignment draws
            // no box. With id -1, the box is always on the left.
            if (itemId != -1) {
                switch (alignment) {
                case 2:
                    UiDraw.drawShadowedPanel(g, 0, nameY - 2, nameWidth, GfxUtil.fontHeight + 4);
                    break;
                case 4:
                    UiDraw.drawShadowedPanel(g, 208 - nameWidth, nameY - 2, nameWidth, GfxUtil.fontHeight + 4);
                    break;
                }
            } else {
                UiDraw.drawShadowedPanel(g, 0, nameY - 2, nameWidth, GfxUtil.fontHeight + 4);
            }
            GfxUtil.drawText(g, text, nameX, nameY, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
            UiDraw.drawInsetBox(g, 0, panelY, panelWidth, panelHeight, alignment);
            int drawX = lineX;
            switch (alignment) {
            case 2: // 左对齐
                lineReady = UiHelper.drawHighlightedText(g, drawX, lineY, GfxUtil.CHAR_WIDTH, GfxUtil.fontHeight, lines[lineIndex], charOffset, charsPerLine, 0, lineIndex);
                break;
            case 4: // 右对齐
                lineReady = UiHelper.drawHighlightedText(g, drawX, lineY, GfxUtil.CHAR_WIDTH, GfxUtil.fontHeight, lines[lineIndex], charOffset, charsPerLine, 0, lineIndex);
                break;
            }
            // Typing speed, 2 characters per frame, applied after drawing.
            charOffset += 2;
            // Key flags are polled only while closed is false.
            if (!closed) {
                int flags = GameManager.getFlags();
                switch (flags) {
                case 16: // 按键
                    charOffset += 10;
                    // Confirm on a page that is not fully shown only speeds up typing. On a fully
                    // shown page it turns to the next page, or calls release() on the last one.
                    if (lineReady) {
                        if (lineIndex < lineCount - 1) {
                            advanceLine();
                            break;
                        } else {
                            release();
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            break;

        case 1: // 倒计时文本框
            UiDraw.drawFramedPanel(g, boxX, boxY, boxWidth, boxHeight);
            UiHelper.drawWrappedText(g, caption, textX, textY, GfxUtil.CHAR_WIDTH, GfxUtil.fontHeight, wrapWidth, caption.length());
            // The flags are read before the queue is reset, so the queue is cleared every frame in
            // this mode.
            int flags = GameManager.getFlags();
            KeyQueue.getInstance().reset();

            // An untimed box closes only on flag 16. A timed box ignores keys and closes once
            // countdown drops below 0; for example, 3 closes on the fourth frame.
            if (untimed) {
                if (flags == 16) {
                    release();
                    break;
                }
            } else {
                countdown--;
                if (countdown < 0) {
                    countdown = 0;
                    release();
                    break;
                }
            }
            break;
        case 2: // 选择
            // The band starts 5 px above the first row and is 20 px taller than the rows.
            UiHelper.drawFrameBand(g, choiceY - 5, choiceCount * choiceRowHeight + 20);
            for (int i = 0; i < choiceCount; i++) {
                GfxUtil.drawText(g, choices[i], choiceX, choiceY + (i * choiceRowHeight), Graphics.HCENTER | Graphics.TOP, 0, 16777215);
            }
            // Confirm releases the window; the flags are cleared every frame either way.
            if (GameManager.isConfirmKey()) {
                release();
            }
            GameManager.clearFlags();
            break;

        case 4: // 滚动中
            // Draws the wait text at fixed settings and closes the window on the frame that
            // scrolling reports finished.
            waitFinished = UiHelper.isScrollFinished(g, waitText, 30, 52, 104, 16777215);
            if (waitFinished) {
                release();
            }
            break;
        default:
            System.out.print("错误Message风格");
            break;
        }
    }

    /**
     * Creates the single instance lazily and binds the caller's callback on each call, so the
     * latest caller gets the release.
     */
    public static final MessageWindow getInstance(Callback newCallback) {
        if (instance == null) {
            instance = new MessageWindow();
        }
        instance.callback = newCallback;
        return instance;
    }

    // ── 消息入口 ──

    /**
     * 显示 NPC 对话或旁白文本。
     */
    public final void showMessage(int npcId, String speakerName, String rawText, int preOffset, int align) {
        mode = 0;
        this.alignment = align;
        this.itemId = npcId;
        text = speakerName.trim();
        if (npcId != -1) {
            Animation.getAnimation(npcId);
        }
        text.length();
        // Left alignment centres the name half its width plus 3 px from the left edge, and right
        // alignment mirrors that from panelWidth.
        if (align == 2) {
            nameX = ((GfxUtil.CHAR_WIDTH * text.length()) / 2) + 3;
        } else {
            nameX = (panelWidth - ((GfxUtil.CHAR_WIDTH * text.length()) / 2)) - 3;
        }
        // Puts the name one font height plus 8 px above the panel, matching the name box drawn at
        // nameY - 2.
        nameY = (panelY - GfxUtil.fontHeight) - 8;
        // The text passes through stripHighlightMarks before being cut into pages.
        String cleaned = UiHelper.stripHighlightMarks(rawText);
        lineCount = 0;
        int totalLength = cleaned.length();
        // One page holds two rows. The do-while always stores at least one page, so empty text
        // gives one empty page. For example, 40 characters with pageSize 30 give pages 0-30 and
        // 30-40.
        int pageSize = charsPerLine * linesPerPage;
        int pos = 0;
        int end;
        do {
            end = Math.min(pos + pageSize, totalLength);
            lines[lineCount++] = cleaned.substring(pos, end);
            pos = end;
        } while (end < totalLength);
        // Starts from -1 so that advanceLine lands on page 0 with the typing state reset.
        lineIndex = -1;
        advanceLine();
        KeyQueue.getInstance().reset();
        closed = false;
    }

    /**
     * 推进到下一行，重置打字进度。
     */
    private final void advanceLine() {
        // Callers check lineIndex < lineCount - 1 first, so this never steps past the last page.
        lineIndex++;
        charOffset = 0;
        lineReady = false;
    }

    /**
     * 显示带倒计时的文本框；帧数不大于0时等待按键关闭。
     *
     * @param text 显示文本
     */
    public final void showCountdown(String text, int fps) {
        // A value of 0 or below makes the box untimed, closed only by confirm.
        this.countdown = fps;
        if (fps <= 0) {
            this.untimed = true;
        } else {
            this.untimed = false;
        }
        this.mode = 1;
        this.caption = text;
        int lineHeight = GfxUtil.fontHeight;
        this.boxWidth = 156;
        // Characters per row after one character of margin each side. With CHAR_WIDTH 12, that is
        // (156 - 24) / 12 = 11.
        this.wrapWidth = (this.boxWidth - (GfxUtil.CHAR_WIDTH << 1)) / GfxUtil.CHAR_WIDTH;
        // Row count is length / wrapWidth + 1. With 11 per row, 10 characters give 1 row, and
        // exactly 11 also give 2.
        this.lineTotal = (text.length() / this.wrapWidth) + 1;
        this.boxHeight = (lineHeight << 1) + (GfxUtil.fontHeight * this.lineTotal);
        this.boxX = (208 - this.boxWidth) / 2;
        this.boxY = (208 - this.boxHeight) / 2;
        // A single row is centred by adding half the unused row width to the one-character margin,
        // and longer text starts at that margin.
        if (this.lineTotal == 1) {
            this.textX = this.boxX + (((this.wrapWidth - text.length()) * GfxUtil.CHAR_WIDTH) / 2) + GfxUtil.CHAR_WIDTH;
        } else {
            this.textX = this.boxX + GfxUtil.CHAR_WIDTH;
        }
        this.textY = this.boxY + lineHeight;
        // Clears queued keys so a press from before opening does not close an untimed box at once.
        KeyQueue.getInstance().reset();
    }

    /**
     * 显示滚动等待文本，滚动结束后关闭。
     *
     * @param text 等待文本
     */
    public final void showWaiting(String text) {
        // Resets the shared scroll state so the new text scrolls from its start.
        UiHelper.resetScroll();
        this.mode = 4;
        this.waitText = text;
        this.waitFinished = false;
    }

    /**
     * 显示选择分支菜单，确认后关闭。
     *
     * @param choiceList 选项数组
     * @param count 选项数量
     */
    public final void showChoices(String[] choiceList, int count) {
        // Fixed layout: centred at x 104, with rows starting at y 69 and spaced 20 px apart.
        this.mode = 2;
        this.choiceCount = count;
        this.choiceX = 104;
        this.choiceY = 69;
        this.choiceRowHeight = 20;
        this.choices = choiceList;
    }
}
