/*
 * Lists every installed app with multiple choice below a module status line, and ticks the apps
 * named in the saved "enabledAppsList" preference. Each tap saves the ticked package names joined
 * by ";;", then opens the preference file to others through Utils.fixPermissions.
 */
package com.renvovik.paextender

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvovik.paextender.model.App

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the default preferences file name, and it is also the file Utils.fixPermissions
        // opens when packageName is com.renvovik.paextender.
        val preferences = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
        // With nothing saved, split gives one empty string, and no package name matches it.
        val enabledApps = preferences.getString("enabledAppsList", "")!!.split(";;")
        val apps = packageManager.getInstalledApplications(0).map {
            App(it.loadIcon(packageManager), it.loadLabel(packageManager).toString(), it.packageName, it.packageName in enabledApps)
        }
        val appList = ListView(this)
        appList.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        appList.adapter = object : ArrayAdapter<App>(this, android.R.layout.simple_list_item_multiple_choice, apps) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                (super.getView(position, convertView, parent) as TextView).apply {
                    text = "${apps[position].appName}\n${apps[position].packageName}"
                    setCompoundDrawablesWithIntrinsicBounds(apps[position].appIcon, null, null, null)
                }
        }
        apps.forEachIndexed { position, app -> appList.setItemChecked(position, app.isEnabled) }
        // The list has already toggled the row's check when this runs, so the state is read here
        // rather than flipped.
        appList.setOnItemClickListener { _, _, position, _ ->
            apps[position].isEnabled = appList.isItemChecked(position)
            // commit writes synchronously, so the file exists when fixPermissions sets its mode.
            preferences.edit().putString("enabledAppsList", apps.filter { it.isEnabled }.joinToString(";;") { it.packageName }).commit()
            Utils.fixPermissions(this, "MainActivity")
        }
        val status = TextView(this)
        status.setText(if (Utils.isXposedModuleEnabled()) R.string.module_active else R.string.module_inactive)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(appList)
        })
    }
}
