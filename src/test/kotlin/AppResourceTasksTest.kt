/*
 * Drives the icon and splash-screen tasks through SampleProject.gradle against a fresh copy of the
 * sample app, then reads back the files those tasks write or edit under app/src/main. copySample
 * runs before each test, so edits made by one test never reach the next. png puts its blank source
 * images beside the project directory rather than in it, so they stay out of the res tree that the
 * assertions walk.
 */
import cyrivia.generator.IconSize
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class AppResourceTasksTest {
    /**
     * The assertions look in this folder for both tasks' output, and it is also the d property
     * given to appIconGenerator.
     */
    private val res = File(SampleProject.app, "src/main/res")
    private val manifest = File(SampleProject.app, "src/main/AndroidManifest.xml")
    private val loadingLayout = File(res, "layout/loading_layout.xml")
    private val themes = File(res, "values-v31/themes.xml")

    @BeforeEach
    fun copySample() = SampleProject.copyFresh()

    /**
     * The 64x64 ARGB image is transparent and lands in the parent of the sample directory. If it
     * landed under res, the PNG count below would be one higher.
     */
    private fun png(name: String): File {
        val file = File(SampleProject.dir.parentFile, name)
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", file)
        return file
    }

    @Test
    fun appIconGeneratorWritesEveryIconSizeAndPointsTheManifestAtThem() {
        SampleProject.gradle("appIconGenerator", "-P", "s=${png("icon.png").path}", "-P", "d=${res.path}")

        // Counts every PNG under res. The result is 15 only if the freshly copied res holds no PNG
        // of its own.
        val written = res.walk().filter { it.name.endsWith(".png") }.toList()
        assertEquals(15, written.size)
        val dirs = listOf("mipmap-mdpi", "mipmap-hdpi", "mipmap-xhdpi", "mipmap-xxhdpi", "mipmap-xxxhdpi")
        IconSize.values().forEach { size ->
            val image = ImageIO.read(File(res, "${dirs[size.ordinal / 3]}/${size.fileName}"))
            // Passing size.name as the message names the entry whose width or height is off.
            assertEquals(size.width.toInt(), image.width, size.name)
            assertEquals(size.height.toInt(), image.height, size.name)
        }
        val text = manifest.readText()
        assertTrue(text.contains("android:icon=\"@mipmap/ic_launcher\""))
        assertTrue(text.contains("android:roundIcon=\"@mipmap/ic_launcher_round\""))

        // Without d the task must fail. SampleProject.gradle does not catch, so the
        // FileNotFoundException reaches assertThrows.
        assertThrows(FileNotFoundException::class.java) {
            SampleProject.gradle("appIconGenerator", "-P", "s=${png("icon.png").path}")
        }
    }

    @Test
    fun editviewPointsTheSplashScreenAtTheImageAndColours() {
        // The source's file name matches the drawable name that the layout and theme assertions
        // look for.
        val image = png("splash_logo.png")
        SampleProject.gradle(
            "editview", "-P", "imageSource=${image.path}", "-P", "bgColor=#112233", "-P", "progressColor=#445566"
        )

        assertTrue(File(res, "drawable/splash_logo.png").isFile)
        val layout = loadingLayout.readText()
        assertTrue(layout.contains("android:src=\"@drawable/splash_logo\""))
        assertTrue(layout.contains("android:background=\"#112233\""))
        assertTrue(layout.contains("android:indeterminateTint=\"#445566\""))
        val theme = themes.readText()
        // The theme file checked is the values-v31 one, where the splash icon and background items
        // are expected.
        assertTrue(theme.contains("<item name=\"android:windowSplashScreenAnimatedIcon\">@drawable/splash_logo</item>"))
        assertTrue(theme.contains("<item name=\"android:windowSplashScreenBackground\">#112233</item>"))
        // editview must not add a splash_screen_theme reference to the manifest.
        assertFalse(manifest.readText().contains("splash_screen_theme"))
    }

    @Test
    fun editviewWithNothingToSetChangesNothing() {
        // Reads the three files in a fixed order, so the list comparison below matches each file
        // with its own earlier text.
        val before = listOf(loadingLayout, themes, manifest).map { it.readText() }
        val output = SampleProject.gradle("editview")
        // With no property set, the task prints this message instead of throwing, and the line
        // below checks that no file was touched.
        assertTrue(output.contains("imageSource and bgColor and progressColor is empty!!"))
        assertEquals(before, listOf(loadingLayout, themes, manifest).map { it.readText() })
    }
}
