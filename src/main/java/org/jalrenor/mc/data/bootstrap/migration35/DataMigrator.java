package org.jalrenor.mc.data.bootstrap.migration35;

import java.io.IOException;
import java.io.InputStream;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.JfmcFileSystemLayout;
import org.jalrenor.mc.jdbc.repositories.Migration35RepositoryFacade;

/**
 * Migrate data from Mission Control 3.5
 * <p>During the migration, Mission Control checks for a data dump from MC 3.5 archived
 * in the bootstrap data export file of the file system layout.
 * The Mission Control's built-in repository is used to import data from the data dump.</p>
 * <p>The {@link DataDumpImportException} is basically thrown when the archive is corrupted.</p>
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class DataMigrator {
    private final FileSystem fileSystem;
    private final DataDumpReader dataDumpReader;
    private final DataDumpImporter dataDumpImporter;

    /**
     * Production wiring; the package-private constructor allows collaborators to be replaced.
     */
    public DataMigrator(JfmcFileSystemLayout jfmcFileSystemLayout, DataSource dataSource) {
        this(new FileSystem(jfmcFileSystemLayout), new DataDumpReader(), new DataDumpImporter(
                new Migration35RepositoryFacade(dataSource)
        ));
    }

    /**
     * Execute the migration
     * <ol><li>Check if the file exists on the file system</li>
     * <li>Open an input stream to the file on the file system</li>
     * <li>Read the input stream: deserialize the buckets and licenses</li>
     * <li>Import the data from the data dump: each missing bucket is imported with its licenses,
     * split buckets after their parents</li>
     * <li>Close the stream and rename the file depending on the outcome</li>
     * </ol>
     *
     * @throws DataDumpImportException when the data dump is corrupted
     */
    public void run() throws DataDumpImportException {
        if (fileSystem.hasDataDumpFile()) {
            log.info("Importing data from Mission Control 3.5...");
            // Kept null until open succeeds, so the finally block copes with a failed open.
            InputStream inputStream = null;
            // Set only after a full read and import; per-bucket import failures are logged by the
            // importer and still count as success.
            boolean success = false;
            try {
                inputStream = fileSystem.open();
                DataDump dump = dataDumpReader.read(inputStream);
                dataDumpImporter.importData(dump);
                log.info("Data imported from Mission Control 3.5.");
                success = true;
            } catch (IOException | InvalidDataDumpException e) {
                throw new DataDumpImportException("Unexpected error", e);
            } finally {
                // Always runs, so the dump is renamed and not imported again on the next start,
                // even after a failure.
                fileSystem.closeStreamAndRenameFile(inputStream, success);
            }
        } else {
            log.debug("Nothing to import from Mission Control 3.5");
        }
    }
}
