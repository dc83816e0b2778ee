// Stand-in for the OnePlus Settings app's app loader: keeps the argument it was given.
package com.oneplus.settings.apploader

class OPApplicationLoader {
    var filterSystemApps: Boolean? = null

    fun loadAllAppListSortBySelected(filterSystemApps: Boolean) {
        this.filterSystemApps = filterSystemApps
    }
}
