// Stand-in of the Flutter embedding, the host that runs the app's Dart UI and that no reachable
// registry serves: only the members that the app calls.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key of a map of arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Only a Map is read here; the real MethodCall also reads a JSONObject of arguments.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
