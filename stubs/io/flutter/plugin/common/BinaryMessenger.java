// Stand-in of the Flutter embedding, the host that runs the app's Dart UI and that no reachable
// registry serves. Messages travel as method calls, without the engine's codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** The app's handler of what the Dart side calls on the channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the app to the Dart side. */
    void send(String channel, MethodCall call);
}
