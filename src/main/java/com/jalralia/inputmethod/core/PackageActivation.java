/*
 * Swaps a pending package file into the place of the current one, keeping the old file beside it
 * under a ".previous" name until the metadata commit succeeds. A leftover backup marks an
 * interrupted swap: replace refuses to run while one exists, so recover must settle it first.
 */
package com.jalralia.inputmethod.core;

import java.io.File;
import java.io.IOException;

/** Crash-safe local package replacement with previous-file recovery. */
public final class PackageActivation {
    public interface Check { boolean matches(File file); }
    public interface Commit { void run() throws IOException; }

    public static File backup(File pending) {
        // For example, "pkg.bin" gets the backup "pkg.bin.previous".
        return new File(pending.getPath() + ".previous");
    }

    public static void recover(File current, Check acceptable) throws IOException {
        File previous = backup(current);
        if (!previous.exists()) return;
        // A current file that passes the check means activation finished, so only the backup is
        // dropped.
        if (current.isFile() && acceptable.matches(current)) {
            previous.delete();
            return;
        }
        // Otherwise the current file is incomplete and is removed so the backup can be renamed
        // back into its place.
        if (current.exists() && !current.delete()) {
            throw new IOException("Cannot discard incomplete package");
        }
        if (!previous.renameTo(current)) throw new IOException("Cannot restore prior package");
    }

    /** Metadata must commit with the new package; otherwise the prior package is restored. */
    public static void replace(File pending, File current, Commit commitMetadata) throws IOException {
        File previous = backup(current);
        // A leftover backup belongs to an unrecovered earlier swap, and this method would rename
        // over it.
        if (previous.exists()) throw new IOException("Prior package recovery required");
        boolean hadCurrent = current.exists();
        if (hadCurrent && !current.renameTo(previous)) throw new IOException("Cannot retain prior package");
        boolean activated = false;
        try {
            if (!pending.renameTo(current)) throw new IOException("Cannot activate pending package");
            // Set only once current holds the new package, so the rollback deletes current only in
            // that case.
            activated = true;
            commitMetadata.run();
        } catch (IOException | RuntimeException error) {
            if (activated && current.exists() && !current.delete()) {
                throw new IOException("Cannot discard failed package", error);
            }
            // With no prior package, the rollback leaves current absent.
            if (hadCurrent && !previous.renameTo(current)) {
                throw new IOException("Cannot restore prior package", error);
            }
            throw error;
        }
        // The backup is dropped only after the metadata has committed.
        if (hadCurrent) previous.delete();
    }
}
