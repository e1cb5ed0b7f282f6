// Stand-in for the internet radio stations the app plays: a small local server, not a real station.
// Run it with `java stubs/StationServer.java [basePort]`; tests start it in-process.
//
// The directory server on basePort (default 8700) serves the remote playlists /stations.pls and
// /stations.m3u, which list every station's stream, and downloadable audio files under /files/
// with a Content-Length, sent at 64 KB/s. Station i listens on basePort + 1 + i and serves its live stream at
// /stream and its Shoutcast-style status page at /7.html:
//   <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
// computed from its own state: the listeners connected to /stream now, the most seen at once,
// its configured maximum, the stream's bitrate and the song now playing. All audio is generated
// as 8 kHz 8-bit mono WAV (64 kbps), a tone per station or file.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {

    public static final int DEFAULT_PORT = 8700;
    private static final int SAMPLE_RATE = 8000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final int basePort;
    private final List<Station> stations = new ArrayList<Station>();
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private HttpServer directory;
    private ExecutorService executor;

    public StationServer(int basePort) {
        this.basePort = basePort;
        stations.add(new Station("Radio One", basePort + 1, 100, 440, "The Morning Tune", "Blue Skies, Again", "Late Train"));
        stations.add(new Station("Jazz Corner", basePort + 2, 50, 523, "Smoky Room", "Walking Bass", "Night in Blue"));
        stations.add(new Station("Classic Hall", basePort + 3, 250, 392, "Sonata in G", "Adagio", "Finale"));
        stations.add(new Station("Pop Hits", basePort + 4, 500, 659, "Summer Song", "Dance All Night", "Radio Heart"));
        files.put("tone-a.wav", wav(440, 3 * SAMPLE_RATE));
        files.put("tone-b.wav", wav(660, 2 * SAMPLE_RATE));
        files.put("tone-c.wav", wav(880, 30 * SAMPLE_RATE));
    }

    public static void main(String[] args) throws IOException {
        StationServer server = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
        System.out.println("Station server on http://localhost:" + server.port() + "/stations.pls");
        for (Station station : server.stations) {
            System.out.println("  " + station.name + ": " + station.streamUrl());
        }
    }

    public StationServer start() throws IOException {
        executor = Executors.newCachedThreadPool();
        directory = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), basePort), 0);
        directory.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveDirectory(exchange);
            }
        });
        directory.setExecutor(executor);
        directory.start();
        for (Station station : stations) {
            station.start(executor);
        }
        return this;
    }

    public void stop() {
        for (Station station : stations) {
            station.stop();
        }
        if (directory != null) {
            directory.stop(0);
            directory = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public int port() {
        return basePort;
    }

    public Station station(int index) {
        return stations.get(index);
    }

    public String fileUrl(String name) {
        return "http://localhost:" + basePort + "/files/" + name;
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    private void serveDirectory(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/stations.pls")) {
            StringBuilder pls = new StringBuilder("[playlist]\n");
            for (int i = 0; i < stations.size(); i++) {
                Station station = stations.get(i);
                pls.append("File").append(i + 1).append('=').append(station.streamUrl()).append('\n');
                pls.append("Title").append(i + 1).append('=').append(station.name).append('\n');
                pls.append("Length").append(i + 1).append("=-1\n");
            }
            pls.append("NumberOfEntries=").append(stations.size()).append("\nVersion=2\n");
            send(exchange, 200, "audio/x-scpls", pls.toString().getBytes(UTF8));
        } else if (path.equals("/stations.m3u")) {
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            for (Station station : stations) {
                m3u.append("#EXTINF:-1,").append(station.name).append('\n').append(station.streamUrl()).append('\n');
            }
            send(exchange, 200, "audio/x-mpegurl", m3u.toString().getBytes(UTF8));
        } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            byte[] body = files.get(path.substring(7));
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            try {
                for (int sent = 0; sent < body.length; sent += 8192) {
                    out.write(body, sent, Math.min(8192, body.length - sent));
                    out.flush();
                    Thread.sleep(125);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away or the server stopped
            } finally {
                exchange.close();
            }
        } else {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(UTF8));
        }
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * A WAV header followed by the given number of samples of a sine tone; a negative count writes
     * the largest data size, for an endless stream.
     */
    static byte[] wav(int frequency, int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long dataSize = samples < 0 ? 0x7FFFFFF0L : samples;
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        int32(out, dataSize + 36);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        int32(out, 16);
        out.write(1); out.write(0);             // PCM
        out.write(1); out.write(0);             // mono
        int32(out, SAMPLE_RATE);
        int32(out, SAMPLE_RATE);                // bytes per second
        out.write(1); out.write(0);             // block align
        out.write(8); out.write(0);             // bits per sample
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        int32(out, dataSize);
        if (samples > 0) {
            out.write(tone(frequency, 0, samples), 0, samples);
        }
        return out.toByteArray();
    }

    static byte[] tone(int frequency, long start, int count) {
        byte[] samples = new byte[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * (start + i) / SAMPLE_RATE));
        }
        return samples;
    }

    private static void int32(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 4; i++) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    public static final class Station {
        public final String name;
        public final int port;
        public final int maxListeners;
        public final int bitrate = SAMPLE_RATE * 8 / 1000;
        private final int frequency;
        private final String[] songs;
        private final List<String> listeners = new ArrayList<String>();
        private int peakListeners;
        private long startMillis;
        private HttpServer server;

        Station(String name, int port, int maxListeners, int frequency, String... songs) {
            this.name = name;
            this.port = port;
            this.maxListeners = maxListeners;
            this.frequency = frequency;
            this.songs = songs;
        }

        public String streamUrl() {
            return "http://localhost:" + port + "/stream";
        }

        /** Songs change every three minutes, in turn. */
        public String currentSong() {
            long elapsed = (System.currentTimeMillis() - startMillis) / 1000;
            return songs[(int) ((elapsed / 180) % songs.length)];
        }

        public synchronized String statusPage() {
            Set<String> unique = new HashSet<String>(listeners);
            // The second field, the stream status, is always 1 in this stub; a Shoutcast server
            // reports 0 there when no source is feeding the stream.
            return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                    + unique.size() + "," + bitrate + "," + currentSong() + "</body></html>";
        }

        void start(ExecutorService executor) throws IOException {
            startMillis = System.currentTimeMillis();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String path = exchange.getRequestURI().getPath();
                    if (path.equals("/7.html")) {
                        send(exchange, 200, "text/html", statusPage().getBytes(UTF8));
                    } else if (path.equals("/stream")) {
                        stream(exchange);
                    } else {
                        send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(UTF8));
                    }
                }
            });
            server.setExecutor(executor);
            server.start();
        }

        void stop() {
            if (server != null) {
                server.stop(0);
                server = null;
            }
        }

        /** Sends the endless stream in real time, a tenth of a second at a time. */
        private void stream(HttpExchange exchange) throws IOException {
            String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
            synchronized (this) {
                listeners.add(listener);
                peakListeners = Math.max(peakListeners, listeners.size());
            }
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // The stub sends icy-name and icy-br but never icy-metaint, and it ignores a
                // request's Icy-MetaData header, so no song titles come inside the stream. A
                // Shoutcast server interleaves StreamTitle blocks when a client asks for them.
                exchange.getResponseHeaders().set("icy-name", name);
                exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(wav(frequency, -1));
                long sent = 0;
                while (server != null) {
                    out.write(tone(frequency, sent, SAMPLE_RATE / 10));
                    out.flush();
                    sent += SAMPLE_RATE / 10;
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the listener went away or the server stopped
            } finally {
                synchronized (this) {
                    listeners.remove(listener);
                }
                exchange.close();
            }
        }
    }
}
