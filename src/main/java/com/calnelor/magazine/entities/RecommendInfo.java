package com.calnelor.magazine.entities;

/**
 * One recommended application of the PUSH_RECOMMENDED list.
 */
public class RecommendInfo {

    private String id;
    private String name;
    private String size;
    private String description;
    private String iconImg;
    private String storeUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getDescription() {
        return description;
    }

    public String getIconImg() {
        return iconImg;
    }

    public String getStoreUrl() {
        return storeUrl;
    }
}
