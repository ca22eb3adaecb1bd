/*
 * Immutable model of a 3.5 data dump, holding buckets and the managed licenses that point back to
 * a bucket through bucketId. Jackson builds Bucket and ManagedLicense through their annotated
 * constructors, which map the dump's snake_case keys onto the fields. The same constructors back
 * Lombok builders. Lombok's null checks make a record fail on construction when a required value
 * is null.
 */
package org.jalrenor.mc.data.bootstrap.migration35;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
public class DataDump {
    List<Bucket> buckets;
    List<ManagedLicense> managedLicenses;

    /**
     * Only id is required; under Jackson's default settings, a primitive field whose key is absent
     * reads as 0.
     */
    @Value
    public static class Bucket {
        @NonNull
        String id;
        String subject;
        String productName;
        int productId;
        String licenseType;
        String issuedDate;
        String validDate;
        long quantity;
        String identifier;
        String signature;
        long maxOfUsage;
        String name;
        int saasImported;
        int identifierIndex;
        /**
         * Only this field is marked nullable, but the constructor checks none of the Strings
         * except id, so any of them can be null.
         */
        @Nullable String jfmcInfoServiceId;
        String jfmcInfoUrl;
        String splitParentId;

        /**
         * The JsonProperty names tie each parameter to its key, for example "product_name" to
         * productName. Lombok's NonNull on id inserts a check that throws NullPointerException
         * before any field is assigned.
         */
        @Builder
        public Bucket(@JsonProperty("id") @NonNull String id, @JsonProperty("subject") String subject, @JsonProperty("product_name") String productName, @JsonProperty("product_id") int productId, @JsonProperty("license_type") String licenseType, @JsonProperty("issued_date") String issuedDate, @JsonProperty("valid_date") String validDate, @JsonProperty("quantity") long quantity, @JsonProperty("identifier") String identifier, @JsonProperty("signature") String signature, @JsonProperty("max_of_usage") long maxOfUsage, @JsonProperty("name") String name, @JsonProperty("saas_imported") int saasImported, @JsonProperty("identifier_index") int identifierIndex, @JsonProperty("jfmc_info_service_id") String jfmcInfoServiceId, @JsonProperty("jfmc_info_url") String jfmcInfoUrl, @JsonProperty("split_parent_id") String splitParentId) {
            this.id = id;
            this.subject = subject;
            this.productName = productName;
            this.productId = productId;
            this.licenseType = licenseType;
            this.issuedDate = issuedDate;
            this.validDate = validDate;
            this.quantity = quantity;
            this.identifier = identifier;
            this.signature = signature;
            this.maxOfUsage = maxOfUsage;
            this.name = name;
            this.saasImported = saasImported;
            this.identifierIndex = identifierIndex;
            this.jfmcInfoServiceId = jfmcInfoServiceId;
            this.jfmcInfoUrl = jfmcInfoUrl;
            this.splitParentId = splitParentId;
        }
    }

    @Value
    public static class ManagedLicense {
        /**
         * The field carries no NonNull mark, but the constructor parameter does, so a null id is
         * still rejected.
         */
        String id;
        String bucketId;
        String licenseHash;
        String licenseKey;
        String instanceName;
        ManagedLicenseState state;

        /**
         * Five of the six parameters are checked for null; only instanceName may be missing.
         * Jackson matches state by constant name by default, so "IN_USE" maps to IN_USE.
         */
        @Builder
        public ManagedLicense(@JsonProperty("id") @NonNull String id, @JsonProperty("bucket_id") @NonNull String bucketId, @JsonProperty("license_hash") @NonNull String licenseHash, @JsonProperty("license_key") @NonNull String licenseKey, @JsonProperty("instance_name") String instanceName, @JsonProperty("state") @NonNull ManagedLicenseState state) {
            this.id = id;
            this.bucketId = bucketId;
            this.licenseHash = licenseHash;
            this.licenseKey = licenseKey;
            this.instanceName = instanceName;
            this.state = state;
        }
    }

    public enum ManagedLicenseState {
        IN_USE,
        AVAILABLE,
        ACQUIRED,
    }
}
