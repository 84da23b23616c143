// Stand-in of the Flutter embedding, the host that runs the app's Dart UI and that no reachable
// registry serves: only the members that the app calls.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public class NavigationChannel {
    private final MethodChannel channel;

    public NavigationChannel(DartExecutor dartExecutor) {
        // No codec here; the real navigation channel encodes its calls with JSONMethodCodec.
        channel = new MethodChannel(dartExecutor, "flutter/navigation");
    }

    public void setInitialRoute(String initialRoute) {
        channel.invokeMethod("setInitialRoute", initialRoute);
    }

    public void pushRoute(String route) {
        channel.invokeMethod("pushRoute", route);
    }
}
