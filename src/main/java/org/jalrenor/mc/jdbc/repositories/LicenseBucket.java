/*
 * Mutable bucket record that the repository reads and writes; id stays null until an insert sets
 * the id the database assigned.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Data;
import lombok.Value;

import org.jalrenor.primitives.ServiceId;

@Data
@Builder
public class LicenseBucket {
    private EntityId id;
    private String subject;
    private String productName;
    private int productId;
    private String licenseType;
    private String issuedDate;
    private String validDate;
    private long quantity;
    private String identifier;
    private String signature;
    private long maxOfUsage;
    private String name;
    private int identifierIndex;
    /**
     * Null when the bucket has no service info; stored as two nullable columns.
     */
    private JfmcInfo jfmcInfo;
    /**
     * Set only for a bucket split off another, and holds the parent's database id.
     */
    private SplitBucket splitBucket;

    /**
     * Connection info of the service the bucket belongs to.
     */
    @Value
    @Builder
    public static class JfmcInfo {
        ServiceId serviceId;
        String url;
    }

    @Data
    @Builder
    public static class SplitBucket {
        private EntityId parentId;
    }
}
