/* Stand-in for the ACRA crash reporting library (its served packages are AARs; reports would go to a
   server that can't be had): it keeps the configuration and logs the errors reported to it. */
package org.acra;

import android.app.Application;

import org.acra.config.CoreConfiguration;
import org.acra.config.CoreConfigurationBuilder;

public class ACRA {
    static final ErrorReporter errorReporter = new ErrorReporter();
    static CoreConfiguration configuration;

    public static void init(Application app, CoreConfiguration config) {
        configuration = config;
    }

    public static void init(Application app, CoreConfigurationBuilder builder) {
        init(app, builder.build());
    }

    public static ErrorReporter getErrorReporter() {
        return errorReporter;
    }
}
