package de.dorrevex.wap.common.communication.message;

import de.dorrevex.wap.common.communication.dto.ProgramVersion;

/**
 * Client to server: registers the nickname with the client's version and public key (X.509).
 */
public record RegisterRequest(String nickname, ProgramVersion version, byte[] publicKey) implements Message {
}
