/* Stand-in for ACRA's configuration (crash reporting to a server that can't be had). */
package org.acra.config;

import org.acra.data.StringFormat;

public class CoreConfiguration {
    public final Class<?> reportSenderClass;
    public final Class<?>[] reportSenderFactoryClasses;
    public final StringFormat reportFormat;
    public final String uri;

    CoreConfiguration(Class<?> reportSenderClass, Class<?>[] reportSenderFactoryClasses, StringFormat reportFormat, String uri) {
        this.reportSenderClass = reportSenderClass;
        this.reportSenderFactoryClasses = reportSenderFactoryClasses;
        this.reportFormat = reportFormat;
        this.uri = uri;
    }
}
