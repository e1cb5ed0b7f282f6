/*
 * Supplies the downloader's HTTP steps. openConnection follows redirects by hand and returns only
 * a 2xx connection. hasContentType compares the bare media type. downloadToFile streams the body
 * into a .part file beside the target and reports progress to a listener that can stop it; it
 * always disconnects the connection it is given.
 */
package com.zenrino.onlinemusdic2018;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Static HTTP helpers for the file downloader.
 */
public final class HttpHelper {

    /**
     * Reports the progress of a transfer; reportProgress returns true to stop it.
     */
    public interface ProgressListener {
        /**
         * Bytes to pass between progress reports; it is read again after each report, so it can
         * change during a transfer.
         */
        int getBufferSize();

        boolean reportProgress(long progressBytes);

        /**
         * Called once before the body is read, with the Content-Length, or -1 when the server
         * sends none.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpHelper() {
    }

    /**
     * Opens a connection that follows redirects, also between http and https. An answer outside
     * 2xx throws, so a connection is never returned for a failed request.
     */
    public static HttpURLConnection openConnection(String uri, final String acceptHeader, final Map<String, String> headers, final int connectTimeout, final int readTimeout) throws IOException {
        for (int redirects = 0; redirects < 10; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Turned off so every 3xx reaches the loop, because the connection's own following
            // does not cross between http and https.
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            } // if
            final int code = connection.getResponseCode();
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                // A relative Location is resolved against the address that answered, and the old
                // connection is closed before the next hop.
                uri = new URL(new URL(uri), connection.getHeaderField("Location")).toString();
                connection.disconnect();
                continue;
            } // if
            // A 3xx without a Location header also ends up here and is thrown as a failure.
            if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            } // if
            return connection;
        }
        throw new IOException("Too many redirects for " + uri);
    }

    /**
     * True when the answer's content type, without its parameters, is one of the given types.
     */
    public static boolean hasContentType(final HttpURLConnection connection, final Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Parameters are cut off and both sides are trimmed and lowercased, so "Text/HTML;
        // charset=utf-8" matches "text/html"; a null entry never matches.
        final int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : contentTypes) {
            if (type != null && contentType.equals(type.trim().toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Writes the body to a temporary file beside the destination and renames it when the whole
     * body has arrived. A stopped or failed transfer leaves no file at the destination.
     */
    public static void downloadToFile(final HttpURLConnection connection, final File destFile, final ProgressListener listener) throws IOException {
        final File tempFile = new File(destFile.getPath() + ".part");
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            // -1 when the length is unknown, which turns off the short-body check below.
            final long totalBytes = connection.getContentLength();
            listener.setTotalBytes(totalBytes);
            in = connection.getInputStream();
            out = new FileOutputStream(tempFile);
            final byte[] buffer = new byte[8192];
            long progressBytes = 0;
            // The first report comes once a buffer size of bytes has been written, and each report
            // moves the threshold on from the current count. For example, with a size of 65536, a
            // read ending at 70000 sets the next threshold to 135536.
            long nextReport = listener.getBufferSize();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progressBytes += count;
                if (progressBytes >= nextReport) {
                    nextReport = progressBytes + listener.getBufferSize();
                    // A true answer stops the transfer; complete stays false, so the finally block
                    // deletes the partial file.
                    if (listener.reportProgress(progressBytes))
                        return;
                } // if
            }
            // Closed before the size check and the rename so all data is written; nulling out
            // keeps the finally block from closing it twice.
            out.close();
            out = null;
            if (totalBytes >= 0 && progressBytes < totalBytes)
                throw new IOException("Connection closed after " + progressBytes + " of " + totalBytes + " bytes");
            // One last report with the full count, which can still stop the transfer before the
            // file is moved into place.
            if (listener.reportProgress(progressBytes))
                return;
            // An existing destination is removed first, since File.renameTo need not replace it.
            if (destFile.exists() && ! destFile.delete())
                throw new IOException("Unable to replace " + destFile);
            if (! tempFile.renameTo(destFile))
                throw new IOException("Unable to rename " + tempFile + " to " + destFile);
            complete = true;
        } finally {
            if (out != null)
                out.close();
            if (in != null)
                in.close();
            connection.disconnect();
            // Every exit before complete, whether a stop or an exception, removes the temporary
            // file.
            if (! complete)
                tempFile.delete();
        }
    }

}
