package de.dorrevex.wap.common.datamodel;

/**
 * Persuasion and willpower are per second; the height is the drawn size in pixels.
 */
public enum MinionType {

    PROPHET(4, 8, 40, 50),
    PREACHER(2, 3, 30, 70),
    MINION(1, 2, 24, 80);

    private final int persuasion;
    private final int willpower;
    private final int height;
    private final int speed;

    MinionType(int persuasion, int willpower, int height, int speed) {
        this.persuasion = persuasion;
        this.willpower = willpower;
        this.height = height;
        this.speed = speed;
    }

    public int getPersuasion() {
        return persuasion;
    }

    public int getWillpower() {
        return willpower;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Pixels per second.
     */
    public int getSpeed() {
        return speed;
    }

    public boolean isProphet() {
        return this == PROPHET;
    }
}
