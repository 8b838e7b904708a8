/* Stand-in for ACRA's HTTP sender configuration (crash reporting to a server that can't be had):
   a(uri) sets the server's address. */
package org.acra.config;

import org.acra.sender.HttpSender;

public class HttpSenderConfigurationBuilder {
    HttpSender.Method method = HttpSender.Method.POST;
    String uri;

    public HttpSenderConfigurationBuilder setHttpMethod(HttpSender.Method method) {
        this.method = method;
        return this;
    }

    public HttpSenderConfigurationBuilder a(String uri) {
        this.uri = uri;
        return this;
    }
}
