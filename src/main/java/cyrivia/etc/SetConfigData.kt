/*
 * Wraps the config data read from under the JSON key "cyrivia".
 */
package cyrivia.etc

import com.google.gson.annotations.SerializedName

data class SetConfigData(@SerializedName("cyrivia") val cyrivia: CyriViaConfigData)
