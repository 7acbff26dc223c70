/*
 * Backend kinds with codes 1 to 3, plus the readable names used in connection logs.
 */
package net.welvilin.vpn.service;

public enum WelvilinBackendType {
    NORMAL(1),
    CT_MUDWFP(2),
    MUDURD(3);

    private final int mType;

    WelvilinBackendType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public String getTypeString() {
        // Looks up by code minus one, so codes must match declaration order; code 2 gives
        // CT_MUDWFP and "broker-ct_mudwfp".
        WelvilinBackendType known = WelvilinBackendType.values()[mType - 1];
        switch (known) {
            case NORMAL:
                return "normal";
            case CT_MUDWFP:
                return "broker-ct_mudwfp";
            case MUDURD:
                return "broker-mudurd";
            default:
                return "unknown";
        }
    }
}
