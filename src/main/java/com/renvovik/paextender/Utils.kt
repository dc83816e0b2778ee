/*
 * Gives fixed answers about the module's status, and makes the app's data folder, its shared_prefs
 * folder and the preferences file readable by other users; it returns false without a context or a
 * shared_prefs folder.
 */
package com.renvovik.paextender

import android.content.Context
import android.util.Log
import java.io.File

object Utils {
    // The module's hooks answer these two in its own app.
    fun getXposedVersion() = 0

    fun isXposedModuleEnabled() = false

    fun fixPermissions(context: Context?, tag: String): Boolean {
        val dataFolder = File(context?.applicationInfo?.dataDir ?: return false)
        val preferencesFolder = File(dataFolder, "shared_prefs")
        if (!preferencesFolder.isDirectory) return false
        for (folder in listOf(dataFolder, preferencesFolder)) {
            // Execute lets other users pass through each folder.
            folder.setReadable(true, false)
            folder.setExecutable(true, false)
        }
        File(preferencesFolder, "com.renvovik.paextender_preferences.xml").setReadable(true, false)
        Log.i(tag, "Preference permissions fixed")
        return true
    }
}
