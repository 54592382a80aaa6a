package unnamed;

/**
 * The level the player is on; a return to the main menu sets it back to 0.
 */
final class Progress {
    /**
     * Static, so it outlives scenes; it starts at 0.
     */
    static int level;
}
