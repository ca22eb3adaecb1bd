/*
 * Maps the home folder to fixed paths by chaining small path holders: var() adds var, bootstrap()
 * adds bootstrap, and dataExport() yields home/var/bootstrap/export.tar.gz. Each call builds a new
 * holder and touches no file.
 */
package org.jalrenor.mc.environment;

import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Folders and files under the program's home folder.
 */
@RequiredArgsConstructor
public class JfmcFileSystemLayout {
    private final Path home;

    public Var var() {
        return new Var(home.resolve("var"));
    }

    /**
     * The private constructors leave var() and bootstrap() as the only way to get these holders.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Var {
        private final Path path;

        public Bootstrap bootstrap() {
            return new Bootstrap(path.resolve("bootstrap"));
        }
    }

    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Bootstrap {
        private final Path path;

        /**
         * The data dump exported by version 3.5.
         */
        public Path dataExport() {
            return path.resolve("export.tar.gz");
        }
    }
}
