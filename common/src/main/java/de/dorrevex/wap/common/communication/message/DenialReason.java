package de.dorrevex.wap.common.communication.message;

/** Reason, why a connection failed. */
public enum DenialReason {
    /** Nickname is already taken on the server. */
    NICKNAME_TAKEN,
    /** Nickname is not valid. */
    INVALID_NICKNAME,
    /** User has an older (or newer) version than the server. */
    VERSION_MISMATCH
}
