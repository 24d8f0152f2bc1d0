// Stands in for the vendor's REST client: per-call client settings (timeouts in milliseconds).
package com.huawei.hms.framework.network.restclient.hwhttp;

public class ClientConfiguration {
    final int connectTimeout;
    final int readTimeout;

    private ClientConfiguration(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    public static final class Builder {
        private int connectTimeout;
        private int readTimeout;

        public Builder connectTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        public Builder readTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        public ClientConfiguration build() {
            return new ClientConfiguration(this);
        }
    }
}
