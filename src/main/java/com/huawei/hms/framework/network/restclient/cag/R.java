package com.huawei.hms.framework.network.restclient.cag;

public final class R {

    private R() {
    }

    public static final class array {
        private array() {
        }
        public static final int huawei_module_network_services = 0x7f030031;
    }
}
