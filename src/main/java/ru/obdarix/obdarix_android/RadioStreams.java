/*
 * Decides which radio channels can be played and turns each one into a stream URL. Plain audio
 * channels play their own stream. iframe radio channels with one of three known ids are looked up
 * in the broadcaster's API, and the stream it returns is accepted only if it is https on an
 * allowed host.
 */
package ru.obdarix.obdarix_android;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class RadioStreams {
    static boolean supported(Channel channel) {
        return channel.isRadio() || (channel.kind.equals("radio") && channel.player.equals("iframe")
                && channel.stream.matches("https://player\\.smotrim\\.ru/iframe/channel/id/(199|81|93)/.*"));
    }

    /**
     * The id is taken from the stream path, so a URL containing /channel/id/81/ queries channel
     * 81. Redirects are off, and the response body is capped by Catalog.read.
     */
    static String resolve(Channel channel) throws Exception {
        if (channel.isRadio()) return channel.stream;
        Matcher identity = Pattern.compile("/channel/id/(199|81|93)/").matcher(channel.stream);
        if (!supported(channel) || !identity.find()) throw new IOException("Unsupported station");
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://player-api.smotrim.ru/api/v1/channel/" + identity.group(1)).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Station metadata unavailable");
            JSONObject response = new JSONObject(new String(Catalog.read(connection.getInputStream(), 200_000), StandardCharsets.UTF_8));
            JSONObject auth = response.optJSONObject("auth");
            // auth.code must be present and equal to 0; a missing auth object or any other code
            // rejects the station.
            if (auth == null || auth.optInt("code", -1) != 0) throw new IOException("Broadcaster requires authorization");
            JSONObject data = response.getJSONObject("data");
            if (!identity.group(1).equals(data.optString("id"))) throw new IOException("Wrong station metadata");
            JSONObject streams = data.getJSONObject("streams");
            // mp3 is preferred over m3u8. With neither present, the empty string has no scheme and
            // fails the check below.
            String stream = streams.optString("mp3", streams.optString("m3u8", ""));
            Uri uri = Uri.parse(stream);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || !(uri.getHost().equals("stream.smotrim.ru") || uri.getHost().endsWith(".rtr-vesti.ru") || uri.getHost().endsWith(".cdnvideo.ru"))) {
                throw new IOException("Unverified station stream");
            }
            return stream;
        } finally {
            connection.disconnect();
        }
    }
}
