// Stand-in for the Flutter engine's Android embedding: the engine, with the one messenger its Dart side talks through.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
}
