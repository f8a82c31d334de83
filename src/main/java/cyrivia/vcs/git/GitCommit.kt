/*
 * Records commits in an existing local repository with JGit, either of all tracked changes or of a
 * chosen set of paths. Each function opens the repository, builds a CommitCommand, runs it and
 * closes the repository in finally.
 */
package cyrivia.vcs.git

import java.io.File

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.gradle.api.DefaultTask

@Suppress("DEPRECATION")
open class GitCommit : DefaultTask() {
    companion object {
        @Throws(Exception::class)
        private fun getGitObj(destPath: String): Git {
            return Git.open(File(destPath))
        }

        @Throws(Exception::class)
        fun commitAll(destPath: String, message: String) {
            val git = getGitObj(destPath)
            val commitCommand = git.commit()
                .setMessage(message)
                .setAll(true)
            try {
                commitCommand.call()
            } catch (e: GitAPIException) {
                e.printStackTrace()
                throw e
            } finally {
                git.close()
            }
        }

        // Only the given files are committed, as paths relative to the repository root
        @Throws(Exception::class)
        fun commitFiles(destPath: String, message: String, files: ArrayList<String>) {
            val git = getGitObj(destPath)
            val commitCommand = git.commit().setMessage(message)
            for (file in files) {
                val relative = file.removePrefix(destPath).removePrefix(File.separator)
                // setOnly accumulates, one path per call. With an empty list no path is set, and
                // the commit takes the index as it stands.
                commitCommand.setOnly(relative)
            }
            try {
                commitCommand.call()
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                throw e
            } finally {
                git.close()
            }
        }
    }
}
