package unnamed;

/**
 * The player's name and whether the last score was sent ("YES") or not ("NO").
 */
final class Config {
    static String submitted = "NO";
    /**
     * Null until load() reads a name from the record store or score entry takes one with key 27.
     */
    static String playerId;
}
