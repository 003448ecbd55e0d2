/*
 * Holds one ad slot: a network name, which defaults to admob, plus either an ad unit id or a
 * placement id. ConfigManager sets adUnitId for the default network and placementId for the
 * others.
 */
package com.lordavia.watermark.config;

public class AdUnit {
    private String network = "admob";
    private String adUnitId;
    private String placementId;

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }
}
