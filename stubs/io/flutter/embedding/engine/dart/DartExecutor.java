// Stand-in of the Flutter embedding, the host that runs the app's Dart UI and that no reachable
// registry serves. Its Dart side is whoever calls invoke and received: the example and the tests.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sent = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        // Only stores the call for received, and no Dart code sees it; the real executor hands the
        // message to the running engine.
        sent.computeIfAbsent(channel, key -> new ArrayList<>()).add(call);
    }

    /** The Dart side calls a method on a channel; one with no handler answers not-implemented. */
    public Answer invoke(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) answer.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), answer);
        return answer;
    }

    /** What the app has sent to the Dart side on a channel, in order. */
    public List<MethodCall> received(String channel) {
        return sent.getOrDefault(channel, List.of());
    }

    /** The answer as the Dart side reads it; done stays false until the app answers. */
    public static final class Answer implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String code, message;

        /**
         * A second answer just overwrites the first here; the real reply throws
         * IllegalStateException once one is already submitted.
         */
        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            code = "notImplemented";
            done = true;
        }

        @Override
        public String toString() {
            return !done ? "pending" : code == null ? "success " + value : "error " + code + (message == null ? "" : ": " + message);
        }
    }
}
