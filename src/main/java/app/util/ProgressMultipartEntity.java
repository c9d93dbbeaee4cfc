/*
 * A multipart body that reports upload progress. writeTo wraps the destination in
 * ProgressOutputStream, which passes each write through and then gives the listener the running
 * byte total. The listener gets cumulative bytes, not a fraction, on whatever thread writes the
 * entity. Each writeTo call starts a new count at 0.
 */
package app.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public ProgressMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream, listener));
    }

    /**
     * Reports the running total of bytes written to the listener after every write.
     */
    public static class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;

        public ProgressOutputStream(final OutputStream proxy, final ProgressListener listener) {
            super(proxy);
            this.listener = listener;
            bytesWritten = 0;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            bytesWritten++;
            listener.onProgress(bytesWritten);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // Writes the whole range straight to out, because FilterOutputStream's inherited
            // version would go byte by byte through write(int) and call the listener once per
            // byte.
            out.write(buffer, offset, length);
            bytesWritten += length;
            listener.onProgress(bytesWritten);
        }
    }

    public interface ProgressListener {
        void onProgress(long progress);
    }
}
