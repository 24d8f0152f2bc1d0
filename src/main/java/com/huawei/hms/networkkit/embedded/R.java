package com.huawei.hms.networkkit.embedded;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static final int huawei_module_network_services = 2130903089;
    }

    public static final class string {
        private string() {
        }

        public static final int aimodule_exclude_domain;
        public static final int networkkit_httpdns_domain;
        public static final int spec_ip_0;
        public static final int spec_ip_1;
        public static final int spec_ip_2;

        static {
            aimodule_exclude_domain = 2131886316;
            networkkit_httpdns_domain = 2131887134;
            spec_ip_0 = 2131887492;
            spec_ip_1 = 2131887493;
            spec_ip_2 = 2131887494;
        }
    }
}
