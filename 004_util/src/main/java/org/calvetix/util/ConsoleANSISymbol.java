package org.calvetix.util;

/**
 * Provides a collection of ANSI symbols through Unicode character codes to for outputting cool messages into the console thingy.
 *
 */
public enum ConsoleANSISymbol {
    /**
     * Left arrow.
     */
    LEFT_ARROW('\u2190'),

    /**
     * Up arrow.
     */
    UP_ARROW('\u2191'),

    /**
     * Right arrow.
     */
    RIGHT_ARROW('\u2192'),

    /**
     * Down arrow.
     */
    DOWN_ARROW('\u2193'),

    /**
     * White right-pointing triangle.
     */
    WHITE_RIGHT_POINTING_TRIANGLE('\u25B7'),

    /**
     * Black right-pointing pointer.
     */
    BLACK_RIGHT_POINTING_POINTER('\u25BA'),

    /**
     * White heavy check mark.
     */
    WHITE_HEAVY_CHECK_MARK('\u2705'),

    /**
     * Check mark.
     */
    CHECK_MARK('\u2713'),

    /**
     * Heavy check mark.
     */
    HEAVY_CHECK_MARK('\u2714'),

    /**
     * Cross mark.
     */
    CROSS_MARK('\u274C'),

    /**
     * Dashed triangle-headed rightwards arrow.
     */
    DASHED_TRIANGLE_HEADED_RIGHTWARDS_ARROW('\u279F'),

    /**
     * Rightwards arrowhead.
     */
    RIGHTWARDS_ARROWHEAD('\u27A4'),

    /**
     * Light left tortoise shell bracket ornament.
     */
    LIGHT_LEFT_TORTOISE_SHELL_BRACKET_ORNAMENT('\u2772'),

    /**
     * Light right tortoise shell bracket ornament.
     */
    LIGHT_RIGHT_TORTOISE_SHELL_BRACKET_ORNAMENT('\u2773'),

    /**
     * Full block.
     */
    FULL_BLOCK('\u2588'),

    /**
     * Box drawings light vertical.
     */
    BOX_DRAWINGS_LIGHT_VERTICAL('\u2502'),

    /**
     * Box drawings light down and right.
     */
    BOX_DRAWINGS_LIGHT_DOWN_AND_RIGHT('\u250C'),

    /**
     * Box drawings light up and left.
     */
    BOX_DRAWINGS_LIGHT_UP_AND_LEFT('\u2518'),

    /**
     * Beamed sixteenth notes.
     */
    BEAMED_SIXTEENTH_NOTES('\u266C');

    /**
     * Every listed code point lies in the Basic Multilingual Plane, so one UTF-16 char holds each
     * symbol and no surrogate pairs are needed.
     */
    private final char code;

    ConsoleANSISymbol(final char code) {
        this.code = code;
    }

    /**
     * Returns the Unicode character code.
     *
     * @return The Unicode character code.
     */
    public char getUnicode() {
        // Returns the raw character, not an escape sequence. Whether it renders depends on the
        // console's encoding and font.
        return this.code;
    }
}
