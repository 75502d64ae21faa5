package com.renratia.licensing;

/**
 * Told by a partner's licence check that the user may play.
 */
public interface PartnerLicenseListener {
    /**
     * Only success is reported through this interface.
     */
    void onLicenseCheckOk();
}
