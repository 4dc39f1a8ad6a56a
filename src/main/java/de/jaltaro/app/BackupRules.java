/*
 * Pure decisions without Android dependencies. unchanged treats a file as already backed up only
 * when the remote copy is non-empty and size, hash and tag all match the manifest; a null local
 * tag always counts as changed. exactBlock accepts a block only when the received index equals the
 * expected one.
 */
package de.jaltaro.app;

/** Small pure rules used by the backup. */
public final class BackupRules {
    public static boolean unchanged(long remoteSize, long localSize, long manifestSize,
                                    String localSha, String manifestSha, String localTag,
                                    String manifestTag) {
        return remoteSize > 0L && localSize == manifestSize && localSha.equals(manifestSha)
            && localTag != null && localTag.equals(manifestTag);
    }

    public static boolean exactBlock(int expectedIndex, int receivedIndex) {
        return expectedIndex == receivedIndex;
    }
}
