/*
 * Stages working-tree changes in an existing local repository through JGit, given its directory
 * path. Each companion function opens the repository with getGitObj, builds one AddCommand, runs
 * it and closes the repository. The task class itself declares no actions, so callers use the
 * companion functions. Failures are printed as message and cause, then rethrown to the caller.
 */
package cyrivia.vcs.git

import java.io.File

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.gradle.api.DefaultTask

@Suppress("DEPRECATION")
open class GitAdd : DefaultTask() {
    companion object {
        @Throws(Exception::class)
        private fun getGitObj(destPath: String): Git {
            return Git.open(File(destPath))
        }

        @Throws(Exception::class)
        fun addAll(destPath: String) {
            try {
                // use closes the Git handle whether or not the add succeeds. The open itself sits
                // inside the try, so a missing repository is printed too.
                getGitObj(destPath).use { git ->
                    val addCommand = git.add().addFilepattern(".")
                    addCommand.call()
                }
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                throw e
            } catch (e: Exception) {
                println(e.message)
                println(e.cause)
                throw e
            }
        }

        @Throws(Exception::class)
        fun addFile(destPath: String, file: String) {
            try {
                getGitObj(destPath).use { git ->
                    val addCommand = git.add().addFilepattern(file)
                    addCommand.call()
                }
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                throw e
            } catch (e: Exception) {
                println(e.message)
                println(e.cause)
                throw e
            }
        }

        // Paths are made relative to the repository root before being staged
        @Throws(Exception::class)
        fun addFiles(destPath: String, files: ArrayList<String>) {
            // The repository is opened outside the try, so an open failure propagates without
            // being printed, and the finally never runs for it.
            val git = getGitObj(destPath)
            val addCommand = git.add()
            for (file in files) {
                // For example, destPath "/repo" and "/repo/src/a.kt" give "src/a.kt". A path not
                // under destPath passes through unchanged, apart from a leading separator.
                val relative = file.removePrefix(destPath).removePrefix(File.separator)
                addCommand.addFilepattern(relative)
            }
            try {
                addCommand.call()
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                throw e
            } catch (e: Exception) {
                println(e.message)
                println(e.cause)
                throw e
            } finally {
                git.close()
            }
        }
    }
}
