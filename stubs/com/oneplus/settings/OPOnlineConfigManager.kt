// Stand-in for the OnePlus Settings app's config manager: keeps the config it was given.
package com.oneplus.settings

class OPOnlineConfigManager {
    var config: org.json.JSONArray? = null

    fun parseConfigFromJson(config: org.json.JSONArray) {
        this.config = config
    }
}
