package de.dorrevex.wap.common.datamodel;

/**
 * Row and column of a game field element; equal positions are equal keys.
 */
public record GameFieldElementPosition(int row, int column) {
}
