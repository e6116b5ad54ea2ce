/*
 * Converts a java.io.File into a desugared Path built from its path string.
 */
package j$.io;

import j$.nio.file.Path;
import j$.nio.file.l;

import java.io.File;

public final class DesugarFile {

    public static Path toPath(File file) {
        return l.j().r(file.getPath());
    }
}
