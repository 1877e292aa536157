/*
 * Static helpers for local files: a write-permission check, a size-capped copy from a stream into
 * a file, numbered backups in a backups subfolder, whole-file reads, line appends and a directory
 * check. makeBackup creates the subfolder and asks getNextBackupFileName for the first unused
 * numbered name. It then copies into that name with copy, retrying on failure.
 */
package obnonex.localfs;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import obnonex.controller.ControllerException;
import obnonex.safezone.Logger;

public final class FileOperations {

    private FileOperations() { }

    private static final Logger logger = Logger.getInstance();


    public static final String TEMP_FILE_EXTENSION = ".tmp";

    private static final String BACKUPS_SUBFOLDER_NAME = "backups";
    private static final int MAX_ATTEMPTS_TO_MOVE_FILE = 3;
    private static final int BYTE_BUFFER_SIZE = 4096;


    static final String TEMP_FILE_SUFFIX = "000";

    /**
     * Reports a read-only or missing file by throwing rather than by a return value.
     */
    public static void verifyFilePermissions(File file) throws IOException {
        if (!file.canWrite()) {
            throw new IOException("Unable to write to " + file.getCanonicalPath());
        }
    }

	public static void transferContent(InputStream source, File target, int maxSize) throws IOException {
		int transferredBytes = 0;
		OutputStream destination = new FileOutputStream(target);
		byte[] buffer = new byte[BYTE_BUFFER_SIZE];
		int writtenBytes;
		// maxSize is checked against bytes already written, after the next read, so the file can
		// exceed it by up to one read. With full 4096-byte reads and maxSize 5000, two chunks are
		// written (8192 bytes) and the third chunk read is dropped. A maxSize of 0 leaves an empty
		// file.
		while((-1 != (writtenBytes = source.read(buffer))) && (maxSize > transferredBytes)){
			destination.write(buffer, 0, writtenBytes);
			transferredBytes += writtenBytes;
		}
		destination.close();
		logger.debug("Downloaded [" + transferredBytes + "] bytes to [" + target.getAbsolutePath() +"]");
	}

    /**
     * Returns originalFile itself when it does not exist. Otherwise it probes backups/<name>001,
     * 002 and so on, so with <name>001 already present it returns <name>002.
     */
    protected static File getNextBackupFileName(File originalFile) {
        File backup = originalFile;
        int i = 1;
        while (backup.exists()) {
            String d = String.format("%03d", i);
            backup = new File(getAbsoluteBackupFolder(originalFile), originalFile.getName() + d);
            i++;
        }
        return backup;
    }


    /**
     * Attempt to create a backup of a file in the backups subfolder,
     * under the next free numbered name.
     *
     * @param f the file to back up
     * @throws IOException
     */
    public static void makeBackup(File f) throws IOException {
        if (!f.exists()) return;

        // Create the backup directory if necessary
        File backupLocation = getAbsoluteBackupFolder(f);
        // The result is not checked; if the folder cannot be made, copy fails and the retry loop
        // below handles it.
        backupLocation.mkdirs();

        int numberOfAttempts = 0;
        while (true) {
            try {
                copy(f, getNextBackupFileName(f));
                break;
            } catch (IOException e) {
                // Counts failures, so copy is tried four times. After the fourth failure the error
                // is logged at debug and swallowed, and callers never see it.
                if (++numberOfAttempts > MAX_ATTEMPTS_TO_MOVE_FILE) {
                    logger.debug("Failed to backup " + f.getAbsolutePath() + " in " + numberOfAttempts + " attempts. " + e.getMessage());
                    break;
                }
            }
        }
    }

    private static File getAbsoluteBackupFolder(File f) {
        return new File(f.getAbsoluteFile().getParentFile(), BACKUPS_SUBFOLDER_NAME);
    }

    private static void copy(File source, File target) throws IOException {
        if (!target.exists()) target.createNewFile();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[BYTE_BUFFER_SIZE];
            int bytesRead;
            // Stops at end of stream, where read returns -1.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }

    // Return the file contents as a byte array
    static byte[] fileContent(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[BYTE_BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = in.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }
        in.close();
        return buffer.toByteArray();
    }

    // Append the String line parameter as a new line to the end of the file.
    public static void append(File file, String line) throws IOException {
        logger.debug("append([" + file.getCanonicalPath() + "])");
        // The writer opens in append mode and creates the file if missing. PrintWriter does not
        // throw on write errors, so only resolving the path or opening the file can raise
        // IOException here.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
        out.println(line);
        out.close();
    }

    static void verifyNotDirectory(File file) throws ControllerException {
        if (file.isDirectory()) {
            String path;
            try {
                path = file.getCanonicalPath();
            }
            catch (Throwable t) {
                path = file.getAbsolutePath();
            }
            throw new ControllerException(path + " is a directory. Instance configuration is incorrect.");
        }
    }
}
