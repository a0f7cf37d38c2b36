/*
 * Holds the game's fixed English display text and small flag tables as public static arrays,
 * filled once by the static initializer. There are no methods, so any reader indexes the rows
 * directly. Row lengths differ, so each inner index must stay within the row actually chosen.
 */
package jp.co.cymevan.henri_eng;

public final class GameMessages
{
    /**
     * Thirteen rows of text lines. Bracketed tokens such as 【OKIKAE】 are stored literally, and
     * nothing in this class replaces them.
     */
    public static final String[][] MODE_DESCRIPTIONS;
    /**
     * Thirteen 0/1 flags, the same count as the rows of MODE_DESCRIPTIONS and PURCHASE_LABELS. The
     * 1s sit at indices 1, 3, 4, 5, 10 and 11, which are exactly the rows whose first
     * PURCHASE_LABELS entry is non-empty.
     */
    public static final int[] STAGE_HAS_JUMP;
    /**
     * Rows 3, 4 and 5 hold a single label, so reading index [1] on them throws
     * ArrayIndexOutOfBoundsException. Every other row has two entries.
     */
    public static final String[][] PURCHASE_LABELS;
    public static final String[] MODE_HINTS;
    public static final String[] MENU_LABELS;
    /**
     * Six rows. Rows 0, 2 and 4 are fourteen-line clear screens, rows 1 and 5 are seven-line
     * game-over screens with lap lines, and row 3 is a two-line game-over screen without laps.
     */
    public static final String[][] RESULT_MESSAGES;
    
    static {
        MODE_DESCRIPTIONS = new String[][] { { "Thank you for download", "\u201cHenri-Impossible Action Game-\u201d.", "You can play practice mode", "free of charge only once.", "let's enjoy playing \u201cHenri\u201d." }, { "This mode \u3010\u30cf\u3011(life)\u00d799.", "You can play practice mode", "free of charge only once.", "", "", "", "*This mode doesn't have", "clear time measurement." }, { "Collect many \u3010\u661f\u3011 increase in", "number of max life.", "Next need \u3010\u661f\u3011\u00d7\u3010OKIKAE\u3011." }, { "Life recovery as time goes by.", "Or pay your money for", "life recovery to max?" }, { "This mode \u3010\u30cf\u3011(life)\u00d799.", "You can buy this mode.", "*You buy this mode once, you can ", "play this mode any number of time.", "*This mode doesn't have", "clear time measurement." }, { "Can you clear?", "this mode is very difficult.", "You can buy this mode.", "*You buy this mode once, you can ", "play this mode any number of time.", "*Or you can play this mode if you", "clear challange mode. " }, { "" }, { "" }, { "", "Increase in number of max life!", "\u3010\u30cf\u3011\u00d7\u3010OKIKAE2\u3011\u2192\u3010\u30cf\u3011\u00d7\u3010OKIKAE\u3011", "" }, { "", "Life recovery as time goes by.", "Life is max now.", "Let's play!" }, { "\u201cHenri\u201d renew your state of", "purchase concerned with this game.", "", "OK?" }, { "Do you have access to web site of ", "\u201cMeadowlark Games\u201d?" }, { "At ChallengeMode and CrazyMode, ", "you can vie for the fastest", "clear time in \u201dGAME SERVICES\u201d." } };
        STAGE_HAS_JUMP = new int[] { 0, 1, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0 };
        PURCHASE_LABELS = new String[][] { { "", "" }, { "play gratis", "" }, { "", "" }, { "recovery" }, { "buy" }, { "buy" }, { "", "" }, { "", "" }, { "", "" }, { "", "" }, { "Yes", "" }, { "Access", "" }, { "", "" } };
        MODE_HINTS = new String[] { "You can play PracticeMode!", "Lives are complete recovery.", "You can play CrazyMode!" };
        MENU_LABELS = new String[] { "Return to Title", "Continue the game", "Setup" };
        RESULT_MESSAGES = new String[][] { { "", "CHALLANGE MODE CLEAR!", "", "CLEAR TIME", "\u3010CLEARTIME\u3011", "", "(1st STAGE LAP \u30101stCLEARTIME\u3011)", "(2nd STAGE LAP \u30102ndCLEARTIME\u3011)", "(3rd STAGE LAP \u30103rdCLEARTIME\u3011)", "(4th STAGE LAP \u30104thCLEARTIME\u3011)", "", "THANK YOU FOR PLAYING!", "", "-meadowlark games-" }, { "\u3010STAGENAME\u3011", "GAME OVER", "", "(1st STAGE LAP \u30101stCLEARTIME\u3011)", "(2nd STAGE LAP \u30102ndCLEARTIME\u3011)", "(3rd STAGE LAP \u30103rdCLEARTIME\u3011)", "(4th STAGE LAP \u30104thCLEARTIME\u3011)" }, { "", "PRACTICE MODE CLEAR!", "", "", "", "", "", "", "", "", "", "THANK YOU FOR PLAYING!", "", "-meadowlark games-" }, { "\u3010STAGENAME\u3011", "GAME OVER" }, { "", "CRAZY MODE CLEAR!!", "", "CLEAR TIME", "\u3010CLEARTIME\u3011", "", "(1st STAGE LAP \u30101stCLEARTIME\u3011)", "(2nd STAGE LAP \u30102ndCLEARTIME\u3011)", "(3rd STAGE LAP \u30103rdCLEARTIME\u3011)", "(4th STAGE LAP \u30104thCLEARTIME\u3011)", "", "THANK YOU FOR PLAYING!", "", "-meadowlark games-" }, { "\u3010STAGENAME\u3011", "GAME OVER", "", "(1st STAGE LAP \u30101stCLEARTIME\u3011)", "(2nd STAGE LAP \u30102ndCLEARTIME\u3011)", "(3rd STAGE LAP \u30103rdCLEARTIME\u3011)", "(4th STAGE LAP \u30104thCLEARTIME\u3011)" } };
    }
}
