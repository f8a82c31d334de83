/*
 * Generates launcher icons for every IconSize from one source image and points the Android
 * manifest at them. generate walks the IconSize values in declaration order. For each one, it
 * picks a density directory by ordinal, scales and clips the source to a rounded rectangle in
 * resizeImage, and writes it as PNG. After all icons are written, syncAndroidManifest rewrites the
 * application icon attributes in the app module's manifest.
 */
package cyrivia.generator

import groovy.namespace.QName
import groovy.util.Node
import groovy.util.XmlNodePrinter
import java.awt.AlphaComposite
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.PrintWriter
import javax.imageio.ImageIO
import org.gradle.api.DefaultTask
import cyrivia.Directories
import cyrivia.gradle.plugin.utility.Utility

open class IconGenerator : DefaultTask() {

    /**
     * 모든 IconSize 에 맞춰 아이콘을 생성하고 AndroidManifest 를 갱신한다.
     */
    fun generate(source: String, dest: String) {

        // Only a trailing separator is stripped, and only when more than one character remains, so
        // "out/" becomes "out" while "/" is kept.
        val outputDirectory = dest.run {
            if (length > 1 && endsWith(File.separator)) {
                removeSuffix(File.separator)
            } else {
                this
            }
        }

        IconSize.values().forEach {

            // The directory is chosen by ordinal ranges, so each density's entries must stay
            // contiguous from DEFAULT to ROUND in IconSize.
            val parentDirectoryName = getIconParentDirectory(it.ordinal)
            if (parentDirectoryName.isEmpty()) {
                throw FileNotFoundException("invalid directory. ($outputDirectory)")
            }

            val outputFile = File("$outputDirectory${File.separator}$parentDirectoryName${File.separator}${it.fileName}").apply {
                if (!exists()) mkdirs()
            }

            val image = resizeImage(source, it.width, it.height, it.arcWidth, it.arcHeight)
            ImageIO.write(image, IMAGE_FORMAT, outputFile)

            println("[appIconGenerator] outputFile = ${outputFile.absolutePath}")
        }

        syncAndroidManifest()
    }

    private fun syncAndroidManifest() {
        val manifestFile = File("${Directories.appModulePath}${File.separator}src${File.separator}main${File.separator}AndroidManifest.xml")
        val node = Utility.getXMLParser().parse(manifestFile)
        // getAt returns every application child, and each one gets the same rewrite.
        val nl = node.getAt(QName.valueOf("application"))
        nl.forEach {
            val n = it as Node
            val map = n.attributes()
            val icon = map["android:icon"]
            val roundIcon = map["android:roundIcon"]
            map.remove("android:icon")
            map.remove("android:roundIcon")
            // Both attributes are set to fixed mipmap names whatever their earlier values were;
            // the old values are only logged.
            map["android:icon"] = "@mipmap/ic_launcher"
            map["android:roundIcon"] = "@mipmap/ic_launcher_round"
            println("[appIconGenerator] icon before[$icon] after[${map["android:icon"]}]")
            println("[appIconGenerator] roundIcon before[$roundIcon] after[${map["android:roundIcon"]}]")
        }

        // FileWriter truncates the manifest, so its new content is only the tree parsed above,
        // with the edited attributes.
        PrintWriter(FileWriter(manifestFile)).use {
            XmlNodePrinter(it).apply {
                isPreserveWhitespace = true
                print(node)
            }
        }
    }

    /**
     * An empty string marks an ordinal outside every density range, and generate turns it into a
     * FileNotFoundException.
     */
    private fun getIconParentDirectory(ordinal: Int): String {
        val path: String = when {
            ordinal in IconSize.MDPI_DEFAULT.ordinal..IconSize.MDPI_ROUND.ordinal -> {
                IconDirectory.MIPMAP_MDPI.path
            }
            ordinal in IconSize.HDPI_DEFAULT.ordinal..IconSize.HDPI_ROUND.ordinal -> {
                IconDirectory.MIPMAP_HDPI.path
            }
            ordinal in IconSize.XHDPI_DEFAULT.ordinal..IconSize.XHDPI_ROUND.ordinal -> {
                IconDirectory.MIPMAP_XHDPI.path
            }
            ordinal in IconSize.XXHDPI_DEFAULT.ordinal..IconSize.XXHDPI_ROUND.ordinal -> {
                IconDirectory.MIPMAP_XXHDPI.path
            }
            ordinal in IconSize.XXXHDPI_DEFAULT.ordinal..IconSize.XXXHDPI_ROUND.ordinal -> {
                IconDirectory.MIPMAP_XXXHDPI.path
            }
            else -> ""
        }
        return path
    }

    private fun resizeImage(source: String, width: Float, height: Float, arcWidth: Float, arcHeight: Float): BufferedImage {

        FileInputStream(source).use {
            val input = ImageIO.read(it)
            // TYPE_CUSTOM cannot be used to build a BufferedImage, so those inputs fall back to
            // TYPE_INT_ARGB.
            val output = BufferedImage(width.toInt(), height.toInt(), if (input.type == BufferedImage.TYPE_CUSTOM) BufferedImage.TYPE_INT_ARGB else input.type)
            val graphics = output.createGraphics()
            graphics.fill(RoundRectangle2D.Float(0.0f, 0.0f, width, height, arcWidth, arcHeight)) // 포그라운드 아이콘은 0, 0 / 기본 아이콘은 10, 10 / 라운드 아이콘은 100, 100
            // SrcAtop draws the source only where the rounded rectangle was filled. In an ARGB
            // output, the corners outside the arc stay transparent, and with an arc of 0 the whole
            // square is kept.
            graphics.composite = AlphaComposite.SrcAtop
            graphics.drawImage(input, 0, 0, width.toInt(), height.toInt(), null)
            graphics.dispose()
            return output
        }
    }

    companion object {
        /**
         * This format name is passed to ImageIO.write for every icon.
         */
        private const val IMAGE_FORMAT = "png"
    }
}
