package com.zallador.is.wpm.repo.git;

import com.zallador.is.wpm.api.IPackage;
import com.zallador.is.wpm.api.IRepository;
import com.zallador.is.wpm.api.WpmException;
import com.zallador.is.wpm.security.git.GitAuthStrategyBasic;

import org.eclipse.jgit.api.Git;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Packages kept in Git: each package is the repository location/name. A fetch clones it into the
 * working folder and checks out the package's version (a tag or branch) when one is asked.
 */
public class GitRepository implements IRepository {

    private final String name;
    private String location;
    private GitAuthStrategyBasic authStrategy;
    private File workingDir;

    public GitRepository(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setAuthStrategy(GitAuthStrategyBasic authStrategy) {
        this.authStrategy = authStrategy;
    }

    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

    public File fetch(IPackage pkg) throws WpmException {
        // a relative working folder lies under the server's home
        File work = workingDir.isAbsolute() ? workingDir : new File(com.wm.app.b2b.server.Server.getResources().getRootDir(), workingDir.getPath());
        File dir = new File(work, pkg.getName());
        String uri = location + "/" + pkg.getName();
        try {
            delete(dir.toPath());
            try (Git git = Git.cloneRepository().setURI(uri).setDirectory(dir)
                    .setCredentialsProvider(authStrategy == null ? null : authStrategy.getCredentials()).call()) {
                if (pkg.getVersion() != null) {
                    boolean remoteOnly = git.getRepository().findRef("refs/heads/" + pkg.getVersion()) == null
                            && git.getRepository().findRef("refs/remotes/origin/" + pkg.getVersion()) != null;
                    git.checkout().setName(pkg.getVersion()).setCreateBranch(remoteOnly)
                            .setStartPoint(remoteOnly ? "origin/" + pkg.getVersion() : null).call();
                }
            }
            return dir;
        } catch (Exception e) {
            throw new WpmException("Cannot fetch " + pkg.getName() + (pkg.getVersion() == null ? "" : " " + pkg.getVersion())
                    + " from " + uri + ": " + e.getMessage(), e);
        }
    }

    /** Deletes the folder and what it holds. */
    static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }
}
