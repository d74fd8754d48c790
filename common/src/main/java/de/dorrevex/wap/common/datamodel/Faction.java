/*
 * The three sides a minion or field belongs to, each with a color name.
 */
package de.dorrevex.wap.common.datamodel;

public enum Faction {

    NEUTRAL("grey"),
    PLAYER1("orange"),
    PLAYER2("blue");

    private final String color;

    Faction(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
