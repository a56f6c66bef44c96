/*
 * Stand-in for the audio stream metadata manager of a library that no registry serves. It does
 * the real work with only the members the app calls: start() reads the stream on a background
 * thread with "Icy-MetaData: 1", reports the icy-* response headers, then reads the metadata block
 * that follows every icy-metaint bytes of audio and reports each StreamTitle on the main thread.
 */
package com.vodyasov.amr;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class AudiostreamMetadataManager {

    private static AudiostreamMetadataManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Uri uri;
    private OnNewMetadataListener listener;
    private String userAgent;
    private Reader reader;

    public static synchronized AudiostreamMetadataManager getInstance() {
        if (instance == null) {
            instance = new AudiostreamMetadataManager();
        }
        return instance;
    }

    public AudiostreamMetadataManager setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public AudiostreamMetadataManager setOnNewMetadataListener(OnNewMetadataListener listener) {
        this.listener = listener;
        return this;
    }

    public AudiostreamMetadataManager setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /** Ends the reading started before, if any, and starts reading the current uri. */
    public synchronized void start() {
        if (reader != null) {
            reader.stop();
        }
        reader = new Reader(uri.toString(), listener, userAgent);
        new Thread(reader, "icy-metadata").start();
    }

    private class Reader implements Runnable {
        private final String url;
        private final OnNewMetadataListener listener;
        private final String userAgent;
        private volatile boolean stopped;
        private volatile HttpURLConnection connection;

        Reader(String url, OnNewMetadataListener listener, String userAgent) {
            this.url = url;
            this.listener = listener;
            this.userAgent = userAgent;
        }

        void stop() {
            stopped = true;
            disconnect();
        }

        private void disconnect() {
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                DataInputStream in = new DataInputStream(connection.getInputStream());
                final Map<String, List<String>> headers = connection.getHeaderFields();
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNewHeaders(url, headers.get("icy-notice1"), headers.get("icy-notice2"),
                                headers.get("icy-name"), headers.get("icy-genre"), headers.get("icy-url"));
                    }
                });
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                if (metaInt <= 0) {
                    return;
                }
                byte[] audio = new byte[metaInt];
                while (!stopped) {
                    in.readFully(audio);
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    final String title = streamTitle(new String(block, StandardCharsets.UTF_8));
                    if (title != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNewStreamTitle(url, title);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                // The stream ended or was stopped: reading ends with it.
            } finally {
                disconnect();
            }
        }

        private void post(final Runnable callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!stopped && listener != null) {
                        callback.run();
                    }
                }
            });
        }
    }

    /** The value of StreamTitle='...'; in a metadata block, or null when the block has none. */
    static String streamTitle(String block) {
        int start = block.indexOf("StreamTitle='");
        if (start < 0) {
            return null;
        }
        start += "StreamTitle='".length();
        int end = block.indexOf("';", start);
        if (end < 0) {
            end = block.lastIndexOf('\'');
        }
        return end < start ? block.substring(start).trim() : block.substring(start, end);
    }
}
