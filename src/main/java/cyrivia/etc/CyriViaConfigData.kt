/*
 * Gson-mapped config: an active name and untyped profiles keyed by name; either may be null.
 */
package cyrivia.etc

import com.google.gson.annotations.SerializedName

data class CyriViaConfigData (
    @SerializedName("active") val active: String?,
    @SerializedName("profiles") val profiles: Map<String, Any>?
)
