/*
 * Counters only grow, one track call per processed file, and isLimitReached compares them against
 * the provider's limits on each call.
 */
package com.telroria.tvdcc.process;

import com.telroria.tvdcc.CliArguments;
import com.telroria.tvdcc.LicenseProvider;
import com.telroria.tvdcc.model.FileMetric;

import java.util.GregorianCalendar;

/**
 * Keeps track of the number of files, lines, commands and bytes being processed. The
 * {@link LicenseThresholdTracker} is initialized with a {@link LicenseProvider}
 * that provides the threshold values.
 */
class LicenseThresholdTracker {
    private final LicenseProvider licenseProvider;
    private int files = 0;
    private int lines = 0;
    private int commands = 0;
    private int bytes = 0;

    public LicenseThresholdTracker(LicenseProvider licenseProvider) {
        this.licenseProvider = licenseProvider;
    }

    public void track(FileMetric metrics) {
        files++;
        // A file without metrics still counts toward the file limit.
        if (metrics != null) {
            lines += metrics.getLines();
            commands += metrics.getCommands();
            bytes += metrics.getBytes();
        }
    }

    public final boolean isLimitReached() {
        // A limit of zero or less disables that check, and limits are exceeded only strictly, e.g.
        // maxFiles 10 trips on the 11th file. The expiry date gets one day of grace (86,400,000
        // ms), and the date and version checks apply only once a file was tracked.
        if ((files > licenseProvider.getMaxFiles() && licenseProvider.getMaxFiles() > 0) ||
                (lines > licenseProvider.getMaxLines() && licenseProvider.getMaxLines() > 0) ||
                (commands > licenseProvider.getMaxCommands() && licenseProvider.getMaxCommands() > 0) ||
                (bytes > licenseProvider.getMaxBytes() && licenseProvider.getMaxBytes() > 0) ||
                (files > 0 && (licenseProvider.getValidThru().getTime() + 1000 * 60 * 60 * 24) < GregorianCalendar.getInstance().getTime().getTime()) ||
                (files > 0 && licenseProvider.getVersionLt().compareTo(CliArguments.IMPLEMENTATION_VERSION) < 0)) {
            return true;
        } else {
            return false;
        }
    }
}
