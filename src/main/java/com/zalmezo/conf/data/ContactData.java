package com.zalmezo.conf.data;

import com.google.gson.annotations.SerializedName;

/**
 * One address book entry, with the keys of XTHttpJSON.address_add and address_update.
 */
public class ContactData {
    @SerializedName("oid")
    public String id;
    public String name;
    public String url;
    @SerializedName("bw")
    public int bandwidth;
    public String[] tags;

    public ContactData(String name, String url, int bandwidth, String[] tags) {
        this.name = name;
        this.url = url;
        this.bandwidth = bandwidth;
        this.tags = tags;
    }
}
