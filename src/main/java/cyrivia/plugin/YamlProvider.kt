/*
 * Provides a SnakeYAML instance set for block-style output with a two-space indent. It also loads
 * the plugin config file at Directories.pluginConfigYamlPath into an insertion-ordered
 * LinkedHashMap.
 */
package cyrivia.plugin

import java.io.File
import java.util.LinkedHashMap

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.Representer

import cyrivia.Directories

object YamlProvider {
    private val dumperOptions = DumperOptions().apply {
        defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        defaultScalarStyle = DumperOptions.ScalarStyle.PLAIN
        indent = 2
        isPrettyFlow = true
        splitLines = true
    }

    val pluginConfigYamlPath = Directories.pluginConfigYamlPath

    private val pluginConfigFile = File(pluginConfigYamlPath)

    val pluginConfigFileAbsolutePath = pluginConfigFile.absolutePath

    /**
     * A new Yaml is built on every access. Its representer tags MutableMap as a plain YAML map.
     */
    val yaml: Yaml
        get() {
            val representer = Representer().apply {
                this.addClassTag(MutableMap::class.java, Tag.MAP)
            }
            return Yaml(representer, dumperOptions)
        }

    fun getPluginConfigYaml(): LinkedHashMap<*, *>? {
        // use closes the stream even when parsing throws. Opening the stream throws if the file
        // does not exist.
        return pluginConfigFile.inputStream().use { yaml.loadAs(it, LinkedHashMap::class.java) }
    }


}
