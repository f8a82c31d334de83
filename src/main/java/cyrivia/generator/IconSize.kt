/*
 * Holds fifteen launcher icon presets, three per density, each with a width, height, two arc
 * values and a file name; every file name recurs across the five densities.
 */
package cyrivia.generator

enum class IconSize(val width: Float, val height: Float, val arcWidth: Float, val arcHeight: Float, val fileName: String) {
    // MDPI
    MDPI_DEFAULT(48.0f, 48.0f, 10.0f, 10.0f, "ic_launcher.png"),
    /**
     * Foreground sides are 2.25 times the default side at each density (48 × 2.25 = 108) and have
     * zero arcs.
     */
    MDPI_FOREGROUND(108.0f, 108.0f, 0.0f, 0.0f, "ic_launcher_foreground.png"),
    MDPI_ROUND(48.0f, 48.0f, 100.0f, 100.0f, "ic_launcher_round.png"),

    // HDPI
    HDPI_DEFAULT(72.0f, 72.0f, 10.0f, 10.0f, "ic_launcher.png"),
    /**
     * Default sides grow from 48 by 1.5, 2, 3 and 4 times, while arc values stay unscaled.
     */
    HDPI_FOREGROUND(162.0f, 162.0f, 0.0f, 0.0f, "ic_launcher_foreground.png"),
    HDPI_ROUND(72.0f, 72.0f, 100.0f, 100.0f, "ic_launcher_round.png"),

    // XHDPI
    XHDPI_DEFAULT(96.0f, 96.0f, 10.0f, 10.0f, "ic_launcher.png"),
    XHDPI_FOREGROUND(216.0f, 216.0f, 0.0f, 0.0f, "ic_launcher_foreground.png"),
    XHDPI_ROUND(96.0f, 96.0f, 100.0f, 100.0f, "ic_launcher_round.png"),

    // XXHDPI
    XXHDPI_DEFAULT(144.0f, 144.0f, 10.0f, 10.0f, "ic_launcher.png"),
    XXHDPI_FOREGROUND(324.0f, 324.0f, 0.0f, 0.0f, "ic_launcher_foreground.png"),
    XXHDPI_ROUND(144.0f, 144.0f, 100.0f, 100.0f, "ic_launcher_round.png"),

    // XXXHDPI
    XXXHDPI_DEFAULT(192.0f, 192.0f, 10.0f, 10.0f, "ic_launcher.png"),
    XXXHDPI_FOREGROUND(432.0f, 432.0f, 0.0f, 0.0f, "ic_launcher_foreground.png"),
    XXXHDPI_ROUND(192.0f, 192.0f, 100.0f, 100.0f, "ic_launcher_round.png");
}
