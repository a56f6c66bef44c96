/*
 * Stand-ins for two servers that can't be had here, in one small HTTP server on a free loopback
 * port, started and closed by the tests. Each part below says what it stands in for.
 *
 * The radio station, a Shoutcast/Icecast server: it answers any other request as the stream,
 * whatever host its request line names (the tests route the app's fixed station address here with
 * the http.proxyHost/http.proxyPort setting), with ICY headers and silent MPEG audio frames of its
 * own making, without end; when the request carries "Icy-MetaData: 1" it inserts a metadata block
 * every icy-metaint bytes, with the next of the titles it was given (titles added later follow).
 *
 * Last.fm's artist.getinfo, see lastFm(). All parts keep the requests they got.
 */
package standin;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class StationServer implements Closeable {

    public static final int META_INT = 8192;
    /** The size of the artist picture this server serves. */
    public static final int IMAGE_WIDTH = 8;
    public static final int IMAGE_HEIGHT = 5;

    /** One request as the station got it. */
    public static class Request {
        public final String path;
        public final String query;
        public final String userAgent;
        public final String icyMetaData;

        Request(String path, String query, String userAgent, String icyMetaData) {
            this.path = path;
            this.query = query;
            this.userAgent = userAgent;
            this.icyMetaData = icyMetaData;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** The artist table for artist.getinfo: true for an artist with a picture, false without. */
    public final Map<String, Boolean> artists = new ConcurrentHashMap<>();
    /** The artist names artist.getinfo was asked for, decoded. */
    public final List<String> artistsAsked = new CopyOnWriteArrayList<>();
    private final List<String> titles;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** The artist picture, a solid PNG, made once. */
    private final byte[] picture;

    public StationServer(String... titles) throws IOException {
        this.titles = new CopyOnWriteArrayList<>(Arrays.asList(titles));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x8E24AA));
        g.fillRect(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
        g.dispose();
        ImageIO.write(image, "png", png);
        picture = png.toByteArray();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "station");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void addTitle(String title) {
        titles.add(title);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                clients.add(client);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            serve(client);
                        } catch (IOException e) {
                            // The client went away.
                        } finally {
                            clients.remove(client);
                            try {
                                client.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }, "station-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String[] requestLine = readLine(in).split(" ");
        String userAgent = null;
        String icyMetaData = null;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (name.equals("user-agent")) {
                userAgent = value;
            } else if (name.equals("icy-metadata")) {
                icyMetaData = value;
            }
        }
        URI target = URI.create(requestLine.length > 1 ? requestLine[1] : "/");
        Request request = new Request(target.getRawPath(), target.getRawQuery(), userAgent, icyMetaData);
        requests.add(request);
        OutputStream out = client.getOutputStream();
        // Any path under /2.0/ is answered as artist.getinfo, whatever method it names and with or
        // without an API key, where Last.fm checks both before it answers.
        if (request.path.startsWith("/2.0/")) {
            answer(out, "application/json", lastFm(request.query).getBytes(StandardCharsets.UTF_8));
        } else if (request.path.startsWith("/images/")) {
            answer(out, "image/png", picture);
        } else {
            stream(out, "1".equals(icyMetaData));
        }
    }

    /**
     * Stands in for Last.fm's artist.getinfo: GET /2.0/?method=artist.getinfo&artist=...&format=json
     * answers from the artist table. A known artist gets five images, small to mega, whose URLs
     * name this server's own PNG, or empty ones when it has no picture; an unknown artist gets
     * Last.fm's error 6.
     */
    private String lastFm(String query) throws IOException {
        String artist = null;
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("artist=")) {
                artist = URLDecoder.decode(pair.substring("artist=".length()), "UTF-8");
            }
        }
        artistsAsked.add(artist);
        // The artist must match a table key exactly, case included, where Last.fm finds an artist
        // whatever the case of the name it is given.
        Boolean withPicture = artist == null ? null : artists.get(artist);
        if (withPicture == null) {
            return "{\"error\":6,\"message\":\"The artist you supplied could not be found\"}";
        }
        String url = withPicture
                ? "http://127.0.0.1:" + getPort() + "/images/" + URLEncoder.encode(artist, "UTF-8") + ".png" : "";
        StringBuilder images = new StringBuilder();
        for (String size : new String[] {"small", "medium", "large", "extralarge", "mega"}) {
            images.append(images.length() == 0 ? "" : ",")
                    .append("{\"#text\":").append(JSONObject.quote(url))
                    .append(",\"size\":\"").append(size).append("\"}");
        }
        return "{\"artist\":{\"name\":" + JSONObject.quote(artist) + ",\"image\":[" + images + "]}}";
    }

    private static void answer(OutputStream out, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private void stream(OutputStream out, boolean withMetadata) throws IOException {
        String head = "HTTP/1.0 200 OK\r\n"
                + "Content-Type: audio/mpeg\r\n"
                + "icy-name: Stand-in Station\r\n"
                + "icy-genre: Test\r\n"
                + "icy-url: http://station.invalid/\r\n"
                + (withMetadata ? "icy-metaint: " + META_INT + "\r\n" : "")
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, stereo: 417 bytes a frame; all-zero side
        // information and main data decode to silence.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        int untilMetadata = META_INT;
        int nextTitle = 0;
        while (true) {
            for (int pos = 0; pos < frame.length; ) {
                int n = withMetadata ? Math.min(frame.length - pos, untilMetadata) : frame.length - pos;
                out.write(frame, pos, n);
                pos += n;
                untilMetadata -= n;
                if (withMetadata && untilMetadata == 0) {
                    out.write(metadataBlock(nextTitle < titles.size() ? titles.get(nextTitle++) : null));
                    untilMetadata = META_INT;
                }
            }
            out.flush();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A length byte, then StreamTitle='title'; padded with zeros to a multiple of 16 bytes. */
    private static byte[] metadataBlock(String title) {
        if (title == null) {
            return new byte[1];
        }
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
