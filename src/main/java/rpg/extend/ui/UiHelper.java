/*
 * Static helpers shared by menus: panel and text drawing, save-slot storage and a vertical text
 * scroller. saveSlot writes GameSave output as the single record of a per-slot record store, while
 * loadSlot and loadSlotInfo read it back through a SaveStore. Slot summaries are kept in the
 * public per-slot arrays. stripHighlightMarks fills highlights with positions that
 * drawHighlightedText colours, so the strip must run first on the same text. scrollOffset and
 * scrollTicks are shared by resetScroll, drawScrollingText and isScrollFinished, so only one
 * scroll animates at a time.
 */
package rpg.extend.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import rpg.extend.game.GameConfig;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameSave;
import rpg.extend.game.GameScreen;
import rpg.gfx.util.GfxUtil;

public final class UiHelper {
    private static boolean inHighlight = false;
    /**
     * Positions in the stripped text, stored as decimal strings, of characters that were between
     * quote marks.
     */
    private static Vector highlights = new Vector();
    private static SaveStore slots = new SaveStore();

    /**
     * Per slot, index 0 or 1, three flags read or set together with the other slot summary arrays
     * below.
     */
    public static boolean[][] slotFlags = new boolean[2][3];

    public static int[] slotPlaces = new int[2];
    public static int[] slotHours = new int[2];
    public static int[] slotMinutes = new int[2];
    public static int[] slotHeroLevels = new int[2];
    /**
     * Pixel distance the scrolled text has moved upward. Starting at fontHeight puts the first
     * line one line higher than after resetScroll.
     */
    private static int scrollOffset = GfxUtil.fontHeight;
    private static int scrollTicks = 0;
    public static final void fillPanel(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        // The arc is w / 3 wide, so the corner radius is w / 6. The rectangle from y + w / 6
        // covers the lower corners, leaving only the top ones rounded. Example: w = 60 gives arcs
        // of 20 and a rectangle starting at y + 10.
        g.fillRoundRect(x, y, w, h, w / 3, w / 3);
        g.fillRect(x, y + w / 6, w, h - w / 6);
    }

