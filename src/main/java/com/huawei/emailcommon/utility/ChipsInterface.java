package com.huawei.emailcommon.utility;

/**
 * Supplies the display name (personal part) of an address.
 */
public interface ChipsInterface {

    /**
     * get the address personal
     *
     * @return personal
     */
    String getDisplayPersonal();

}
