/*
 * Applies hooks through the Xposed framework in two packages. In the module's own package it makes
 * Utils.getXposedVersion return the bridge version and Utils.isXposedModuleEnabled return true. In
 * the settings app on one manufacturer and API 28 to 30, it loads the module's preferences,
 * appends each saved package name to the JSON config before settings parses it, and forces the app
 * loader's boolean argument to false. Below framework version 93 it also schedules a permission
 * repair after each preference change notification.
 */
package com.renvovik.paextender

import android.app.AndroidAppHelper
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XSharedPreferences
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.json.JSONArray

@Keep
class Module : IXposedHookZygoteInit, IXposedHookLoadPackage {
    /**
     * Set only in handleLoadPackage, for a settings process that passes the checks, and read
     * nowhere else.
     */
    private lateinit var modulePreferences: XSharedPreferences
    /**
     * Package names separated by ";;". It keeps the value read at package load, so the config hook
     * never sees later preference changes.
     */
    private var enabledAppsList = ""
    private val androidSettingsPackageName = "com.android.settings"

    // No-op: debug messages are not logged
    private fun showDebugXposedLogMessage(message: String) {}

    @Throws(Throwable::class)
    override fun initZygote(startupParam: IXposedHookZygoteInit.StartupParam?) {
        // Only the zygote that starts system_server logs the banner.
        if (startupParam != null && startupParam.startsSystemServer) {
            XposedBridge.log("+++ Welcome to OnePlus Parallel Apps Extender 1.7 +++")
        }
    }

