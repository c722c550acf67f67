/*
 * Holds one mutable global switch, false by default.
 */
package com.caldetix.pro;

public class BuildVars {
    public static boolean LOGS_ENABLED = false;
}
