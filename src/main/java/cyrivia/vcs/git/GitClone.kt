/*
 * Clones a remote repository into a local non-bare working directory with JGit, optionally
 * authenticating with a username/password provider, and releases the resulting handle at once.
 */
package cyrivia.vcs.git

import java.io.File

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.DefaultTask

@Suppress("DEPRECATION")
open class GitClone : DefaultTask() {
    companion object {
        /**
         * @destPath：本地仓库路径
         * @gitURL：远端仓库地址
         * @id、@pin：远端服务器身份凭据，两者均非空时才使用
         */
        @Throws(Exception::class)
        fun clone(destPath: String, gitURL: String, id: String? = null, pin: String? = null) {
            val cloneCommand = Git.cloneRepository()
            cloneCommand
                .setBare(false)
                .setDirectory(File(destPath))
                .setURI(gitURL)
            if (id != null && pin != null) {
                val up: UsernamePasswordCredentialsProvider = UsernamePasswordCredentialsProvider(id, pin)
                cloneCommand.setCredentialsProvider(up)
            }
            try {
                // call returns an open Git for the new clone, which is closed immediately since
                // nothing else uses it. Only GitAPIException is caught here, so other errors
                // propagate unprinted.
                cloneCommand.call().close()
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                throw e
            }
        }
    }
}
