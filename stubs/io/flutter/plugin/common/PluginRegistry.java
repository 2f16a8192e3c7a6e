// Stand-in for the Flutter engine's PluginRegistry (older embedding): only what the plugin calls.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface Registrar {
        /**
         * The only method, so a lambda can serve as the Registrar; the real one has many.
         */
        BinaryMessenger messenger();
    }
}
