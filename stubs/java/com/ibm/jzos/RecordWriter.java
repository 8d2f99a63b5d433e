package com.ibm.jzos;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for JZOS's RecordWriter (z/OS record output): writes the records of a catalogued
 * sequential data set of the ZFile stand-in's catalogue, one record per line, from the start.
 */
public final class RecordWriter {

    private OutputStream out;

    private RecordWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * @param name the data set as //'DSN'; it must be catalogued already
     * @param flags open flags, not used by the stand-in
     */
    public static RecordWriter newWriter(String name, int flags) throws ZFileException {
        // Only //'DSN' names resolve here. A //DD:name, which JZOS's newWriter also accepts, is
        // looked up as a catalogue file with that literal name.
        if (!ZFile.exists(name)) {
            throw new ZFileException("data set not found: " + name);
        }
        try {
            return new RecordWriter(new FileOutputStream(ZFile.catalogueFile(name)));
        } catch (IOException e) {
            throw new ZFileException(name + ": " + e.getMessage());
        }
    }

    public void write(byte[] buffer, int offset, int length) throws ZFileException {
        try {
            out.write(buffer, offset, length);
            out.write('\n');
        } catch (IOException e) {
            throw new ZFileException(e.getMessage());
        }
    }

    /** Fails once the writer is closed, as a closed z/OS data set can't be flushed. */
    public void flush() throws ZFileException {
        if (out == null) {
            throw new ZFileException("writer is closed");
        }
        try {
            out.flush();
        } catch (IOException e) {
            throw new ZFileException(e.getMessage());
        }
    }

    public void close() throws ZFileException {
        try {
            if (out != null) {
                out.close();
            }
            out = null;
        } catch (IOException e) {
            throw new ZFileException(e.getMessage());
        }
    }
}