    @Throws(Throwable::class)
    override fun handleLoadPackage(loadPackageParam: XC_LoadPackage.LoadPackageParam?) {
        if (loadPackageParam == null) return

        if (loadPackageParam.packageName == "com.renvovik.paextender") {
            try {
                // Setting the result in beforeHookedMethod skips the original Utils body, so the
                // module's own code sees the running bridge version. A failed lookup is silently
                // ignored.
                XposedHelpers.findAndHookMethod("com.renvovik.paextender.Utils", loadPackageParam.classLoader, "getXposedVersion",
                    object : XC_MethodHook() {
                        public override fun beforeHookedMethod(methodHookParam: MethodHookParam?) {
                            super.beforeHookedMethod(methodHookParam)
                            methodHookParam?.result = XposedBridge.getXposedVersion()
                        }
                    })
            } catch (exception: Exception) { }
            try {
                // Same technique: the check reports true whenever the module's package is loaded
                // under the framework.
                XposedHelpers.findAndHookMethod("com.renvovik.paextender.Utils", loadPackageParam.classLoader, "isXposedModuleEnabled",
                    object : XC_MethodHook() {
                        public override fun beforeHookedMethod(methodHookParam: MethodHookParam?) {
                            super.beforeHookedMethod(methodHookParam)
                            methodHookParam?.result = true
                        }
                    })
            } catch (exception: Exception) { }
        }

        // Only the OnePlus settings app on API 28 to API 30 is supported
        if (loadPackageParam.packageName != androidSettingsPackageName || Build.MANUFACTURER != "OnePlus" || Build.VERSION.SDK_INT < Build.VERSION_CODES.P || Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // Every other package ends here and logs this message each time. That includes the
            // module's own package after its hooks above, and settings on other makers or API
            // levels.
            XposedBridge.log("The module has not been tested on this version of Android, to avoid unexpected problems the module will not apply the changes. Send an email to support-android@developer.example for more information.")
            return
        }

        // Version 93 and up skip this repair and take the makeWorldReadable path below instead.
        if (XposedBridge.getXposedVersion() < 93) {
            // Fixes the preference file permissions shortly after the preferences are committed
            val fixWorldReadablePreferences = object : XC_MethodHook() {
                @Throws(Throwable::class)
                public override fun afterHookedMethod(methodHookParam: MethodHookParam?) {
                    super.afterHookedMethod(methodHookParam)

                    // The repair runs on the main looper one second later, outside the hooked
                    // call, with the settings application as context. Each notification posts its
                    // own run.
                    Handler(Looper.getMainLooper()).postDelayed({
                        val settingsContext = AndroidAppHelper.currentApplication() as Context
                        Utils.fixPermissions(settingsContext, "handleLoadPackage - afterHookedMethod")
                    }, 1000)
                }
            }

            try {
                // If the hidden editor class or method is absent, only a log line is written and
                // loading continues.
                XposedHelpers.findAndHookMethod("android.app.SharedPreferencesImpl.EditorImpl", loadPackageParam.classLoader, "notifyListeners",
                    "android.app.SharedPreferencesImpl.MemoryCommitResult",
                    fixWorldReadablePreferences)
            } catch (throwable: Throwable) {
                XposedBridge.log("Unable to fix WorldReadable")
            }
        }

        // Reads the module app's default preference file from the settings process. reload
        // refreshes its contents before the list is read.
        modulePreferences = XSharedPreferences("com.renvovik.paextender", "com.renvovik.paextender_preferences")
        if (XposedBridge.getXposedVersion() >= 93) {
            modulePreferences.makeWorldReadable()
        }
        modulePreferences.reload()

        showDebugXposedLogMessage("Loaded " + modulePreferences.all.size + " preferences")

        // A missing or null value becomes empty, which the hook's split and filter turn into no
        // names.
        enabledAppsList = modulePreferences.getString("enabledAppsList", "") ?: ""

        // Adds the enabled apps to the supported apps list
        try {
            XposedHelpers.findAndHookMethod(
                "com.oneplus.settings.OPOnlineConfigManager",
                loadPackageParam.classLoader,
                "parseConfigFromJson",
                JSONArray::class.java,
                object : XC_MethodHook() {
                    public override fun beforeHookedMethod(methodHookParam: MethodHookParam?) {
                        if (methodHookParam == null) return

                        // Empty names are dropped, so an empty setting appends nothing.
                        val enabledApps = enabledAppsList.split(";;").filter { it.isNotEmpty() }
                        if (enabledApps.isEmpty()) return

                        // Mutates the argument in place, appending each name to the value array of
                        // elements 0 and 1. For example, "a.b;;c.d" adds a.b then c.d to both
                        // arrays, with no duplicate check.
                        for (enabledAppPkgName in enabledApps) {
                            showDebugXposedLogMessage("Adding $enabledAppPkgName to the list.")
                            (methodHookParam.args[0] as JSONArray)
                                .getJSONObject(0)
                                .getJSONArray("value")
                                .put(enabledAppPkgName)

                            (methodHookParam.args[0] as JSONArray)
                                .getJSONObject(1)
                                .getJSONArray("value")
                                .put(enabledAppPkgName)
                        }
                    }
                }
            )
        } catch (throwable: Throwable) {
            // This catch covers only hook registration. Exceptions raised later inside the hook
            // body are not handled here.
            XposedBridge.log("Something went wrong injecting the new supported apps list")
            throwable.printStackTrace()
        }

        try {
            XposedHelpers.findAndHookMethod(
                "com.oneplus.settings.apploader.OPApplicationLoader",
                loadPackageParam.classLoader,
                "loadAllAppListSortBySelected",
                java.lang.Boolean.TYPE,
                object : XC_MethodHook() {
                    public override fun beforeHookedMethod(methodHookParam: MethodHookParam?) {
                        super.beforeHookedMethod(methodHookParam)
                        // Replaces the boolean argument with false on every call, whatever the
                        // caller passed. The log below ties this to allowing system apps.
                        methodHookParam?.args?.set(0, false)
                    }
                }
            )
        } catch (throwable: Throwable) {
            XposedBridge.log("Something went wrong trying to allow the use of system apps")
            throwable.printStackTrace()
        }
    }
}
