// Stand-in for Flutter's DartExecutor: runs no Dart, only holds the engine's BinaryMessenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built without FlutterJNI or assets, unlike Flutter's.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
