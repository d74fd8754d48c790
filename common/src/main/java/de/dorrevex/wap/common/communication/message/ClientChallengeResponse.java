/*
 * Client reply that states whether a challenge was accepted and carries the challenge bytes.
 */
package de.dorrevex.wap.common.communication.message;

public record ClientChallengeResponse(boolean challengeAccepted, byte[] challenge) implements Message {}
