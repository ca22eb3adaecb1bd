/*
 * Inserts managed_license rows over a connection the caller supplies, storing the state as its
 * enum constant name and wrapping SQL failures with the license hash in the message.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class ManagedLicenseRepository {
    private final Connection connection;

    void create(ManagedLicense license) {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO managed_license "
                + "(bucket_id, license_key, license_hash, instance_name, state) VALUES (?, ?, ?, ?, ?)")) {
            // bucketId and state must be non-null, as both are dereferenced, so the bucket has to
            // be created first to have an id.
            statement.setString(1, license.getBucketId().getValue());
            statement.setString(2, license.getLicenseKey());
            statement.setString(3, license.getLicenseHash());
            statement.setString(4, license.getInstanceName());
            statement.setString(5, license.getState().name());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException("Cannot create managed license " + license.getLicenseHash(), e);
        }
    }
}
