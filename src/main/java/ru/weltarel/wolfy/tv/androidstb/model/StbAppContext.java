/*
 * Application subclass whose initReporting starts the crash reporter with the build revision when
 * the sentryEnabled resource flag is true.
 */
package ru.weltarel.wolfy.tv.androidstb.model;

import app.reporting.CrashReporter;

import ru.weltarel.wolfy.tv.appcore.model.App;
import ru.uilim.adrenaline.tv.R;

public class StbAppContext extends App {
    @Override
    public void initReporting() {
        if (getResources().getBoolean(R.bool.sentryEnabled)) {
            String buildRevision = getString(R.string.build_revision);
            CrashReporter.init(getApplicationContext(), buildRevision);
        }

        // Debug mode is turned off whether or not the reporter was initialised above.
        CrashReporter.setDebug(false);
    }
}
