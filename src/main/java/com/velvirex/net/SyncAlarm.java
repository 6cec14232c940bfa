/*
 * Declares an empty public class with no fields or methods.
 */
package com.velvirex.net;

public class SyncAlarm {
}
