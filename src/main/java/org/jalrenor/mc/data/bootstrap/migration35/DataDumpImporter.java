/*
 * Imports every bucket of a parsed dump that the repository does not yet hold, together with the
 * licenses whose bucket id matches that bucket's id. Buckets are visited with split buckets last,
 * so a parent is stored before any split bucket that links to it. A failure on one bucket is
 * logged and the loop moves on to the next.
 */
package org.jalrenor.mc.data.bootstrap.migration35;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class DataDumpImporter {
    private final RepositoryFacade repositoryFacade;

    void importData(DataDump dataDump) {
        for (DataDump.Bucket bucket : sortSplitLast(dataDump.getBuckets())) {
            if (!repositoryFacade.exists(bucket)) {
                // Handed to the repository so that it can find a split bucket's parent by its id
                // in the dump.
                List<DataDump.Bucket> otherBuckets = dataDump.getBuckets().stream()
                        .filter(otherBucket -> !Objects.equals(otherBucket, bucket))
                        .collect(Collectors.toList());
                List<DataDump.ManagedLicense> licenses = dataDump.getManagedLicenses().stream()
                        .filter(managedLicense -> bucket.getId().equals(managedLicense.getBucketId()))
                        .collect(Collectors.toList());
                log.info("Importing License Bucket with identifier {} and {} licenses",
                        bucket.getIdentifier(), licenses.size());
                // Catching per bucket stops one failure from ending the import. A split bucket
                // whose parent failed then fails too, because its parent is looked up in the
                // database.
                try {
                    repositoryFacade.importBucketWithLicenses(bucket, licenses, otherBuckets);
                } catch (DataDumpRepositoryException e) {
                    log.warn("License Bucket {} could not be imported", bucket.getIdentifier(), e);
                }
            } else {
                log.info("Skipping License Bucket {} because it already exists", bucket.getIdentifier());
            }
        }
    }

    private List<DataDump.Bucket> sortSplitLast(List<DataDump.Bucket> buckets) {
        return buckets.stream()
                .sorted((bucket1, bucket2) -> {
                    if (bucket1.getSplitParentId() == null && bucket2.getSplitParentId() != null) {
                        return -1;
                    } else if (bucket1.getSplitParentId() != null && bucket2.getSplitParentId() == null) {
                        return 1;
                    }
                    return 0;
                })
                .collect(Collectors.toList());
    }
}
