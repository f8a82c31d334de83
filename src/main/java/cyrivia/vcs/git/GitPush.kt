/*
 * Pushes every local branch of an existing repository to its default remote with JGit, optionally
 * with username/password credentials, and closes the repository afterwards.
 */
package cyrivia.vcs.git

import java.io.File

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.DefaultTask

open class GitPush : DefaultTask() {
    companion object {
        @Throws(Exception::class)
        private fun getGitObj(destPath: String): Git {
            return Git.open(File(destPath))
        }

        @Throws(Exception::class)
        fun pushAll(destPath: String, id: String? = null, pin: String? = null){
            val git = getGitObj(destPath)
            try {
                var pushCommand = git.push()
                // setPushAll returns the same command, so the reassignment keeps the one object.
                // It selects all refs/heads branches instead of only the current one.
                pushCommand = pushCommand.setPushAll()
                if(id != null && pin != null){
                    val up: UsernamePasswordCredentialsProvider = UsernamePasswordCredentialsProvider(id, pin)
                    pushCommand.setCredentialsProvider(up)
                }
                // Per-ref push results are not inspected; only a thrown GitAPIException is printed
                // and rethrown.
                pushCommand.call()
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
