/*
 * Plain holder with one integer volume that a JSON reader fills.
 */
package com.zalmezo.conf.data;

public class RealtimeVolume {
    public int volume;
}
