/*
 * Runs the Xposed module under Robolectric against stub framework and OnePlus Settings classes.
 * Each test first loads the module into a package, then runs target methods through
 * XposedBridge.invokeHooked so the module's hooks fire. It idles the main looper to deliver
 * broadcasts and delayed work.
 */
package com.renvovik.paextender

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.*
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.widget.ListView
import com.oneplus.settings.OPOnlineConfigManager
import com.oneplus.settings.apploader.OPApplicationLoader
import com.renvovik.paextender.model.App
import de.robv.android.xposed.IXposedHookZygoteInit.StartupParam
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam
import kotlinx.coroutines.android.createHandler
import kotlinx.coroutines.android.main
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Instantiates the class named in assets/xposed_init, the entry file the Xposed framework
     * reads to find a module.
     */
    private val module = Class.forName(app.assets.open("xposed_init").reader().readText().trim()).newInstance() as Module

    /**
     * hookedMethods is a process-wide map, so it is cleared before each test; these OnePlus, API
     * 30, bridge 93 defaults are what hostExample needs, and other tests vary them.
     */
    @Before
    fun onePlusOnApi30() {
        XposedBridge.hookedMethods.clear()
        ShadowBuild.setManufacturer("OnePlus")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        XposedBridge.XPOSED_BRIDGE_VERSION = 93
    }

    private fun load(packageName: String) = module.handleLoadPackage(LoadPackageParam(packageName, javaClass.classLoader!!))

    /**
     * Runs the only declared method with that name through invokeHooked, so hooks from an earlier
     * load wrap it; single throws if the name is missing or overloaded.
     */
    private fun call(hooked: Any, name: String, vararg args: Any?) =
        XposedBridge.invokeHooked(hooked.javaClass.declaredMethods.single { it.name == name }, hooked, *args)

    /**
     * Returns the array's text after the hooked call, so the result shows any in-place change a
     * hook made.
     */
    private fun parseConfig(config: String) = JSONArray(config).also { call(OPOnlineConfigManager(), "parseConfigFromJson", it) }.toString()

    /**
     * Installs the packages so MainActivity lists them, then clicks their rows, which toggles each
     * check and runs the save listener; the result is the saved list, or null if nothing was
     * saved.
     */
    private fun tick(vararg packageNames: String): String? {
        for (name in packageNames) shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = name })
        val content = Robolectric.setupActivity(MainActivity::class.java).findViewById<ViewGroup>(android.R.id.content)!!
        val appList = (content.getChildAt(0) as ViewGroup).getChildAt(1) as ListView
        for (i in 0 until appList.count) if ((appList.getItemAtPosition(i) as App).packageName in packageNames) appList.performItemClick(null, i, 0)
        return preferences.getString("enabledAppsList", null)
    }

    /**
     * Idling delivers the broadcast; the result is the package last passed to
     * killBackgroundProcesses, or null if there was none.
     */
    private fun killedAfter(intent: Intent): String? {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage
    }

    private fun log(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** The host example. */
    @Test
    fun hostExample() {
        // The last assertion expects exactly one "Welcome" line across both zygote starts and all
        // loads.
        module.initZygote(StartupParam(false))
        module.initZygote(StartupParam(true))
        // Loading into the module's own package lets its hooks replace the fixed 0 and false from
        // Utils, which the assertion expects as 93 and true.
        load(app.packageName)
        val utils = listOf(call(Utils, "getXposedVersion"), call(Utils, "isXposedModuleEnabled"))
        val enabledAppsList = tick("com.example.chat", "com.example.maps")
        load("com.android.settings")
        val config = parseConfig("""[{"value":["com.example.notes"]},{"value":[]}]""")
        val loader = OPApplicationLoader().also { call(it, "loadAllAppListSortBySelected", true) }
        val results = utils + enabledAppsList + config + loader.filterSystemApps + killedAfter(Intent(Intent.ACTION_BOOT_COMPLETED))
        println("Hooked Utils, enabledAppsList, config, loader's argument, killed after boot:")
        println((results + "Framework log:" + log("Xposed")).joinToString("\n"))
        // Each value array keeps its entries and gets both ticked packages appended, so notes
        // stays first.
        val ticked = "\"com.example.chat\",\"com.example.maps\"]"
        val expected = """[{"value":["com.example.notes",$ticked},{"value":[$ticked}]"""
        // The loader was called with true but is expected to have received false, and boot is
        // expected to kill Settings.
        assertEquals(listOf(93, true, "com.example.chat;;com.example.maps", expected, false, "com.android.settings"), results)
        assertEquals(1, log("Xposed").count { "Welcome" in it })
    }

    @Test
    fun emptyListAddsNothing() {
        load("com.android.settings")
        assertEquals("""[{"value":[]},{"value":[]}]""", parseConfig("""[{"value":[]},{"value":[]}]"""))
    }

    /**
     * With bridge 92, a commit's log line under that tag appears only when the main looper reaches
     * 1000 ms, and not at 999.
     */
    @Test
    fun below93ACommitFixesPermissionsOneSecondLater() {
        XposedBridge.XPOSED_BRIDGE_VERSION = 92
        load("com.android.settings")
        val editor = preferences.edit()
        call(editor, "notifyListeners", ReflectionHelpers.callInstanceMethod<Any>(editor, "commitToMemory"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(0, log("handleLoadPackage - afterHookedMethod").size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, log("handleLoadPackage - afterHookedMethod").size)
    }

    @Test
    fun otherPackagesMakersAndApiLevelsGetNoSettingsHook() {
        load("com.android.phone")
        ShadowBuild.setManufacturer("Google")
        load("com.android.settings")
        ShadowBuild.setManufacturer("OnePlus")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 31)
        load("com.android.settings")
        assertEquals(mapOf<Any, Any>(), XposedBridge.hookedMethods)
        assertEquals(3, log("Xposed").size)
    }

    @Test
    fun nothingIsKilledAfterAFailedFixOrAnotherAction() {
        // Without shared_prefs, fixPermissions returns false and nothing is killed; the second
        // case has the folder but a non-boot action.
        File(app.dataDir, "shared_prefs").delete()
        assertEquals(null, killedAfter(Intent(Intent.ACTION_BOOT_COMPLETED)))
        preferences.edit().commit()
        assertEquals(null, killedAfter(Intent(Intent.ACTION_REBOOT).setClass(app, BootCompletedReceiver::class.java)))
    }

    @Test
    fun fixPermissionsOpensThePreferencesToOthers() {
        assertEquals(false, Utils.fixPermissions(null, "test"))
        preferences.edit().commit()
        val file = File(app.dataDir, "shared_prefs/com.renvovik.paextender_preferences.xml")
        file.setReadable(false, false)
        // The check reads the last three permission characters, which belong to other users.
        file.parentFile.setExecutable(false, false)
        assertEquals(true, Utils.fixPermissions(app, "test"))
        assertEquals("r-x r--", listOf(file.parentFile, file).joinToString(" ") { PosixFilePermissions.toString(Files.getPosixFilePermissions(it.toPath())).takeLast(3) })
    }

    @Test
    fun untickingRemovesTheSavedApp() {
        preferences.edit().putString("enabledAppsList", "a.one").commit()
        // Clicking the saved app unticks it, and joining an empty list gives "" rather than null.
        assertEquals("", tick("a.one"))
    }

    @Test
    fun mainRunsOnTheMainLooperThroughAnAsynchronousHandler() {
        var ranOn: Looper? = null
        main!!.dispatch(EmptyCoroutineContext) { ranOn = Looper.myLooper() }
        assertEquals(null, ranOn)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper(), ranOn)
        assertEquals(true, ReflectionHelpers.getField(createHandler(Looper.getMainLooper(), true), "mAsynchronous"))
    }
}
