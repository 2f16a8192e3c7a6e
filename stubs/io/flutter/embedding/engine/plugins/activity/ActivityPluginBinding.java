// Stand-in for the Flutter engine's ActivityPluginBinding, which the engine hands to the plugin: only what it calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    /**
     * The only method here, so a lambda can serve as the binding; the real interface has many.
     */
    Activity getActivity();
}
