package de.brilaro.cewe.cmp2;

import javax.annotation.Nonnull;

/**
 * Who talks to the service: the api access key, the client's name and version, the device and the
 * trading partner the app belongs to.
 */
public class Client {
    @Nonnull
    private final String apiAccessKey;
    @Nonnull
    private final String localizedClientName;
    @Nonnull
    private final CWVersion version;
    @Nonnull
    private final String deviceName;
    private final int tradingPartnerId;

    public Client(@Nonnull String apiAccessKey, @Nonnull String localizedClientName, @Nonnull CWVersion version, @Nonnull String deviceName, int tradingPartnerId) {
        this.apiAccessKey = apiAccessKey;
        this.localizedClientName = localizedClientName;
        this.version = version;
        this.deviceName = deviceName;
        this.tradingPartnerId = tradingPartnerId;
    }

    public Client(@Nonnull Client other) {
        this(other.apiAccessKey, other.localizedClientName, other.version, other.deviceName, other.tradingPartnerId);
    }

    @Nonnull
    public String getApiAccessKey() {
        return apiAccessKey;
    }

    @Nonnull
    public CWVersion getVersion() {
        return version;
    }

    @Nonnull
    public String getDeviceName() {
        return deviceName;
    }
}
