package com.huawei.hms.network.networkkit.api;

/**
 * Sends analytics events. The tracker is made on the first event, collecting to the analytics
 * address of that event's country.
 */
public final class d1 {
    private static final d1 INSTANCE = new d1();

    private HiAnalyticsTracker tracker;

    private d1() {
    }

    public static d1 b() {
        return INSTANCE;
    }

    public void a(AnalyticsEvent event) {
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
