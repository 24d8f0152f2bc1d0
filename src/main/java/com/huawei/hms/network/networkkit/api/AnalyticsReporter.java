package com.huawei.hms.network.networkkit.api;

/**
 * Sends analytics events. The tracker is made on the first event, collecting to the analytics
 * address of that event's country.
 */
public final class AnalyticsReporter {
    private static final AnalyticsReporter INSTANCE = new AnalyticsReporter();

    private HiAnalyticsTracker tracker;

    private AnalyticsReporter() {
    }

    public static AnalyticsReporter getInstance() {
        return INSTANCE;
    }

    public void report(AnalyticsEvent event) {
        if (event == null) {
            return;
        }
        HiAnalyticsTracker current;
        synchronized (this) {
            if (tracker == null) {
                String country = event.getCountryCode();
                if (StringUtil.isEmpty(country)) {
                    country = RomUtil.getProductRegion();
                }
                tracker = new HiAnalyticsTracker(GrsUtil.getInstance().getHianalyticsDomainUrl(country));
            }
            current = tracker;
        }
        current.report(AppContextHolder.getInstance().getContext(), event);
    }
}
