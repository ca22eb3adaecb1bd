/*
 * Locates the dump file through the file system layout, opens it, and after the migration closes
 * the stream and renames the file. The caller checks hasDataDumpFile, opens the file, then calls
 * closeStreamAndRenameFile with the outcome. The rename moves the file away from the path that
 * hasDataDumpFile checks.
 */
package org.jalrenor.mc.data.bootstrap.migration35;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.JfmcFileSystemLayout;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@Slf4j
class FileSystem {
    private final JfmcFileSystemLayout jfmcFileSystemLayout;

    boolean hasDataDumpFile() {
        return Files.exists(getDataDumpFile());
    }

    private Path getDataDumpFile() {
        return jfmcFileSystemLayout.var().bootstrap().dataExport();
    }

    InputStream open() throws IOException {
        return Files.newInputStream(getDataDumpFile());
    }

    void closeStreamAndRenameFile(@Nullable InputStream inputStream, boolean isSuccess) {
        Path path = getDataDumpFile();
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                log.warn("Error when closing {}", path, e);
            }
        }
        // The new name is the old file name plus ".done" or ".failed", in the same directory; for
        // example, "dump" becomes "dump.done".
        Path newPath = path.getParent()
                .resolve(path.toFile().getName() + (isSuccess ? ".done" : ".failed"));
        try {
            // Errors are only logged, so this method never throws out of the caller's finally
            // block and never hides the original exception.
            Files.move(path, newPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.warn("Error when moving {} to {}", path, newPath, e);
        }
    }
}