    // Removes the quote marks and remembers the positions of the characters between them
    public static String stripHighlightMarks(String text) {
        StringBuffer sb = new StringBuffer();
        int marks = 0;
        highlights.removeAllElements();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ("\u2018".equals(String.valueOf(ch))) {
                marks++;
                inHighlight = true;
            } else if ("\u2019".equals(String.valueOf(ch))) {
                marks++;
                inHighlight = false;
            } else {
                sb.append(ch);
                if (inHighlight) {
                    // Subtracting the marks seen so far gives the index in the returned string.
                    // Example: in "a‘bc’d", b at 2 and c at 3 become 1 and 2 in "abcd".
                    highlights.addElement(String.valueOf(i - marks));
                }
            }
        }
        return sb.toString();
    }

    public static final boolean drawHighlightedText(Graphics g, int x, int y, int charSpacing, int lineHeight,
                                                      String text, int glyphLimit, int perPage, int unused, int page) {
        // The highlight position of glyph i is i + page * perPage * 2, which treats each earlier
        // page as two rows of perPage glyphs. Example: page 1 with perPage 10 gives offset 20.
        int offset = (page * perPage) << 1;
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        int len = text.length();
        int limit = Math.min(len, glyphLimit);
        int cx = x;
        int cy = y;
        for (int i = 0; i < limit; i++) {
            if (highlights.contains(String.valueOf(i + offset))) {
                g.setColor(16550916);
            } else {
                g.setColor(0);
            }
            char ch = text.charAt(i);
            int adv = g.getFont().charWidth(ch);
            // Each glyph is centred in a cell charSpacing wide and anchored top-left (20).
            g.drawChar(ch, cx + ((charSpacing - adv) >> 1), cy, 20);
            // A new row starts after every perPage glyphs.
            if ((i + 1) % perPage == 0) {
                cx = x;
                cy += lineHeight;
            } else {
                cx += charSpacing;
            }
        }
        // Returns true only once glyphLimit reaches the text length, meaning the whole text has
        // been drawn.
        return limit >= len;
    }

    public static final void saveSlot(int slotIndex) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            // GameSave writes into memory first, so the record store gets the bytes in one call.
            GameSave.getInstance().save(out, slotIndex);
            byte[] data = stream.toByteArray();
            String storeName = null;
            // Only slots 0 and 1 have a store name; any other index leaves storeName null.
            switch (slotIndex) {
                case 0:
                    storeName = "JiangHuWai";
                    break;
                case 1:
                    storeName = "JiangHuWai1";
                    break;
                default:
                    break;
            }
            try {
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                // Overwrite the existing record or create the first one
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                records.destroy();
                store.closeRecordStore();
            } catch (Exception e) {
                // GameSave.save has already marked the slot as saved, so the slot list is read
                // back from the stores and shows that this save was lost.
                GameManager.getInstance().view.loadSlots();
            }
            stream.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final boolean loadSlot(int slotIndex) {
        try {
            // An unused slot resets the game data to a fresh state and reports false rather than
            // reading anything.
            if (!GameScreen.isSlotUsed(slotIndex)) {
                resetSaveData();
                return false;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(slots.readRecord(slotIndex));
            DataInputStream in = new DataInputStream(stream);
            // Returns false if reading or parsing the record throws.
            GameSave.getInstance().load(in);
            stream.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static final boolean loadSlotInfo(int slotIndex) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(slots.readRecord(slotIndex));
            DataInputStream in = new DataInputStream(stream);
            // The slot's record must start with three booleans, one int and three bytes, in that
            // order. readByte is signed, so stored values above 127 come back negative.
            int count = slotFlags[slotIndex].length;
            for (int i = 0; i < count; i++) {
                slotFlags[slotIndex][i] = in.readBoolean();
            }
            slotPlaces[slotIndex] = in.readInt();
            slotHours[slotIndex] = in.readByte();
            slotMinutes[slotIndex] = in.readByte();
            slotHeroLevels[slotIndex] = in.readByte();
            stream.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setSlotInfo(int slotIndex, boolean[] flags, int place, int hours, int minutes, int heroLevel) {
        // flags may hold at most three entries, the length of a slotFlags row.
        for (int i = 0; i < flags.length; i++) {
            slotFlags[slotIndex][i] = flags[i];
        }
        slotPlaces[slotIndex] = place;
        slotHours[slotIndex] = hours;
        slotMinutes[slotIndex] = minutes;
        slotHeroLevels[slotIndex] = heroLevel;
    }

    public static final boolean drawWrappedText(Graphics g, String text, int x, int y,
                                                  int charSpacing, int lineHeight, int perPage, int limit) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        int len = text.length();
        // limit is the number of glyphs shown this frame; raising it each frame reveals the text
        // gradually.
        limit = Math.min(len, limit);
        int cx = x;
        int cy = y;
        for (int i = 0; i < limit; i++) {
            char ch = text.charAt(i);
            g.setColor(0);
            int adv = g.getFont().charWidth(ch);
            g.drawChar(ch, cx + ((charSpacing - adv) >> 1), cy, 20);
            if ((i + 1) % perPage == 0) {
                cx = x;
                cy += lineHeight;
            } else {
                cx += charSpacing;
            }
        }
        return limit >= len;
    }

    public static final void resetSaveData() {
        GameSave.getInstance().reset();
        // The config cache is cleared before it is rebuilt, after the save data has been reset.
        GameConfig.clearCache();
        GameConfig.initCache();
    }

    public static final boolean hasSlot(int slotIndex) {
        // A slot exists when its store holds at least one record.
        if (slots.getRecordCount(slotIndex) > 0) {
            return true;
        }
        return false;
    }

    public static void resetScroll() {
        // With an offset of 0, drawScrollingText places the first line at the bottom edge of the
        // view, so the text scrolls in from below.
        scrollOffset = 0;
    }

    public static void drawScrollingText(Graphics g, String text, int indent, int startY, int viewHeight, int color) {
        int lineHeight = GfxUtil.fontHeight;
        // The line width in characters is the screen width minus both indents, divided by the
        // glyph width.
        String[] lines = GfxUtil.splitText(text, (208 - (indent << 1)) / GfxUtil.CHAR_WIDTH);
        int totalLines = lines.length;
        int visibleLines = viewHeight / lineHeight;
        // Text that fits is pinned near the top. Example: viewHeight 40 and lineHeight 12 give 3
        // visible lines and an offset of 36, so the first line is drawn at startY + 4.
        if (totalLines <= visibleLines) scrollOffset = visibleLines * lineHeight;
        // The clip reaches 5 pixels past each indent, so glyphs at the edges are not cut.
        g.setClip(indent - 5, startY, 208 - (indent << 1) + 10, viewHeight);
        for (int i = 0; i < totalLines; i++) {
            g.setColor(color);
            g.drawString(lines[i], indent, startY + viewHeight + i * lineHeight - scrollOffset, 20);
        }
        g.setClip(0, 0, 208, 208);
        if (totalLines > visibleLines) {
            // The tick count alternates between 0 and 1, so the offset grows by 2 pixels every
            // second call.
            if (scrollTicks % 2 == 0) {
                scrollOffset += 2;
                scrollTicks = 0;
            }
            // Once every line has moved above the view, the offset drops to 1 and the text
            // restarts from the bottom.
            if (scrollOffset > lineHeight * totalLines + viewHeight) {
                scrollOffset = 1;
            }
            scrollTicks++;
        }
    }

    public static boolean isScrollFinished(Graphics g, String text, int unused1, int unused2, int unused3, int color) {
        int lineHeight = GfxUtil.fontHeight;
        // Uses a fixed box: the clip is at (25, 52) and is 104 high. Lines start at y 156, its
        // bottom edge, and move up 4 pixels every second call.
        String[] lines = GfxUtil.splitText(text, 148 / GfxUtil.CHAR_WIDTH);
        int totalLines = lines.length;
        g.setClip(25, 52, 158, 104);
        for (int i = 0; i < totalLines; i++) {
            g.setColor(color);
            g.drawString(lines[i], 30, 156 + i * lineHeight - scrollOffset, 20);
        }
        g.setClip(0, 0, 208, 208);
        if (scrollTicks % 2 == 0) {
            scrollOffset += 4;
            scrollTicks = 0;
        }
        // True once the last line has passed above the box. The offset is not reset, so the caller
        // must call resetScroll before the next scroll.
        if (scrollOffset > lineHeight * totalLines + 104) return true;
        scrollTicks++;
        return false;
    }

    public static void drawOptionList(Graphics g, int unused, int startY, String[] labels, int lineHeight, int selIdx, int unused2) {
        for (int i = 0; i < labels.length; i++) {
            if (i == selIdx) {
                // Anchor 17 is HCENTER | TOP, so each label is centred on x = 104. The selected
                // row goes through GfxUtil.drawText with two colours.
                GfxUtil.drawText(g, labels[i], 104, startY + (i * lineHeight), 17, 16777215, 16711731);
            } else {
                g.setColor(0);
                g.drawString(labels[i], 104, startY + (i * lineHeight), 17);
            }
        }
    }

    public static void drawFrameBand(Graphics g, int startY, int height) {
        // Fills a full-width band, then draws rules on its top row and its last row, startY +
        // height - 1.
        GfxUtil.fillBand(g, 0, startY, 208, height, 0);
        g.setColor(8843980);
        g.drawLine(0, startY, 208, startY);
        g.setColor(8843980);
        g.drawLine(0, startY + height - 1, 208, startY + height - 1);
    }


}
