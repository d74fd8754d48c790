package de.dorrevex.wap.common;

import java.util.regex.Pattern;

/**
 * Values that client and server share.
 */
public final class CommonValues {

    /**
     * 3 to 11 letters, digits, '_' or '-'.
     */
    public static final Pattern ALLOWED_NICKNAMES = Pattern.compile("[A-Za-z0-9_-]{3,11}");

    public static final int GAME_FIELD_ROWS = 4;
    public static final int GAME_FIELD_COLUMNS = 6;

    private CommonValues() {
    }

    /**
     * The majority of the fields that are not locked: 13 of the 24 fields of an unlocked map.
     * Locked fields count for nobody, so they lower the number.
     */
    public static int getNumberOfFieldsToWin(int lockedFields) {
        return (GAME_FIELD_ROWS * GAME_FIELD_COLUMNS - lockedFields) / 2 + 1;
    }
}
