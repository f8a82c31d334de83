/*
 * Lists the five density-specific mipmap folder names, each stored in path.
 */
package cyrivia.generator

enum class IconDirectory (val path: String){
    MIPMAP_MDPI("mipmap-mdpi"),
    MIPMAP_HDPI("mipmap-hdpi"),
    MIPMAP_XHDPI("mipmap-xhdpi"),
    MIPMAP_XXHDPI("mipmap-xxhdpi"),
    MIPMAP_XXXHDPI("mipmap-xxxhdpi")
}
