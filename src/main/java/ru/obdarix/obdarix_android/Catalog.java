/*
 * Keeps the channel catalog as a JSON array in app storage, backed by a copy bundled with the app.
 * load reads the cached file and then the bundled one. refresh downloads a new catalog and save
 * takes one from the caller; both write through a temporary file that is renamed over the cache.
 * Every path passes the text through read, which caps it at 200,000 bytes, and through parse,
 * which rejects the whole catalog if one entry breaks its rules.
 */
package ru.obdarix.obdarix_android;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

final class Catalog {
    private static final String CACHE = "live-catalog.json";

    /**
     * Any failure on the cached file, such as its absence, an oversize file or one bad entry,
     * drops to the bundled copy. A second failure gives an empty list, so load never throws.
     */
    static List<Channel> load(Context context) {
        try {
            File cache = new File(context.getFilesDir(), CACHE);
            return parse(new String(read(new FileInputStream(cache), 200_000), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Fall back to the catalog bundled with the app
            try {
                return parse(new String(read(context.getAssets().open("flutter_assets/assets/live_catalog.json"), 200_000), StandardCharsets.UTF_8));
            } catch (Exception ignoredAgain) {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Redirects are not followed, so a 3xx answer is a non-200 code and fails. The cache is
     * replaced only after the body parses with at least 10 channels; fewer channels throws and
     * leaves the old file in place.
     */
    static List<Channel> refresh(Context context) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://sample.example/live-catalog.json").openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "Sample-Android/1.28.20");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Catalog unavailable");
            String json = new String(read(connection.getInputStream(), 200_000), StandardCharsets.UTF_8);
            List<Channel> channels = parse(json);
            if (channels.size() < 10) throw new IOException("Incomplete catalog");
            File temporary = new File(context.getFilesDir(), CACHE + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(json.getBytes(StandardCharsets.UTF_8));
            }
            if (!temporary.renameTo(new File(context.getFilesDir(), CACHE))) throw new IOException("Cache unavailable");
            return channels;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Throws on the first bad entry instead of skipping it, so one invalid channel rejects the
     * whole catalog. Ids must be unique and made of 1 to 80 lowercase letters, digits, underscores
     * or dashes.
     */
    static List<Channel> parse(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        List<Channel> channels = new ArrayList<>();
        Set<String> identifiers = new HashSet<>();
        if (array.length() > 250) throw new IOException("Catalog too large");
        for (int i = 0; i < array.length(); i++) {
            Channel channel = new Channel(array.getJSONObject(i));
            if (!channel.id.matches("[a-z0-9_-]{1,80}") || !identifiers.add(channel.id)) throw new IOException("Invalid channel");
            Uri stream = Uri.parse(channel.stream);
            if (!"https".equals(stream.getScheme()) || stream.getHost() == null || stream.getUserInfo() != null) {
                throw new IOException("Invalid stream");
            }
            // Only the default port is allowed, apart from two known stations
            if (stream.getPort() != -1 && stream.getPort() != 443
                    && (!stream.getHost().equals("stream.radiosibir.ru") || stream.getPort() != 8093)
                    && (!stream.getHost().equals("nashe1.hostingradio.ru") || stream.getPort() != 80)) {
                // Reached when the port is explicit and is neither 443 nor one of the two listed
                // host and port pairs; getPort gives -1 when no port is written. For example, port
                // 8080 on any host lands here.
                throw new IOException("Invalid stream port");
            }
            if (!channel.kind.equals("tv") && !channel.kind.equals("radio")) throw new IOException("Invalid kind");
            if (!channel.player.equals("audio") && !channel.player.equals("iframe")) throw new IOException("Invalid player");
            // iframe players are accepted only from two fixed hosts, while audio streams may use
            // any host that passed the checks above.
            if (channel.player.equals("iframe") && !(stream.getHost().equals("rutube.ru") || stream.getHost().equals("player.smotrim.ru"))) {
                throw new IOException("Untrusted player");
            }
            // Logos must be site-relative paths under /assets/live-logos/, never full URLs.
            if (!channel.logo.matches("/assets/live-logos/[a-z0-9_.-]+")) throw new IOException("Invalid artwork");
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Unlike refresh, any non-empty valid catalog is accepted here. Size is checked in UTF-8 bytes
     * before parsing, so oversized text fails without building any channels.
     */
    static void save(Context context, String json) throws Exception {
        if (json.getBytes(StandardCharsets.UTF_8).length > 200_000) throw new IOException("Catalog too large");
        if (parse(json).isEmpty()) throw new IOException("Empty catalog");
        File temporary = new File(context.getFilesDir(), CACHE + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(new File(context.getFilesDir(), CACHE))) throw new IOException("Cache unavailable");
    }

    // Reads the whole stream, failing once it exceeds the limit; the stream is always closed
    static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) != -1) {
                // Checked before each write, so the buffer never passes the limit. With 199,000
                // bytes held and a full 8,192-byte chunk, the total of 207,192 exceeds 200,000 and
                // throws; a total of exactly the limit is returned.
                if (output.size() + read > limit) throw new IOException("Response too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
