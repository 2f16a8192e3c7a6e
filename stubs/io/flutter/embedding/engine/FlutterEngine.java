// Stand-in for the Flutter engine: only what the plugin calls. It runs no Dart.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    /**
     * Built with no Context, which every real FlutterEngine constructor requires.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
