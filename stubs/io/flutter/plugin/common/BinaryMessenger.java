// Stand-in for the Flutter engine's BinaryMessenger: only what the plugin calls. No codec, no Dart.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the handler for calls on the channel {@code name}; null clears it. */
    void setMessageHandler(String name, MethodChannel.MethodCallHandler handler);
}
