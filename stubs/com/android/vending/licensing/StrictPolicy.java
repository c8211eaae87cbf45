/*
 * Stand-in for the Google Play licensing library's StrictPolicy: the licence stand-in never
 * reaches a licence server, so there is nothing for the policy to remember.
 */
package com.android.vending.licensing;

/**
 * Empty, unlike the library's StrictPolicy, which implements its Policy interface.
 */
public class StrictPolicy {
}
