/*
 * Maps a config JSON object's permissions, dependencies and gradle_plugin keys to Gson arrays,
 * each nullable.
 */
package cyrivia.plugin.model

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

/**
 * Fields are nullable because any of the three keys may be missing from the JSON.
 */
data class ConfigJson(
    @SerializedName("permissions")
    var permissions: JsonArray?,
    @SerializedName("dependencies")
    var dependencies: JsonArray?,
    @SerializedName("gradle_plugin")
    var gradle_plugin: JsonArray?
)
