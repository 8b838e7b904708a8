/* Stand-in for ACRA's HTTP sender (crash reporting to a server that can't be had): its methods. */
package org.acra.sender;

public class HttpSender {
    public enum Method {
        POST
    }
}
