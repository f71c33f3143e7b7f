package com.belrito.android.xsilibrary.calls;

public class CallRequest {
    private String origin;
    private String bridgeAddress;
    private String bridgeId;
    private String number;
    private String name;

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

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDialString() {
        return bridgeId == null || bridgeId.isEmpty() ? number : number + ",," + bridgeId + "#";
    }
}
