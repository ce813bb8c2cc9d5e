// Stand-in for CrashlyticsCore: keeps the log lines that a crash report would carry.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.List;

public class CrashlyticsCore {
    private final List<String> log = new ArrayList<>();

    public synchronized void log(String msg) {
        log.add(msg);
    }
}
