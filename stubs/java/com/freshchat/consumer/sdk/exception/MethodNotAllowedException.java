// Stand-in for the Freshchat SDK's MethodNotAllowedException (not served here): declared by the
// user calls; the stand-in never throws it.
package com.freshchat.consumer.sdk.exception;

public class MethodNotAllowedException extends Exception {
}
