/*
 * Builds a ManagedLicense from a dump license and the stored bucket's id. The key is decoded
 * through mapLicenseKey and the state is converted between the two enums constant by constant.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.data.bootstrap.migration35.DataDump;

class Migration35RepositoryFacade$ManagedLicenseMapperImpl implements Migration35RepositoryFacade.ManagedLicenseMapper {

    @Override
    public ManagedLicense map(DataDump.ManagedLicense license, EntityId bucketId) {
        // Gives null only when both arguments are null; with a null license, the result carries
        // just the bucketId.
        if ( license == null && bucketId == null ) {
            return null;
        }

        ManagedLicense.ManagedLicenseBuilder managedLicense = ManagedLicense.builder();

        if ( license != null ) {
            // A key that is not valid base64 throws here and fails the whole mapping.
            managedLicense.licenseKey( mapLicenseKey( license.getLicenseKey() ) );
            managedLicense.licenseHash( license.getLicenseHash() );
            managedLicense.instanceName( license.getInstanceName() );
            managedLicense.state( managedLicenseStateToManagedLicenseState( license.getState() ) );
        }
        managedLicense.bucketId( bucketId );

        return managedLicense.build();
    }

    protected ManagedLicense.ManagedLicenseState managedLicenseStateToManagedLicenseState(DataDump.ManagedLicenseState managedLicenseState) {
        if ( managedLicenseState == null ) {
            return null;
        }

        ManagedLicense.ManagedLicenseState managedLicenseState1;

        switch ( managedLicenseState ) {
            case IN_USE: managedLicenseState1 = ManagedLicense.ManagedLicenseState.IN_USE;
            break;
            case AVAILABLE: managedLicenseState1 = ManagedLicense.ManagedLicenseState.AVAILABLE;
            break;
            case ACQUIRED: managedLicenseState1 = ManagedLicense.ManagedLicenseState.ACQUIRED;
            break;
            // Any constant other than these three fails the mapping with IllegalArgumentException.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + managedLicenseState );
        }

        return managedLicenseState1;
    }
}
