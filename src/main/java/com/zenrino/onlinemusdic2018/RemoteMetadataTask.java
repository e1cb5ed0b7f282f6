/*
 * doInBackground fetches the status page for one stream uri and parses it into a StreamInfo, and
 * onPostExecute hands the outcome to the Listener. The uri and errorCode fields carry state from
 * doInBackground to onPostExecute, so each instance serves a single lookup. A success calls only
 * onStreamInfo. A failure calls onError and then onStreamInfo with the shared empty instance.
 */
package com.zenrino.onlinemusdic2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

/**
 * Reads the Shoutcast status page (/7.html on the host and port of a stream uri):
 * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>}.
 */
final class RemoteMetadataTask extends MetadataTask<String, StreamInfo> {

    /**
     * Receives the stream info. A page that cannot be parsed (-1) or a failed request (-3) is
     * reported to onError with the stream uri, and onStreamInfo(StreamInfo.empty()) follows.
     */
    interface Listener {
        void onStreamInfo(StreamInfo info);

        void onError(String uri, int code);
    }

    // Servers answer other agents with the audio stream instead of the page.
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    private static final int TIMEOUT = 15000;

    private final Listener listener;
    private String uri;
    /**
     * Stays 0 on success. It is set to -3 when the request or its uri failed and to -1 when the
     * page did not parse.
     */
    private int errorCode;

    RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        // Only the first argument is used. It is kept so that onPostExecute can report it with an
        // error.
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            // Keeps the protocol, host and port and replaces the path and query with /7.html. For
            // example, host h, port 8000 and path /stream become host h, port 8000 and path
            // /7.html. A uri with no port gives -1, which the URL constructor takes as the
            // protocol's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = HttpHelper.openConnection(statusPage.toString(), "text/html",
                    Collections.singletonMap("User-Agent", USER_AGENT), TIMEOUT, TIMEOUT);
            try {
                InputStream in = connection.getInputStream();
                // The whole body is buffered before decoding, so a multi-byte UTF-8 character that
                // is split across two reads still decodes correctly.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                page = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed uri also ends here, because MalformedURLException is an IOException.
            errorCode = -3;
            return null;
        }
        StreamInfo info = parse(page);
        if (info == null) {
            errorCode = -1;
        }
        return info;
    }

    /**
     * Null when the page is not a status page. The song title may contain commas.
     */
    private static StreamInfo parse(String page) {
        // The tags are searched in a lowercased copy, so <BODY> matches too. The indexes found
        // there are then applied to the original page.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // start + 6 skips the six characters of <body>. The limit 7 puts everything after the
        // sixth comma into values[6], so a title such as "A, B" stays whole. A body like "1,2,3"
        // gives only three values and returns null.
        String[] values = page.substring(start + 6, end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // The indexes reorder the page's CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE into the
            // constructor's order. For example, 12,1,40,100,35,128,Song gives status 1, current
            // 12, unique 35, peak 40, max 100 and bitrate 128. The title is not trimmed.
            return new StreamInfo(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // null only comes from a failed doInBackground, so errorCode then holds -3 or -1.
        if (info != null) {
            listener.onStreamInfo(info);
        } else {
            listener.onError(uri, errorCode);
            listener.onStreamInfo(StreamInfo.empty());
        }
    }
}
