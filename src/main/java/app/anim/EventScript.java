package app.anim;

import java.io.DataInputStream;

import rpg.extend.game.GameSave;
import rpg.extend.script.ByteReader;

/**
 * Script defining a gameplay event with conditions and actions.
 * Conditions are compared against the current game state.
 */
public final class EventScript {

    /**
     * The row picks the source (0 party command, 1 extra counters). The column picks the test
     * against the stored value: 0 greater than, 1 equal, 2 less than.
     */
    private boolean[][] enabled = new boolean[3][3];
    private byte[][] values = new byte[3][3];

    /** Event type identifier */
    private byte kind;

    /** Byte-code actions of this event */
    private ByteReader[] actions;

    /** Returns the event type id */
    public final byte getKind() {
        return kind;
    }

    /**
     * Evaluates all enabled conditions against the current game state.
     * Party commands compared first, then extra counters.
     */
    public final boolean checkConditions() {
        GameSave gs = GameSave.getInstance();

        // evaluate conditions on party commands
        int[] party = gs.getPartyCommands();
        for (int i = 0; i < 3; i++) {
            if (enabled[0][i]) {
                int val = values[0][i];
                boolean ok = false;
                switch (i) {
                    // Only the first party command is compared.
                    case 0: ok = party[0] >  val; break;
                    case 1: ok = party[0] == val; break;
                    case 2: ok = party[0] <  val; break;
                }
                // Every enabled condition must hold; with none enabled the check passes.
                if (!ok) return false;
            }
        }

        // evaluate conditions on extra counters
        for (int i = 0; i < 3; i++) {
            if (enabled[1][i]) {
                int val = values[1][i];
                boolean ok = false;
                switch (i) {
                    // The value packs a counter index and a threshold. Example: val 13 tests
                    // extraCounts[2] against 3.
                    case 0: ok = gs.extraCounts[val / 5] >  val % 5; break;
                    case 1: ok = gs.extraCounts[val / 5] == val % 5; break;
                    case 2: ok = gs.extraCounts[val / 5] <  val % 5; break;
                }
                if (!ok) return false;
            }
        }
        return true;
    }

    /** Returns the sequence of byte-code actions */
    public final ByteReader[] getActions() {
        return actions;
    }

    /**
     * Reads an EventScript from stream.
     * Format: condition flags/values, a skipped byte, event kind, action list.
     * Returns null if reading fails.
     */
    public static EventScript read(DataInputStream in) {
        EventScript script = new EventScript();
        boolean[][] enabled = script.enabled;
        byte[][] values = script.values;

        try {
            // conditions
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    enabled[i][j] = in.readBoolean();
                    if (enabled[i][j]) {
                        // A value byte follows only a true flag; disabled slots keep 0.
                        values[i][j] = in.readByte();
                    }
                }
            }
            in.readByte(); // skipped

            // event type
            script.kind = in.readByte();

            // actions
            byte count = in.readByte();
            // The count is a signed byte. A negative count throws, and the whole read then yields
            // null.
            script.actions = new ByteReader[count];
            for (int i = 0; i < count; i++) {
                if ((script.actions[i] = ByteReader.read(in)) == null) return null;
            }
        } catch (Exception ex) {
            // Any failure, including running out of input, discards the partly built script.
            return null;
        }
        return script;
    }

    /** Private constructor (use read() to build) */
    private EventScript() {}
}
