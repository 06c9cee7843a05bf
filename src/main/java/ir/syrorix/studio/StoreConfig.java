package ir.syrorix.studio;

/**
 * The Myket store's package, billing bind action and display name.
 */
final class StoreConfig {

    /** The store's package. */
    static final String PACKAGE = "ir.mservices.market";

    /** The bind action for the store's in-app billing service. */
    static final String BIND_ACTION = "ir.mservices.market.InAppBillingService.BIND";

    /** The store's user-facing display name. */
    static final String DISPLAY_NAME = "\u0645\u0627\u06cc\u06a9\u062a";

    /**
     * Holds constants only; the private constructor blocks instantiation.
     */
    private StoreConfig() {}
}
