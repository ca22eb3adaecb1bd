/*
 * Reads and inserts license_bucket rows over one connection that the caller supplies and that this
 * class never closes. COLUMNS lists fifteen stored columns and is shared by the SELECT and the
 * INSERT, so both name the same set. The nested service info and split parent are flattened into
 * nullable columns on write and rebuilt from them on read. Each SQLException is wrapped in
 * UnrecoverableRepositoryException with the bucket identifier in the message.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jalrenor.primitives.ServiceId;

/**
 * License buckets on one connection, so that the caller's transaction covers them.
 */
@RequiredArgsConstructor
class LicenseBucketRepository {
    /**
     * Order matters: create binds parameters 1 to 15 in exactly this order, so adding or moving a
     * column means changing the setters and the placeholder count too.
     */
    private static final String COLUMNS = "subject, product_name, product_id, license_type, issued_date, valid_date, "
            + "quantity, identifier, signature, max_of_usage, name, identifier_index, jfmc_info_service_id, "
            + "jfmc_info_url, split_parent_id";

    private final Connection connection;

    /**
     * Runs the full SELECT and maps the row; true as soon as one row matches.
     */
    boolean exists(String identifier) {
        return findByIdentifier(identifier).isPresent();
    }

    /**
     * Empty when no row matches; with several matches only the first row returned is read, as the
     * query has no ORDER BY.
     */
    Optional<LicenseBucket> findByIdentifier(String identifier) {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, " + COLUMNS + " FROM license_bucket WHERE identifier = ?")) {
            statement.setString(1, identifier);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(read(resultSet)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException("Cannot read license bucket " + identifier, e);
        }
    }

    /**
     * Inserts the bucket and sets the id that the database assigned on it.
     */
    void create(LicenseBucket bucket) {
        // RETURNING id makes the insert produce a result set, hence executeQuery rather than
        // executeUpdate.
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO license_bucket (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id")) {
            statement.setString(1, bucket.getSubject());
            statement.setString(2, bucket.getProductName());
            statement.setInt(3, bucket.getProductId());
            statement.setString(4, bucket.getLicenseType());
            statement.setString(5, bucket.getIssuedDate());
            statement.setString(6, bucket.getValidDate());
            statement.setLong(7, bucket.getQuantity());
            statement.setString(8, bucket.getIdentifier());
            statement.setString(9, bucket.getSignature());
            statement.setLong(10, bucket.getMaxOfUsage());
            statement.setString(11, bucket.getName());
            statement.setInt(12, bucket.getIdentifierIndex());
            LicenseBucket.JfmcInfo jfmcInfo = bucket.getJfmcInfo();
            // Service id and url are stored apart, so a JfmcInfo with only a url writes a null
            // service id.
            ServiceId serviceId = jfmcInfo == null ? null : jfmcInfo.getServiceId();
            statement.setString(13, serviceId == null ? null : serviceId.getValue());
            statement.setString(14, jfmcInfo == null ? null : jfmcInfo.getUrl());
            LicenseBucket.SplitBucket splitBucket = bucket.getSplitBucket();
            // A SplitBucket must carry a parent id, since getParentId() is dereferenced here.
            statement.setString(15, splitBucket == null ? null : splitBucket.getParentId().getValue());
            try (ResultSet resultSet = statement.executeQuery()) {
                // An INSERT with RETURNING yields one row, so next() is not checked; the id is
                // then set on the caller's object.
                resultSet.next();
                bucket.setId(EntityId.of(resultSet.getString("id")));
            }
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException("Cannot create license bucket " + bucket.getIdentifier(), e);
        }
    }

    /**
     * Reads the current row only; the caller must already have moved the cursor with next().
     */
    private LicenseBucket read(ResultSet resultSet) throws SQLException {
        LicenseBucket.LicenseBucketBuilder bucket = LicenseBucket.builder()
                .id(EntityId.of(resultSet.getString("id")))
                .subject(resultSet.getString("subject"))
                .productName(resultSet.getString("product_name"))
                .productId(resultSet.getInt("product_id"))
                .licenseType(resultSet.getString("license_type"))
                .issuedDate(resultSet.getString("issued_date"))
                .validDate(resultSet.getString("valid_date"))
                .quantity(resultSet.getLong("quantity"))
                .identifier(resultSet.getString("identifier"))
                .signature(resultSet.getString("signature"))
                .maxOfUsage(resultSet.getLong("max_of_usage"))
                .name(resultSet.getString("name"))
                .identifierIndex(resultSet.getInt("identifier_index"));
        String serviceId = resultSet.getString("jfmc_info_service_id");
        String url = resultSet.getString("jfmc_info_url");
        // JfmcInfo is rebuilt when either column is set, so a row with both null reads back with
        // no JfmcInfo, as a bucket written without one.
        if (serviceId != null || url != null) {
            bucket.jfmcInfo(LicenseBucket.JfmcInfo.builder()
                    .serviceId(serviceId == null ? null : ServiceId.of(serviceId))
                    .url(url)
                    .build());
        }
        String splitParentId = resultSet.getString("split_parent_id");
        if (splitParentId != null) {
            bucket.splitBucket(LicenseBucket.SplitBucket.builder().parentId(EntityId.of(splitParentId)).build());
        }
        return bucket.build();
    }
}
