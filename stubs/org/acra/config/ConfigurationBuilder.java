/* Stand-in for the older ACRA configuration builder (crash reporting to a server that can't be had). */
package org.acra.config;

import android.content.Context;

public class ConfigurationBuilder extends CoreConfigurationBuilder {
    public ConfigurationBuilder(Context context) {
        super(context);
    }

    @Override
    public ConfigurationBuilder setReportSenderFactoryClasses(Class<?>[] classes) {
        super.setReportSenderFactoryClasses(classes);
        return this;
    }
}
