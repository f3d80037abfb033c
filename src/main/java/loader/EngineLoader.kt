/*
 * Holds an engine's FlutterJNI and executor beside two flags; BaseActivity throws if flutterJni is
 * null.
 */
package loader

import io.flutter.embedding.engine.FlutterJNI
import java.util.concurrent.ExecutorService

class EngineLoader {
    @JvmField
    var initialized = false

    @JvmField
    var started = false

    @JvmField
    var flutterJni: FlutterJNI? = null

    @JvmField
    var executorService: ExecutorService? = null
}
