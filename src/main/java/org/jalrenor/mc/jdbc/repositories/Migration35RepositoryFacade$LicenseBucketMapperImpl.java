/*
 * Maps a dump bucket to a LicenseBucket by copying the directly matching fields onto a builder.
 * Null input gives null. The id, jfmcInfo, splitBucket and other ignored targets are left unset
 * here.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.data.bootstrap.migration35.DataDump;

class Migration35RepositoryFacade$LicenseBucketMapperImpl implements Migration35RepositoryFacade.LicenseBucketMapper {

    @Override
    public LicenseBucket map(DataDump.Bucket bucket) {
        if ( bucket == null ) {
            return null;
        }

        LicenseBucket.LicenseBucketBuilder licenseBucket = LicenseBucket.builder();

        licenseBucket.subject( bucket.getSubject() );
        licenseBucket.productName( bucket.getProductName() );
        licenseBucket.productId( bucket.getProductId() );
        licenseBucket.licenseType( bucket.getLicenseType() );
        licenseBucket.issuedDate( bucket.getIssuedDate() );
        licenseBucket.validDate( bucket.getValidDate() );
        licenseBucket.quantity( bucket.getQuantity() );
        licenseBucket.identifier( bucket.getIdentifier() );
        licenseBucket.signature( bucket.getSignature() );
        licenseBucket.maxOfUsage( bucket.getMaxOfUsage() );
        licenseBucket.name( bucket.getName() );
        licenseBucket.identifierIndex( bucket.getIdentifierIndex() );

        // Adds the split parent link and the service info to the same builder before build,
        // because the copies above leave those fields unset.
        afterMapping( licenseBucket, bucket );

        return licenseBucket.build();
    }
}
