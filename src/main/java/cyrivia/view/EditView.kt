/*
 * Patches an Android splash screen by rewriting three resource files (a loading layout, the
 * manifest and the values-v31 theme) as whole text with regex and string replacement. Each
 * non-blank argument runs its own block, and a blank one leaves its attributes as they were. The
 * manifest is written only when an image is given, while the layout and theme files are always
 * written back.
 */
package cyrivia.view

import java.io.File

import org.gradle.api.DefaultTask
import cyrivia.Directories

open class EditView : DefaultTask() {
    /**
     * All three files are read before any copy or write, so a missing file throws before anything
     * in the project changes.
     */
    fun editSplashScreenView(imageSource: String, bgColor: String, progressColor: String) {
        println("=============================")
        println("editSplashScreenView")

        val loadingLayoutFile =
            File("${Directories.resPath}${File.separator}layout${File.separator}loading_layout.xml")

        val androidManifestFile = File("${Directories.srcHomePath}${File.separator}AndroidManifest.xml")

        val valuesStyleFile =
            File("${Directories.resPath}${File.separator}values-v31${File.separator}themes.xml")

        // The trim drops leading and trailing whitespace, so every file written back loses its
        // trailing newline.
        var sLoadingLayoutText = loadingLayoutFile.readText().trim()
        var sAndroidManifestText = androidManifestFile.readText().trim()
        var sValuesStyleText = valuesStyleFile.readText().trim()

        if (!imageSource.isBlank()) {
            // Copy the image to the drawable folder
            project.copy {
                it.from(imageSource)
                it.into("${Directories.resPath}${File.separator}drawable")
            }
            // The drawable name comes from the path, so "/img/logo.png" gives "logo" and
            // "my.logo.png" gives "my".
            val sImageName = imageSource.split(File.separator).last()
            val sImageHomeName = sImageName.split(".").first()

            // Replace values in the loadingLayoutFile
            val imageViewSrcReg = Regex("android:src=\".*\"")
            // The greedy ".*" never crosses a line break but runs to the last quote on that line,
            // so later attributes on the same line are replaced too.
            sLoadingLayoutText = sLoadingLayoutText.replace(
                imageViewSrcReg,
                "android:src=\"@drawable/${sImageHomeName}\""
            )

            // Remove the splash screen theme from the androidManifestFile
            val androidManifestReg = "android:theme=\"@style/splash_screen_theme\""
            // This is a literal replace, not a regex, so it removes every exact occurrence of the
            // theme attribute.
            sAndroidManifestText = sAndroidManifestText.replace(
                androidManifestReg,
                ""
            )
            androidManifestFile.writeText(sAndroidManifestText)

            // Replace values in the valuesStyleFile
            val valuesStyleReg =
                Regex("<item name=\"android:windowSplashScreenAnimatedIcon\">.*</item>")
            sValuesStyleText = sValuesStyleText.replace(
                valuesStyleReg,
                "<item name=\"android:windowSplashScreenAnimatedIcon\">@drawable/${sImageHomeName}</item>"
            )
        }

        // The colour is inserted verbatim, for example "#FFFFFF", with no format check.
        if (!bgColor.isBlank()) {
            // Replace values in the loadingLayoutFile
            val backgroundReg = Regex("android:background=\".*\"")
            sLoadingLayoutText = sLoadingLayoutText.replace(
                backgroundReg,
                "android:background=\"${bgColor}\""
            )

            // Replace values in the valuesStyleFile
            val valuesStyleReg =
                Regex("<item name=\"android:windowSplashScreenBackground\">.*</item>")
            sValuesStyleText = sValuesStyleText.replace(
                valuesStyleReg,
                "<item name=\"android:windowSplashScreenBackground\">${bgColor}</item>"
            )
        }

        // The progress colour changes only the layout and never the theme file.
        if (!progressColor.isBlank()) {
            // Replace values in the loadingLayoutFile
            val indeterminateTintReg = Regex("android:indeterminateTint=\".*\"")
            sLoadingLayoutText = sLoadingLayoutText.replace(
                indeterminateTintReg,
                "android:indeterminateTint=\"${progressColor}\""
            )
        }

        // Write the updated contents back to the files
        valuesStyleFile.writeText(sValuesStyleText)
        loadingLayoutFile.writeText(sLoadingLayoutText)

    }

}
