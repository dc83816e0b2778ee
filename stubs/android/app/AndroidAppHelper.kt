// Stand-in for the Xposed framework's android.app.AndroidAppHelper: answers the application of this process.
package android.app

object AndroidAppHelper {
    @JvmStatic
    fun currentApplication(): Application = ActivityThread.currentApplication()
}
