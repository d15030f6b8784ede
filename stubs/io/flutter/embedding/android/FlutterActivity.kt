// Stand-in for the Flutter engine's Android embedding: an Activity that creates the engine and lets the app configure it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    // No generated plugins to register in the stand-in.
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
