/*
 * Builds a main-looper Handler once, when the companion is initialized, via createHandler, which
 * prefers an asynchronous handler. Any Throwable there goes to CommonUtils.wrapException instead
 * of escaping the initializer.
 */
package app.async

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import app.oauth.util.CommonUtils
import java.lang.reflect.Constructor

abstract class ChoreographerCompat {
    companion object {
        @Volatile
        private var choreographer: Choreographer? = null

        init {
            val result: Any = try {
                FrameHandler(createHandler(Looper.getMainLooper()))
            } catch (throwable: Throwable) {
                CommonUtils.wrapException(throwable)
            }
            // The main-thread handler is built eagerly; the result is not stored.
            val frameHandler = result as? FrameHandler
        }

        @JvmStatic
        fun createHandler(looper: Looper): Handler {
            // From API 28 the public static Handler.createAsync is called by reflection. Below
            // that, the three-argument constructor is looked up and given true as its async flag,
            // and a plain Handler is the fallback when that constructor does not exist.
            if (Build.VERSION.SDK_INT >= 28) {
                val handler = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper)
                return handler as Handler
            }
            val constructor: Constructor<Handler> = try {
                Handler::class.java
                    .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
            } catch (e: NoSuchMethodException) {
                return Handler(looper)
            }
            return constructor.newInstance(looper, null, true)
        }
    }
}
