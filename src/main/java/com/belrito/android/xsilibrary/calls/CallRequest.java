/*
 * Collects the details of an outgoing call and builds the string to dial from the number and an
 * optional bridge ID.
 */
package com.belrito.android.xsilibrary.calls;

public class CallRequest {
    private String origin;
    private String bridgeAddress;
    private String bridgeId;
    private String number;

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setBridgeAddress(String bridgeAddress) {
        this.bridgeAddress = bridgeAddress;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * With number "5550100" and bridge ID "4711" this gives "5550100,,4711#"; a null or empty
     * bridge ID gives the number alone.
     */
    public String getDialString() {
        return bridgeId == null || bridgeId.isEmpty() ? number : number + ",," + bridgeId + "#";
    }
}
