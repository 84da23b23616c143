/*
 * Holds one catalog entry read from a JSON object, storing missing keys as empty strings, and
 * tells whether its stream can be played directly as audio.
 */
package ru.obdarix.obdarix_android;

import org.json.JSONObject;

final class Channel {
    final String id, title, kind, subtitle, stream, player, logo, coverage, group;

    Channel(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        kind = json.optString("kind");
        subtitle = json.optString("subtitle");
        stream = json.optString("stream");
        player = json.optString("player");
        logo = json.optString("logo");
        coverage = json.optString("coverage");
        group = json.optString("group");
    }

    boolean isRadio() {
        return kind.equals("radio") && player.equals("audio") && stream.startsWith("https://");
    }
}
