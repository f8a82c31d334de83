/*
 * Pulls into an existing local repository with JGit, fetching and merging its configured upstream,
 * optionally with username/password credentials.
 */
package cyrivia.vcs.git

import java.io.File

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.DefaultTask

open class GitPull : DefaultTask() {
    companion object {
        @Throws(Exception::class)
        private fun getGitObj(destPath: String): Git {
            return Git.open(File(destPath))
        }

        @Throws(Exception::class)
        fun pull(destPath: String, id: String? = null, pin: String? = null){
            // The repository is opened before the try, so an open failure propagates directly.
            // Once it is open, the finally always closes the handle.
            val git = getGitObj(destPath)
            try {
                val pullCommand = git.pull()
                if(id != null && pin != null){
                    val up: UsernamePasswordCredentialsProvider = UsernamePasswordCredentialsProvider(id, pin)
                    pullCommand.setCredentialsProvider(up)
                }
                // Errors from JGit are printed as message and cause, then rethrown.
                pullCommand.call()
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
