/* Stand-in for ACRA's configuration builder (crash reporting to a server that can't be had):
   b(class) sets the report sender class. */
package org.acra.config;

import android.content.Context;

import org.acra.data.StringFormat;

/**
 * Ignores the context and holds only the HTTP builder, so asking for any other plugin type makes
 * cast throw ClassCastException.
 */
public class CoreConfigurationBuilder {
    Class<?> reportSenderClass;
    Class<?>[] reportSenderFactoryClasses = new Class<?>[0];
    StringFormat reportFormat = StringFormat.KEY_VALUE_LIST;
    final HttpSenderConfigurationBuilder http = new HttpSenderConfigurationBuilder();

    public CoreConfigurationBuilder(Context context) {
    }

    public CoreConfigurationBuilder b(Class<?> senderClass) {
        reportSenderClass = senderClass;
        return this;
    }

    public CoreConfigurationBuilder setReportFormat(StringFormat format) {
        reportFormat = format;
        return this;
    }

    public CoreConfigurationBuilder setReportSenderFactoryClasses(Class<?>[] classes) {
        reportSenderFactoryClasses = classes;
        return this;
    }

    public <T> T getPluginConfigurationBuilder(Class<T> type) {
        return type.cast(http);
    }

    public CoreConfiguration build() {
        return new CoreConfiguration(reportSenderClass, reportSenderFactoryClasses, reportFormat, http.uri);
    }
}
