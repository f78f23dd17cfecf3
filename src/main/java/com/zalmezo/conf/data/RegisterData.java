/*
 * Plain holder with one status string that a JSON reader fills.
 */
package com.zalmezo.conf.data;

public class RegisterData {
    public String status;
}
