/*
 * Gathers stateless helpers that work on files, processes and plugin versions. Zipping walks a
 * directory tree and streams each file into one archive under paths relative to the root. The path
 * helpers map source files onto a flat target directory by keeping only their file names. Version
 * resolution either splits an explicit "name@version" or scans version-named subdirectories and
 * delegates to the numeric comparison to pick the highest. No state is kept between calls.
 */
package cyrivia.gradle.plugin.utility

import groovy.util.XmlParser

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/*
    Utility class for functions
 */

object Utility {

    //Function to zip directory
    fun zipDirectory(dir:File, zipFile: File) {
        // The empty base path means the root directory gets no entry of its own. Both `use` blocks
        // close the zip stream before the file stream, which writes the archive's central
        // directory.
        FileOutputStream(zipFile).use { fos ->
            ZipOutputStream(fos).use { zos ->
                zipSubDirectory("", dir, zos)
            }
        }
    }

    //Function to get files and directory
    private fun zipSubDirectory(basePath: String, dir: File, zout: ZipOutputStream) {
        val buffer = ByteArray(4096)
        val files = dir.listFiles()
        for (file in files) {
            if (file.isDirectory) {
                // The trailing "/" marks the entry as a directory inside the zip, e.g. "a/b/" for
                // a nested folder b.
                val path = basePath + file.name + "/"
                zout.putNextEntry(ZipEntry(path))
                zipSubDirectory(path, file, zout)
                zout.closeEntry()
            } else {
                FileInputStream(file).use { fis ->
                    zout.putNextEntry(ZipEntry(basePath + file.name))
                    var length: Int = 0
                    // `read` returns -1 at end of file, so each pass copies up to 4096 bytes until
                    // the stream is drained.
                    while (fis.read(buffer).also { length = it } > 0) {
                        zout.write(buffer, 0, length)
                    }
                    zout.closeEntry()
                }
            }
        }
    }

    //Function to get path of file in plugin directory
    fun getPluginFilePath(src: String, targetDir: String): String {
        // Only the last path segment is kept, e.g. src "a/b/c.jar" with targetDir "/plugins/"
        // gives "/plugins/c.jar". Stripping the suffix avoids a doubled separator.
        val fileName = src.split(File.separator).last()
        return targetDir.removeSuffix(File.separator) + File.separator + fileName
    }

    //Function to get path of files in plugin directory
    fun getPluginDirectoryPath(src: String, targetDir: String, fileArray: ArrayList<String>): ArrayList<String> {
        // Appends to and returns the caller's list. Files in nested folders are flattened into
        // targetDir, so two files with the same name give two equal paths. A non-directory src
        // leaves the list unchanged.
        val srcDirectory = File(src)
        if (srcDirectory.isDirectory) {
            srcDirectory.listFiles()?.let {
                for (file in it) {
                    if (file.isDirectory)
                        getPluginDirectoryPath(file.absolutePath, targetDir, fileArray)
                    else {
                        val fileName = file.absolutePath.split(File.separator).last()
                        fileArray
                                .add(targetDir.removeSuffix(File.separator) + File.separator + fileName)
                    }
                }
            }
        }
        return fileArray
    }

    //Function to get list of files recursively
    fun getFileListRecursively(src : File, fileArray : ArrayList<String>) {
        // If src is not a directory, `listFiles` gives null and nothing is added. Only regular
        // files are added, as absolute paths.
        src.listFiles()?.let {
            for (file in it) {
                if (file.isDirectory)
                    getFileListRecursively(file, fileArray)
                else
                    fileArray.add(file.absolutePath)
            }
        }
    }

    //Function to get os type
    fun getOsType(): String {
        // Any name without "win" or "mac" is reported as "linux".
        val osName = System.getProperty("os.name").toLowerCase(Locale.getDefault())
        return when {
            osName.contains("win") -> "windows"
            osName.contains("mac") -> "macos"
            else -> "linux"
        }
    }

