/*
 * Abstract holder for one file or directory that reports changes to its modification time. The
 * baseline is read at construction only when the file is expected to exist; otherwise it starts at
 * zero.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import java.io.File;

abstract class FileEntry {

    protected File file;

    protected long lastModified;

    protected boolean shouldExist;

    public FileEntry(String filePath, boolean shouldExist) {
        this(new File(filePath), shouldExist);
    }

    public FileEntry(File file, boolean shouldExist) {
        this.file = file;
        this.shouldExist = shouldExist;
        if (shouldExist) {
            lastModified = file.lastModified();
        }
    }

    /**
     * Stores each newly seen time, so a change is reported only once. An absent file that is not
     * expected returns false; an expected file that vanishes counts as modified once, because
     * lastModified then gives 0.
     */
    public boolean isModified() {
        if (!file.exists() && !shouldExist) {
            return false;
        }
        long currentLastModified = file.lastModified();

        if (lastModified != currentLastModified) {
            lastModified = currentLastModified;
            return true;
        }
        return false;
    }

    public boolean isShouldExist() {
        return shouldExist;
    }

    public boolean isFileExists() {
        return file.exists() && file.isFile();
    }

    public boolean isDirectoryExists() {
        return file.exists() && file.isDirectory();
    }

    public File getFile() {
        return file;
    }
}
