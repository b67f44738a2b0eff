/*
 * Copies an auto-deploy candidate file from the replicate auto-deploy directory into the replicate
 * inbound directory, checking it against a checksum sidecar file when one exists. invoke looks for
 * a sidecar named after the candidate plus an algorithm suffix. It then copies the file to a .part
 * name, hashes the copy with the matching Guava function found by reflection, and renames it into
 * place only when the digests agree. With no sidecar, the file is copied straight to its final
 * name and the result is SKIPPED.
 */
package com.wm.app.b2b.server.deployer.auto;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.wm.app.b2b.server.Server;
import com.wm.resources.AutoDeployMsgBundle;
import com.wm.util.JournalLogger;
import com.wm.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class VerifyingCopier {

    /**
     * Sidecar suffixes in lookup priority order. Each must also be the exact name of a no-argument
     * static method on Guava's Hashing, because getHashFunction resolves it by reflection.
     */
    private static final String[] HASH_ALGOS = new String[] { "sha512", "sha384", "sha256", "sha1", "md5", "crc32c",
            "crc32", "murmur3_32", "murmur3_128", "sipHash24", "adler32", "farmHashFingerprint64" };

    /**
     * Holds an unverified copy under a different name until its hash has been checked.
     */
    private static final String INTERIM_FILE_SUFFIX = ".part";
    private static final String EXTENSION_SEPARATOR = ".";

    enum ChecksumVerificationResult {
        PASSED, FAILED, SKIPPED
    }

    /**
     * Returns PASSED after a matching hash and a successful rename, SKIPPED when no sidecar was
     * found, and FAILED on a mismatch or when renameTo returns false; I/O errors propagate as
     * exceptions.
     */
    ChecksumVerificationResult invoke(String installCandidate) throws Exception {
        String lookedUpHashAlgo = null;
        String lookedUpHash = null;

        // The first algorithm in HASH_ALGOS order with an existing sidecar wins: with both
        // app.zip.sha256 and app.zip.md5 present, only sha256 is used.
        for (String hashAlgo : HASH_ALGOS) {
            String hashFileName = StringUtil.concat(installCandidate, EXTENSION_SEPARATOR, hashAlgo);
            Path hashFilePath = Paths.get(PackageServiceDelegate.getSourceDir(), hashFileName);
            boolean exists = Files.exists(hashFilePath);
            if (exists) {
                // Decoded with the platform default charset and trimmed, so a trailing newline in
                // the sidecar doesn't break the exact string comparison below.
                lookedUpHash = new String(Files.readAllBytes(hashFilePath)).trim();
                lookedUpHashAlgo = hashAlgo;
                break;
            }
        }

        String sourceDir = Server.getResources().getReplicateAutoDeployDir().getAbsolutePath();
        Path sourcePath = Paths.get(sourceDir, installCandidate);
        String targetDir = Server.getResources().getReplicateInDir().getAbsolutePath();

        Path finalTargetPath = Paths.get(targetDir, installCandidate);
        if (lookedUpHashAlgo == null || lookedUpHash == null) {
            JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_CHECKSUM_VERIFICATION_SKIPPED, 171,
                    new Object[] { installCandidate });
            copy(sourcePath.toFile(), finalTargetPath.toFile());
            return ChecksumVerificationResult.SKIPPED;
        }

        String interimTarget = StringUtil.concat(installCandidate, INTERIM_FILE_SUFFIX);
        Path provisionalTargetPath = Paths.get(targetDir, interimTarget);
        copy(sourcePath.toFile(), provisionalTargetPath.toFile());
        ByteSource byteSource = com.google.common.io.Files.asByteSource(provisionalTargetPath.toFile());
        String generatedHash = getHashCode(byteSource, getHashFunction(lookedUpHashAlgo));

        // Guava's HashCode.toString yields lowercase hex, so this comparison is case-sensitive and
        // an uppercase digest in the sidecar fails.
        if (lookedUpHash.equals(generatedHash)) {
            JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_CHECKSUM_VERIFICATION_PASSED, 171,
                    new Object[] { installCandidate });
            JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_FILE_RENAME_FROM_TO, 171,
                    new Object[] { provisionalTargetPath.getFileName(), finalTargetPath.getFileName() });
            if (provisionalTargetPath.toFile().renameTo(finalTargetPath.toFile())) {
                return ChecksumVerificationResult.PASSED;
            }
        } else {
            JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_CHECKSUM_VERIFICATION_FAILED, 171,
                    new Object[] { installCandidate });
            JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_FILE_DELETING_FROM_INBOUND, 171,
                    new Object[] { provisionalTargetPath.getFileName() });
            // Removes the unverified copy so it never reaches the final name.
            provisionalTargetPath.toFile().delete();
        }

        return ChecksumVerificationResult.FAILED;
    }

    private void copy(File source, File destination) throws Exception {
        File target = destination;
        // A directory destination receives a file with the source's name inside it.
        if (destination.isDirectory()) {
          target = new File(destination.getAbsolutePath(), source.getName());
        }

        if (!target.exists()) {
          target.createNewFile();
        }

        // Used only in the log message, to name the directory the file lands in.
        String targetName = destination.isDirectory() ? destination.getName() : target.getParentFile().getName();

        JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_FILE_COPY_FROM_TO, 171,
                new Object[] { source.getName(), targetName });

        try (FileChannel srcChannel = new FileInputStream(source).getChannel();
             FileChannel dstChannel = new FileOutputStream(target).getChannel()) {
            // FileOutputStream truncates an existing target, so transferring from position 0
            // replaces its whole content.
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        }
    }

    private String getHashCode(final ByteSource byteSource, final HashFunction hashFunction) throws Exception {
        return byteSource.hash(hashFunction).toString();
    }


    private HashFunction getHashFunction(String hashFunctionName) throws Exception {
        // The algorithm name is the name of a static factory method on Hashing
        Method hashFunctionMethod = Hashing.class.getMethod(hashFunctionName);
        // The receiver is null because the factory method is static; an unknown name has already
        // failed at getMethod with NoSuchMethodException.
        return (HashFunction) hashFunctionMethod.invoke(null);
    }
}