    //Function to get current date
    fun getDate(pattern: String): String {
        // An invalid pattern makes `ofPattern` throw IllegalArgumentException.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern))
    }

    //Function to execute cmd
    @Throws(IOException::class)
    fun exec(workingDir: File, cmd: String, stdIn: String = ""): Boolean {
        // Splits on each single whitespace character with no quoting, so one argument cannot
        // contain a space.
        val cmdArray = cmd.split("""\s""".toRegex()).toTypedArray()
        // Standard output is discarded. Standard error is piped so it can become the failure
        // message.
        val process = ProcessBuilder(*cmdArray).directory(workingDir).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.PIPE).start()

        if (stdIn != "")
            // Closing the writer also closes the process's standard input, which signals end of
            // input.
            process.outputStream.bufferedWriter().use {
                it.write(stdIn)
                it.flush()
            }

        // After 60 seconds the process is killed and awaited, so that `exitValue` below does not
        // throw for a running process.
        if (!process.waitFor(60, TimeUnit.SECONDS))
            process.destroyForcibly().waitFor()
        // Success returns true. Any nonzero exit throws an Exception carrying the stderr text, so
        // false is never returned.
        if (process.exitValue() == 0)
            return true
        else
            process.errorStream.bufferedReader().use {
                throw Exception(it.readText())
            }
    }

    //Function to get XML parser
    fun getXMLParser(): XmlParser {
        val xmlParser = XmlParser(true, false)
        xmlParser.setErrorHandler(null)
        return xmlParser
    }

    //Function to get plugin version
    fun getPluginVersion(moduleParam:String,cyriviaPluginsDir:String):Pair<String,String> {
        if (moduleParam.contains("@")) {
            val name = moduleParam.split("@")[0]
            val version = moduleParam.split("@")[1]
            return Pair(name, version)
        } else {
            // Candidate versions are the subdirectories of the module folder whose names contain a
            // dot.
            val filteredList = File("$cyriviaPluginsDir/$moduleParam").listFiles()
                    ?.filter { it.isDirectory && it.name.contains(".") }

            val versionList: ArrayList<String> = arrayListOf()
            filteredList?.forEach {
                versionList.add(it.name)
            }

            // If no candidates are found, the empty list reaches `last()` in getLatestVersion,
            // which throws.
            val version = if (versionList.size == 1) versionList.first() else getLatestVersion(versionList)
            return Pair(moduleParam, version)
        }
    }

    //Compare versions and give latest version
    fun getLatestVersion(versionList : ArrayList<String>) : String {

        val versionArray = ArrayList<Triple<Int,Int,Int>>()
        for(version in versionList) {
            val versionSplit = version.split(".")
            // Each name needs at least three numeric dot-separated parts; extra parts are ignored.
            // Comparing as numbers makes "1.10.0" rank above "1.9.5", unlike string order.
            versionArray.add(Triple(versionSplit[0].toInt(),versionSplit[1].toInt(),versionSplit[2].toInt()))
        }

        // Compares major, then minor, then patch, returning 1, 0 or -1.
        fun compareVersions(version1 : Triple<Int,Int,Int>,version2: Triple<Int,Int,Int>) : Int
        {
            if(version1.first > version2.first)
            {
                return 1;
            }
            else if(version1.first == version2.first) {
                if (version1.second > version2.second) {
                    return 1;
                }
                else if(version1.second == version2.second)
                {
                    if(version1.third > version2.third) {
                        return 1;
                    }
                    else if(version1.third == version2.third){
                        return 0;
                    }
                    else {
                        return -1
                    }
                }
                else {
                    return -1;
                }
            }
            else {
                return -1;
            }
        }

        // Sorts in ascending order, so the last element is the highest version.
        versionArray.sortWith(::compareVersions);
        val recentVersion = versionArray.last();
        println("Latest Version = ${recentVersion.first}.${recentVersion.second}.${recentVersion.third}");
        return "${recentVersion.first}.${recentVersion.second}.${recentVersion.third}";
    }
}
