package com.zalmezo.conf.request;

import com.zalmezo.conf.request.base.RequestGroup;

/**
 * Streaming and record settings.
 */
public class Rtmp extends RequestGroup {
}
