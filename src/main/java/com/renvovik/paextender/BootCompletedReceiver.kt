/*
 * On boot completion, and only when Utils reports a framework version below 93, repairs preference
 * permissions through Utils.fixPermissions and then kills the settings app's background process.
 */
package com.renvovik.paextender

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootCompletedReceiver : BroadcastReceiver() {
    val tag: String = BootCompletedReceiver::class.java.simpleName

    /*
     * Kill settings when the module starts back when rebooting
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (Utils.getXposedVersion() < 93 && intent?.action == "android.intent.action.BOOT_COMPLETED") {
            // If the repair reports failure, settings is left running.
            if (!Utils.fixPermissions(context, "BootCompletedReceiver")) return

            val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            activityManager.killBackgroundProcesses("com.android.settings")
        }
    }
}
