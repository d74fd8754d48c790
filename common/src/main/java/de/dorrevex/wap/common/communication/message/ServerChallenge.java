package de.dorrevex.wap.common.communication.message;

/**
 * Server to client: bytes the client signs with its private key and sends back in a
 * ClientChallengeResponse.
 */
public record ServerChallenge(byte[] challenge) implements Message {

    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
}
