package org.schabi.newpipe.models;

import java.io.Serializable;

/**
 * One product of the store. Serializable, so it travels in the detail sheet's arguments. The
 * store data has no rating, size or download count, so those stay null and their rows hidden.
 */
public class AdvertisementModel implements Serializable {
    private String idProduct;
    private String title;
    private String imageUrl;
    private String iconUrl;
    private String summary;
    private String description;
    private String productUrl;
    private Double rating;
    private Long size;
    private Integer downloadCount;

    /** A product whose URL is an .apk file is downloaded and installed in the app. */
    public boolean isApkFile() {
        return productUrl != null && productUrl.endsWith(".apk");
    }

    public String getIdProduct() {
        return idProduct;
    }

    public void setIdProduct(final String idProduct) {
        this.idProduct = idProduct;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(final String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(final String productUrl) {
        this.productUrl = productUrl;
    }

    public Double getRating() {
        return rating;
    }

    public Long getSize() {
        return size;
    }

    public Integer getDownloadCount() {
        return downloadCount;
    }
}
