/* Stand-in for ACRA's report formats (crash reporting to a server that can't be had). */
package org.acra.data;

public enum StringFormat {
    KEY_VALUE_LIST
}
