/*
 * Creates Android Handlers bound to a looper and, at load time, wraps a main-looper handler as a
 * dispatcher. Asynchronous handlers come from the API 28 static factory, or on older versions from
 * a three-argument constructor, both found by reflection.
 */
package kotlinx.coroutines.android

import android.os.Build
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Constructor

/**
 * Null if building the main-looper handler throws.
 */
internal val main: HandlerDispatcher? = runCatching { createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher() }
    .getOrNull()

internal fun createHandler(looper: Looper, async: Boolean): Handler {
    // Synchronous requests skip reflection entirely.
    if (!async) return Handler(looper)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        // The factory is static, so invoke receives a null target.
        return method.invoke(null, looper) as Handler
    }
    val constructor: Constructor<Handler>
    try {
        constructor = Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.javaPrimitiveType
        )
    } catch (e: NoSuchMethodException) {
        // Without the three-argument constructor, fall back to an ordinary synchronous handler.
        return Handler(looper)
    }
    // A null callback plus true requests asynchronous message delivery.
    return constructor.newInstance(looper, null, true)
}
