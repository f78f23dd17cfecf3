package com.zalmezo.conf.request.base;

/**
 * Base of every request class: a group of the device's endpoints, with the callback methods of
 * Request and the suspend ones of SuspendRequest.
 */
public class RequestGroup extends SuspendRequest {
}
