/*
 * Supplies CoreApplication's crash report settings: an address from the crash.report.url system
 * property with a built-in fallback, the report sender factory class, and false for reporting
 * enabled.
 */
package com.quabevel.mobilesheetspro.core;

import com.quabevel.mobilesheetspro.common.HockeyReportSenderFactory;

/**
 * The application that the manifest names: CoreApplication with its crash-report endpoint.
 */
public class MainApplication extends CoreApplication {
    @Override
    protected String getReportUrl() {
        return System.getProperty("crash.report.url", "http://localhost/crash-reports");
    }

    @Override
    protected Class getReportSenderClass() {
        return HockeyReportSenderFactory.class;
    }

    @Override
    protected boolean isCrashReportingEnabled() {
        return false;
    }
}
