/*
 * Plain bean for one recommended application. It carries the id, name, size, description, icon and
 * store URL that PushAppDetailInfo also has, but no grade, image or summary. Unlike that class it
 * is not Serializable. All values are text, stored as given.
 */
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

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIconImg(String iconImg) {
        this.iconImg = iconImg;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }
}
