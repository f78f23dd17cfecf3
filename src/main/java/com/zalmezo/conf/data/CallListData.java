/*
 * Plain holder with one public id that a JSON reader fills.
 */
package com.zalmezo.conf.data;

public class CallListData {
    public String id;
}
