/*
 * Plain data holder that pairs a role string, one of the Role constants, with a status string.
 */
package com.zalmezo.conf.data;

public class PresentationStatus {
    public static class Role {
        public static final String TRANSMIT = "transmit";
        public static final String RECEIVE = "receive";
    }

    public String role;
    public String status;
}
