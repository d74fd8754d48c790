package de.dorrevex.wap.common.communication.dto;

import de.dorrevex.wap.common.datamodel.GameFieldElementPosition;
import de.dorrevex.wap.common.gamefield.GameFieldElement;

import java.util.List;

/**
 * The game field as it travels: index i of the positions pairs with index i of the elements.
 */
public record GameFieldTransferObject(List<GameFieldElementPosition> gameFieldElementPositions,
                                      List<GameFieldElement> gameFieldElements, int rows, int columns) {
}
