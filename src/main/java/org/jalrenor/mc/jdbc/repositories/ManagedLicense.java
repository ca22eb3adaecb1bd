/*
 * Immutable managed license tied to its bucket by the bucket's database id; state takes one of
 * three values.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ManagedLicense {
    EntityId bucketId;
    String licenseKey;
    String licenseHash;
    String instanceName;
    ManagedLicenseState state;

    public enum ManagedLicenseState {
        IN_USE,
        AVAILABLE,
        ACQUIRED,
    }
}
