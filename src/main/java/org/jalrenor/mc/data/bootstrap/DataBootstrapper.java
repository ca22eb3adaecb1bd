/*
 * Runs the import of Mission Control 3.5 data through a DataMigrator, built from a file-system
 * layout and data source or passed to the package-private constructor. Any Exception from the
 * migrator is logged as a warning and not rethrown; Errors still propagate.
 */
package org.jalrenor.mc.data.bootstrap;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.data.bootstrap.migration35.DataMigrator;
import org.jalrenor.mc.environment.JfmcFileSystemLayout;

@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class DataBootstrapper {
    private final DataMigrator dataMigrator;

    public DataBootstrapper(JfmcFileSystemLayout jfmcFileSystemLayout, DataSource dataSource) {
        this(new DataMigrator(jfmcFileSystemLayout, dataSource));
    }

    public void run() {
        try {
            dataMigrator.run();
        } catch (Exception e) {
            log.warn("Error when importing data from Mission Control 3.5", e);
        }
    }
}
