/*
 * Opens a file for reading as soon as it is built and wraps the stream so each IOException
 * surfaces as a ProgramError. Callers get one from Filename.openForInput, may skip ahead, copy the
 * rest to an output stream, and must call close themselves.
 */
package im.common.io;

import im.common.ProgramError;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file opened for reading.
 */
public class FileInput {
    private final InputStream _in;

    /**
     * Package-private, so instances come only through Filename; a missing file fails here, not at
     * the first read.
     */
    FileInput(Filename file) {
        try {
            _in = new FileInputStream(file.asFile());
        } catch (IOException theException) {
            throw ProgramError.insteadOf(theException);
        }
    }

    public void skip(long bytes) {
        try {
            _in.skip(bytes);
        } catch (IOException theException) {
            throw ProgramError.insteadOf(theException);
        }
    }

    public void copyTo(OutputStream out) {
        // Copies from the stream's current position, after any skip.
        Streams.copy(_in, out);
    }

    public void close() {
        try {
            _in.close();
        } catch (IOException theException) {
            throw ProgramError.insteadOf(theException);
        }
    }
}
