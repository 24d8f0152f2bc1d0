/*
 * Extends BaseInfo with a name, a description, a message and a transaction id, each set through
 * its own setter. getDescription returns an empty string instead of null. setTag accepts a string
 * but keeps nothing.
 */
package com.huawei.hms.network.networkkit.api;

public class TaggedInfo extends BaseInfo {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTag(String s) {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    private String message;

    private String transId;
}
