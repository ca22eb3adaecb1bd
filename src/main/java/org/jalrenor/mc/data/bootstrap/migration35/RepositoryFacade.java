/*
 * Storage operations the importer needs: checking whether a bucket is already stored, and storing
 * one bucket together with its licenses.
 */
package org.jalrenor.mc.data.bootstrap.migration35;

import java.util.Collection;
import java.util.List;

public interface RepositoryFacade {
    boolean exists(DataDump.Bucket bucket);

    void importBucketWithLicenses(DataDump.Bucket bucket, Collection<DataDump.ManagedLicense> licenses, List<DataDump.Bucket> otherBuckets) throws DataDumpRepositoryException;
}
