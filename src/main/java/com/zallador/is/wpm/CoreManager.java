package com.zallador.is.wpm;

import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.Server;
import com.zallador.is.wpm.api.IPackage;
import com.zallador.is.wpm.api.IRepository;
import com.zallador.is.wpm.api.IResponse;
import com.zallador.is.wpm.api.Status;
import com.zallador.is.wpm.api.WpmException;
import com.zallador.is.wpm.config.CoreConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The package manager: installs and updates packages of the server's packages folder from a
 * repository. A package's files (without the repository's own .git folder) replace the folder
 * packages/name.
 */
public class CoreManager {

    private static final CoreManager INSTANCE = new CoreManager();

    private CoreConfig config;

    private CoreManager() {
    }

    public static CoreManager getInstance() {
        return INSTANCE;
    }

    /** Reads the configuration (YAML) from the stream; none when the stream is null. */
    public void setConfigSource(InputStream in) throws WpmException {
        try {
            config = new CoreConfig(in);
        } catch (IOException e) {
            throw new WpmException("Cannot read the configuration: " + e.getMessage(), e);
        }
    }

    public CoreConfig getCoreConfig() {
        return config;
    }

    /** Installs the packages from the repository. */
    public IResponse install(IRepository repository, Set<IPackage> packages) {
        return copy(repository, packages, "installed");
    }

    /** Updates the packages from the repository (the version asked, else its latest). */
    public IResponse update(IRepository repository, Set<IPackage> packages) {
        return copy(repository, packages, "updated");
    }

    private IResponse copy(IRepository repository, Set<IPackage> packages, String done) {
        List<IResponse.Message> messages = new ArrayList<IResponse.Message>();
        Status status = Status.SUCCESS;
        for (IPackage pkg : packages) {
            try {
                Path from = repository.fetch(pkg).toPath();
                Path to = Server.getResources().getPackagesDir().toPath().resolve(pkg.getName());
                PackageReplicator.deleteDirectory(to.toFile());
                try (Stream<Path> s = Files.walk(from)) {
                    for (Path p : (Iterable<Path>) s::iterator) {
                        Path rel = from.relativize(p);
                        if (rel.toString().equals(".git") || rel.startsWith(".git")) {
                            continue;
                        }
                        Path dest = to.resolve(rel.toString());
                        if (Files.isDirectory(p)) {
                            Files.createDirectories(dest);
                        } else {
                            Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                messages.add(message("Package " + pkg.getName() + " " + done + "."));
            } catch (WpmException | IOException e) {
                status = Status.FAILURE;
                messages.add(message("Package " + pkg.getName() + " not " + done + ": " + e.getMessage()));
            }
        }
        final Status result = status;
        final List<IResponse.Message> all = Collections.unmodifiableList(messages);
        return new IResponse() {
            public Status getStatus() {
                return result;
            }

            public List<IResponse.Message> getMessages() {
                return all;
            }
        };
    }

    private static IResponse.Message message(String text) {
        List<String> lines = Collections.singletonList(text);
        return () -> lines;
    }
}
