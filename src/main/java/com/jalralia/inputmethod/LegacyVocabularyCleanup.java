/*
 * Deletes leftover dictionary databases, plain or with a 64-hex-digit suffix, and their temp, WAL,
 * shm and journal siblings from each given directory, returning how many files it removed. Missing
 * directories are skipped, while an unlistable directory throws.
 */
package com.jalralia.inputmethod;

import java.io.File;
import java.io.IOException;

final class LegacyVocabularyCleanup {
    static int remove(File... roots) throws IOException {
        int removed = 0;
        for (File root : roots) {
            if (!root.exists()) continue;
            File parent = root.getCanonicalFile();
            File[] files = root.listFiles();
            if (files == null) throw new IOException("Cannot inspect old dictionary directory: " + root);
            for (File file : files) {
                String name = file.getName();
                if (!name.matches("translations(?:-[0-9a-fA-F]{64})?\\.db(?:\\.tmp|-(?:wal|shm|journal))?")) continue;
                // A matched name whose canonical parent differs, such as a link pointing
                // elsewhere, aborts the whole run rather than deleting outside the directory.
                if (!parent.equals(file.getCanonicalFile().getParentFile())) throw new IOException("Unsafe old dictionary path");
                if (file.isFile()) {
                    if (!file.delete()) throw new IOException("Cannot remove old dictionary: " + name);
                    removed++;
                }
            }
        }
        return removed;
    }
}
