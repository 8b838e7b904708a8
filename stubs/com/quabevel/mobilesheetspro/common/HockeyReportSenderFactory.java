/* Stand-in for the crash-report sender factory that CoreApplication hands to ACRA (reports go to
   a crash-report service that can't be had): ACRA's stand-in only keeps the class. */
package com.quabevel.mobilesheetspro.common;

public class HockeyReportSenderFactory {
}
