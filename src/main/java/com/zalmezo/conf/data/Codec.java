/*
 * Plain holder pairing a name with an enabled flag, filled from JSON.
 */
package com.zalmezo.conf.data;

public class Codec {
    public String name;
    public boolean enabled;
}
