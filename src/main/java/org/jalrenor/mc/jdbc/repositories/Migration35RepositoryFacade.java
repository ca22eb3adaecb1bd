/*
 * Stores dump buckets and their licenses through JDBC repositories opened on a connection from the
 * DataSource. exists checks by bucket identifier in a read job. importBucketWithLicenses maps the
 * bucket, rewrites a split bucket's parent id from the dump's id to the stored parent's database
 * id, creates the bucket, then creates each license linked to the new bucket id, all in one
 * transaction. This rewrite needs the parent to be stored already, which the importer arranges by
 * ordering buckets. The two nested MapStruct mappers convert dump records into entities.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.Base64;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.data.bootstrap.migration35.DataDump;
import org.jalrenor.mc.data.bootstrap.migration35.DataDumpRepositoryException;
import org.jalrenor.mc.data.bootstrap.migration35.RepositoryFacade;
import org.jalrenor.primitives.ServiceId;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * Import data from the Mission Control 3.5 dump
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class Migration35RepositoryFacade implements RepositoryFacade {
    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    /**
     * Factories create a repository bound to the connection of the current job, so that every
     * write in one import shares its transaction.
     */
    private final RepositoryFactory<LicenseBucketRepository> licenseBucketRepositoryFactory;
    private final RepositoryFactory<ManagedLicenseRepository> managedLicenseRepositoryFactory;
    private final LicenseBucketMapper licenseBucketMapper;
    private final ManagedLicenseMapper managedLicenseMapper;

    /**
     * Wires the default job runner, repository constructors and mapper instances. The package
     * constructor accepts each of them directly.
     */
    public Migration35RepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner(), LicenseBucketRepository::new, ManagedLicenseRepository::new,
                Mappers.getMapper(LicenseBucketMapper.class), Mappers.getMapper(ManagedLicenseMapper.class));
    }

    @Override
    public boolean exists(DataDump.Bucket bucket) {
        return databaseJobRunner.runJob(dataSource, connection -> {
            LicenseBucketRepository repository = licenseBucketRepositoryFactory.create(connection);
            // Matches on the identifier, not on the dump id, because dump ids differ from the ids
            // assigned in the database.
            return repository.exists(bucket.getIdentifier());
        });
    }

    @Override
    public void importBucketWithLicenses(DataDump.Bucket bucket,
                                         Collection<DataDump.ManagedLicense> licenses,
                                         List<DataDump.Bucket> otherBuckets)
            throws DataDumpRepositoryException {
        try {
            // Bucket and licenses are written in one transaction, so a failure, such as a bad
            // license key, leaves none of that bucket's rows stored. RETHROW passes the failure
            // out of the job.
            databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                    .name("Import bucket if it is missing")
                    .main(connection -> {
                        LicenseBucketRepository licenseBucketRepository = licenseBucketRepositoryFactory.create(connection);
                        log.debug("Importing license bucket {}", bucket.getIdentifier());
                        LicenseBucket entity = licenseBucketMapper.map(bucket);
                        // The mapper fills splitBucket with the parent's id from the dump, which
                        // is not valid in the database until it is replaced.
                        if (entity.getSplitBucket() != null) {
                            setSplitParentBucketId(otherBuckets, licenseBucketRepository, entity.getSplitBucket());
                        }
                        // The mapper leaves id unset, so entity.getId() is read only after create,
                        // when the licenses need it.
                        licenseBucketRepository.create(entity);

                        ManagedLicenseRepository managedLicenseRepository = managedLicenseRepositoryFactory.create(connection);
                        for (DataDump.ManagedLicense license : licenses) {
                            log.debug("Importing license {}", license.getLicenseHash());
                            ManagedLicense licenseEntity = managedLicenseMapper.map(license, entity.getId());
                            managedLicenseRepository.create(licenseEntity);
                        }
                    })
                    .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                    .build());
        } catch (UnrecoverableRepositoryException e) {
            // Turns the unchecked repository failure into the checked exception that the importer
            // catches per bucket.
            throw new DataDumpRepositoryException(e);
        }
    }

    /**
     * Resolves the parent in two steps. For example, the child's parent id "7" matches dump bucket
     * "7" with identifier X. The database bucket with identifier X has id E, and the split link is
     * rewritten to E. Either lookup failing throws UnrecoverableRepositoryException.
     */
    private void setSplitParentBucketId(List<DataDump.Bucket> otherBuckets,
                                        LicenseBucketRepository licenseBucketRepository,
                                        LicenseBucket.SplitBucket entity) throws UnrecoverableRepositoryException {
        EntityId parentId = entity.getParentId();
        // If several buckets share the id, the first match is taken.
        DataDump.Bucket parentBucket = otherBuckets.stream()
                .filter(otherBucket -> parentId.equals(EntityId.of(otherBucket.getId())))
                .findFirst()
                .orElseThrow(() -> new UnrecoverableRepositoryException(
                        String.format("Cannot find bucket %s in data dump", parentId)
                ));
        String parentBucketIdentifier = parentBucket.getIdentifier();
        log.debug("Searching database for parent bucket {}", parentBucketIdentifier);
        LicenseBucket parentBucketEntity = licenseBucketRepository.findByIdentifier(parentBucketIdentifier).orElseThrow(
                () -> new UnrecoverableRepositoryException(
                        String.format("Cannot find bucket %s in database", parentBucketIdentifier)
                ));
        log.debug("Linking split bucket to {}", parentBucketEntity.getId());
        entity.setParentId(parentBucketEntity.getId());
    }

    /**
     * ReportingPolicy.ERROR makes every LicenseBucket property either mapped or listed as ignored,
     * so a new entity property must be handled here before the mapper builds.
     */
    @Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
    interface LicenseBucketMapper {
        @Mappings({
                @Mapping(target = "id", ignore = true),
                // Mapped by `afterMapping`
                @Mapping(target = "jfmcInfo", ignore = true),
                // Mapped by `afterMapping`
                @Mapping(target = "splitBucket", ignore = true),
                @Mapping(target = "pipelineExecutionNodes", ignore = true),
                @Mapping(target = "projectQuantity", ignore = true),
        })
        LicenseBucket map(DataDump.Bucket bucket);

        /**
         * Converts the dump's string ids to EntityId, both for MapStruct's conversions and for
         * splitParentId in afterMapping.
         */
        default EntityId map(String id) {
            return EntityId.of(id);
        }

        /**
         * Any non-zero value is true: 0 gives false, while 1 and 2 give true.
         */
        default boolean map(int boolAsInt) {
            return boolAsInt != 0;
        }

        private ServiceId mapServiceId(String serviceId) {
            return ServiceId.of(serviceId);
        }

        /**
         * Runs after the field copies on the same builder. splitBucket is set only when the dump
         * gives a split parent id. jfmcInfo is built only when a service id or a URL is present,
         * and each of its parts is set only if it is non-null.
         */
        @AfterMapping
        default void afterMapping(@MappingTarget LicenseBucket.LicenseBucketBuilder licenseBucketBuilder,
                                  DataDump.Bucket dataDumpBucket) {
            if (dataDumpBucket.getSplitParentId() != null) {
                EntityId parentId = map(dataDumpBucket.getSplitParentId());
                licenseBucketBuilder.splitBucket(LicenseBucket.SplitBucket.builder()
                        .parentId(parentId)
                        .build());
            }

            if (dataDumpBucket.getJfmcInfoServiceId() != null || dataDumpBucket.getJfmcInfoUrl() != null) {
                LicenseBucket.JfmcInfo.JfmcInfoBuilder jfmcInfoBuilder = LicenseBucket.JfmcInfo.builder();
                if (dataDumpBucket.getJfmcInfoServiceId() != null) {
                    jfmcInfoBuilder.serviceId(mapServiceId(dataDumpBucket.getJfmcInfoServiceId()));
                }
                if (dataDumpBucket.getJfmcInfoUrl() != null) {
                    jfmcInfoBuilder.url(dataDumpBucket.getJfmcInfoUrl());
                }
                licenseBucketBuilder.jfmcInfo(jfmcInfoBuilder.build());
            }
        }
    }

    /**
     * Takes bucketId from the second parameter rather than from the dump license, so licenses
     * point to the database id of the bucket just created.
     */
    @Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
    interface ManagedLicenseMapper {
        @Mappings({
                @Mapping(target = "id", ignore = true),
                @Mapping(target = "bucketId", source = "bucketId"),
                @Mapping(target = "licenseKey", source = "license.licenseKey", qualifiedByName = "licenseKey"),
        })
        ManagedLicense map(DataDump.ManagedLicense license, EntityId bucketId);

        default EntityId map(String id) {
            return EntityId.of(id);
        }

        /**
         * Removes every two-character sequence of a backslash followed by "n", then base64-decodes
         * the rest into a string. Invalid base64 becomes UnrecoverableRepositoryException, which
         * fails the import of the license's bucket.
         */
        @Named("licenseKey")
        default String mapLicenseKey(String licenseKey) {
            try {
                String licenseKeySanitized = licenseKey.replace("\\n", "");
                byte[] decoded = Base64.getDecoder().decode(licenseKeySanitized);
                return new String(decoded);
            } catch (IllegalArgumentException e) {
                throw new UnrecoverableRepositoryException("License key must be base64-encoded", e);
            }
        }
    }
}
