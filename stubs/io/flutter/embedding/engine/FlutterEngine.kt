// Stand-in for the Flutter engine, which is not rebuilt here: it runs and renders nothing, and only
// holds the DartExecutor whose messenger carries the channels.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Unlike Flutter's FlutterEngine, this one needs no Context.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
