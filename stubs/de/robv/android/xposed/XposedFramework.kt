// Stand-in for the Xposed framework: the members that Module.kt calls, and the host's side
// (XPOSED_BRIDGE_VERSION, hookedMethods, invokeHooked) that runs a method as the framework runs a hooked one.
package de.robv.android.xposed

import android.app.AndroidAppHelper
import android.util.Log
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Member
import java.lang.reflect.Method

interface IXposedHookZygoteInit {
    fun initZygote(startupParam: StartupParam?)

    class StartupParam(val startsSystemServer: Boolean)
}

interface IXposedHookLoadPackage {
    fun handleLoadPackage(loadPackageParam: XC_LoadPackage.LoadPackageParam?)
}

abstract class XC_MethodHook {
    open fun beforeHookedMethod(methodHookParam: MethodHookParam?) {}

    open fun afterHookedMethod(methodHookParam: MethodHookParam?) {}

    class MethodHookParam(val args: Array<Any?>) {
        var returnEarly = false
        var throwable: Throwable? = null
            set(value) { field = value; returnEarly = true }
        var result: Any? = null
            set(value) { field = value; throwable = null }
    }
}

object XposedBridge {
    @JvmField
    var XPOSED_BRIDGE_VERSION = 0

    val hookedMethods = HashMap<Member, MutableList<XC_MethodHook>>()

    fun getXposedVersion() = XPOSED_BRIDGE_VERSION

    fun log(text: String) = Log.i("Xposed", text)

    @JvmStatic
    fun invokeHooked(method: Member, thisObject: Any?, vararg args: Any?): Any? {
        val param = XC_MethodHook.MethodHookParam(arrayOf(*args))
        // A throwing callback is logged and skipped, and whatever it set is kept; in Xposed, a
        // throwing before-callback has its result cleared and its early return undone.
        fun runCallbacks(callback: (XC_MethodHook) -> Unit) = hookedMethods[method].orEmpty().forEach { hook ->
            runCatching { callback(hook) }.onFailure { Log.e("Xposed", "A hook callback threw and was skipped", it) }
        }
        // All before-callbacks run here, then all after-callbacks in the same order; Xposed stops
        // at the first before-callback that returns early, runs after-callbacks in reverse order
        // only for those that ran, and orders callbacks by priority.
        runCallbacks { it.beforeHookedMethod(param) }
        if (!param.returnEarly) {
            try {
                param.result = (method as Method).apply { isAccessible = true }.invoke(thisObject, *param.args)
            } catch (exception: InvocationTargetException) {
                param.throwable = exception.targetException
            }
        }
        runCallbacks { it.afterHookedMethod(param) }
        throw param.throwable ?: return param.result
    }
}

object XposedHelpers {
    fun findAndHookMethod(className: String, classLoader: ClassLoader, methodName: String, vararg typesAndCallback: Any) {
        val types = typesAndCallback.dropLast(1).map { it as? Class<*> ?: findClass(it as String, classLoader) }
        val method = try {
            findClass(className, classLoader).getDeclaredMethod(methodName, *types.toTypedArray())
        } catch (exception: NoSuchMethodException) {
            throw NoSuchMethodError("$className#$methodName")
        }
        XposedBridge.hookedMethods.getOrPut(method) { mutableListOf() } += typesAndCallback.last() as XC_MethodHook
    }

    /** Reads Outer.Inner as Outer$Inner. */
    private fun findClass(className: String, classLoader: ClassLoader): Class<*> = try {
        Class.forName(className, false, classLoader)
    } catch (exception: ClassNotFoundException) {
        val dot = className.lastIndexOf('.')
        if (dot < 0) throw NoClassDefFoundError(className)
        findClass(className.replaceRange(dot, dot + 1, "$"), classLoader)
    }
}

/** Reads the package's preferences live, so reload has nothing to do. */
class XSharedPreferences(packageName: String, private val prefFileName: String) {
    private val context = AndroidAppHelper.currentApplication().createPackageContext(packageName, 0)
    private val preferences = context.getSharedPreferences(prefFileName, 0)
    val all get() = preferences.all

    fun makeWorldReadable() = File(context.dataDir, "shared_prefs/$prefFileName.xml").setReadable(true, false)

    fun reload() {}

    fun getString(key: String, defValue: String) = preferences.getString(key, defValue)
}
