/*
 * Holds four strings behind getters that turn null into the empty string. Both equality and
 * hashing go through those getters, so a null field and an empty one compare equal and hash alike.
 */
package com.huawei.hms.network.networkkit.api;

import java.util.Objects;

public class AccountInfo2{
    private String first;
    private String second;
    private String third;
    private String fourth;

    public AccountInfo2(String first, String second, String third, String fourth){
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public String getFourth() {
        return fourth == null? "" : fourth;
    }

    public String getThird() {
        return third == null? "" : third;
    }

    public String getSecond() {
        return second == null? "" : second;
    }

    public String getFirst() {
        return first == null? "" : first;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires exactly this class, so a subclass instance never equals an AccountInfo2 and
        // equals stays symmetric.
        if (o == null || AccountInfo2.class != o.getClass()) {
            return false;
        }
        AccountInfo2 that = (AccountInfo2) o;
        return this.getFirst().equals(that.getFirst())
                && this.getSecond().equals(that.getSecond())
                && this.getThird().equals(that.getThird())
                && this.getFourth().equals(that.getFourth());
    }

    @Override
    public int hashCode() {
        // Hashes the getter values rather than the raw fields, so it agrees with equals when a
        // field is null.
        return Objects.hash(this.getFirst(), this.getSecond(), this.getThird(), this.getFourth());
    }
}
