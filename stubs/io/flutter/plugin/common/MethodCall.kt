// Stand-in for the Flutter engine's Android embedding: a call from the Dart side.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
