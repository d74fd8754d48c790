package de.dorrevex.wap.common.communication.dto;

/**
 * A version such as 1.0.0; client and server must have equal ones.
 */
public record ProgramVersion(int major, int minor, int patch) {

    public static ProgramVersion fromString(String version) {
        String[] parts = version.trim().split("\\.");
        return new ProgramVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
