// Stand-in for the scheduler server's executor group record.
package com.quaralia.job.common.vo;

public class JobGroupVO
{
    private String appName;
    private String title;
    private int order;
    private int addressType;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }
}
