// Stand-in for the Flutter engine: no Dart runs here; it only carries the messenger that method
// channels register on and that the Dart side (the README's example, tests) sends calls through.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built without a Context, unlike Flutter's.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
