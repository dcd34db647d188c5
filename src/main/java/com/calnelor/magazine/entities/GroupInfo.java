/*
 * Pairs a group's customerId with the list of MagInfo entries in it. The list reference is stored
 * and returned as given, so changes through either side are shared.
 */
package com.calnelor.magazine.entities;

import java.util.List;

/**
 * One group of the magazine catalogue with its magazines.
 */
public class GroupInfo {

    private String customerId;
    private List<MagInfo> maglist;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public List<MagInfo> getMaglist() {
        return maglist;
    }

    public void setMaglist(List<MagInfo> maglist) {
        this.maglist = maglist;
    }
}
