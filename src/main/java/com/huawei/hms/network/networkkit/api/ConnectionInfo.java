/*
 * A mutable holder for the parts of a URL: scheme, host, port, path and query. Each part is set
 * and read through its own accessor, with no validation. Until set, the port is 0 and the strings
 * are null.
 */
package com.huawei.hms.network.networkkit.api;

public class ConnectionInfo {
    private String scheme;

    private String host;

    private int port;

    private String path;

    private String query;

    public void setHost(String hostName) {
        host = hostName;
    }

    public void setPort(int portNum) {
        port = portNum;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
