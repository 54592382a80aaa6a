package unnamed;

/**
 * A unit in one of the six windows, or the player's cursor. Goons (kind 1) and hostages (kind 0)
 * are drawn from sprite strips: the goon strip has 4 frames and the hostage strip 3.
 */
final class Soldier {
    /**
     * One unit per window.
     */
    static final int count = 6;
    static final int goonWidth = 30;
    static final int hostageWidth = 30;
    static final int frameHeight = 40;
    static final int goonOffset = 0;
    static final int hostageOffset = 0;
    int posX;
    int posY;
    boolean selected;
    boolean active;
    boolean alive;
    boolean resting;
    int kind;
    int health;
    int age;
    int lifetime;
    boolean aiming;
    int aimTime;
    int fireDelay;
    int shots;
    boolean hit;
    boolean dying;
    boolean flashing;
    int flashTicks;
    int goonFrame;
    int hostageFrame;
    boolean armorBonus;
    boolean healthBonus;
    boolean ammoBonus;

    /**
     * The cursor: only its selected flag is used.
     */
    Soldier(GameScene scene) {
    }

    /**
     * The unit of one window, inactive until spawnUnit.
     */
    Soldier(byte window) {
        // The window argument is not stored.
        this.reset();
    }

    /**
     * A unit lives 16 ticks and a goon fires after 10. Spawns come every 8 ticks or more, so no
     * more than two units are active when the next spawns, and spawnUnit finds a free column and
     * frame.
     */
    void reset() {
        this.active = false;
        this.alive = true;
        // -1 is neither hostage (0) nor goon (1).
        this.kind = -1;
        this.health = 0;
        this.age = 0;
        this.lifetime = 16;
        this.aiming = false;
        this.aimTime = 0;
        this.fireDelay = 10;
        this.shots = 0;
        this.hit = false;
        this.dying = false;
        this.flashing = false;
        this.flashTicks = 0;
        // -1 means no sprite frame is taken yet.
        this.goonFrame = -1;
        this.hostageFrame = -1;
        this.armorBonus = false;
        this.healthBonus = false;
        this.ammoBonus = false;
    }
}
