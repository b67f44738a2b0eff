package com.zallador.is.wpm.repo.git;

/** A Git repository reached over the network (or any URI Git takes). */
public class GitRemoteRepository extends GitRepository {

    public GitRemoteRepository(String name) {
        super(name);
    }
}
