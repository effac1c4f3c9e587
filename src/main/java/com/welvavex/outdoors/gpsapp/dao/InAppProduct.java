package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

/**
 * Base class for in-app products (e.g. trips).
 *
 */
public class InAppProduct {

    protected int productId;
    protected String productType;
    protected String productSku;
    protected double usdPrice;
    protected String name;
    protected String description;
    protected int mediaObjectId = -1;
    protected String tag1;
    protected String tag2;
    protected String tag3;
    protected boolean isSubscription = false;
    protected int subscriptionDurationDays;
    protected int trialDurationDays;
    protected int childCount;

    /**
     * Product DB id
     * @return product id.
     */
    public int getProductId() {
        return productId;
    }

    /**
     * A null or empty SKU means free; the price is not consulted, so a product with a SKU and a
     * price of 0 still counts as paid.
     */
    public boolean isFree() {
        return (productSku == null) || (productSku.length() == 0);
    }

    public boolean isDigitalMapBundle() {
        // Type names are compared exactly, so case matters here, unlike the trip pack checks in
        // InAppTripProduct.
        return "DigitalMapBundlesState".equals(productType) ||
               "DigitalMapBundlesCounties".equals(productType) ||
               "DigitalMapBundlesParks".equals(productType);

    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getProductSku() {
        return productSku;
    }

    public void setProductSku(String productSku) {
        this.productSku = productSku;
    }

    public double getUsdPrice() {
        return usdPrice;
    }

    public void setUsdPrice(double usdPrice) {
        this.usdPrice = usdPrice;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the id of the associated media object.
     *
     * @return MediaObject id, -1 if it is not known.
     * @see #setMediaObjectId(int)
     */
    public int getMediaObjectId() {
        return mediaObjectId;
    }

    /**
     * Set the id of the associated media object.
     * @param mediaObjectId MediaObject id to set
     * @see #getMediaObjectId()
     */
    public void setMediaObjectId(int mediaObjectId) {
        this.mediaObjectId = mediaObjectId;
    }

    /**
     * Tag field may contain anything depending on the product.
     * @return a tag value.
     */
    public String getTag1() {
        return tag1;
    }

    /**
     * Tag field may contain anything depending on the product.
     * @param tag1 the tag value to set.
     */
    public void setTag1(String tag1) {
        this.tag1 = tag1;
    }

    /**
     * Tag field may contain anything depending on the product, such as some metadata.
     * @return a tag value.
     */
    public String getTag2() {
        return tag2;
    }

    /**
     * Tag field may contain anything depending on the product, such as some metadata.
     * @param tag2 the tag value to set.
     */
    public void setTag2(String tag2) {
        this.tag2 = tag2;
    }

    /**
     * Tag field may contain anything depending on the product, such as some metadata.
     * @return a tag value.
     */
    public String getTag3() {
        return tag3;
    }

    /**
     * Tag field may contain anything depending on the product, such as some metadata.
     * @param tag3 the tag value to set.
     */
    public void setTag3(String tag3) {
        this.tag3 = tag3;
    }

    /**
     * Indicates if this product represents a subscription.
     * @return true if subscription.
     */
    public boolean isSubscription() {
        return isSubscription;
    }

    public void setSubscription(boolean subs) {
        isSubscription = subs;
    }

    /**
     * Get the subscription product duration (days).
     * @return days for this subscription.
     * @see #setSubscriptionDurationDays(int)
     */
    public int getSubscriptionDurationDays() {
       return subscriptionDurationDays;
    }

    /**
     * Get the initial trial (no charge) subscription period duration (days).
     * @return days
     * @see #setTrialDurationDays(int)
     */
    public int getTrialDurationDays() {
        return trialDurationDays;
    }

    /**
     * Set the initial trial (no charge) subscription period duration (days)
     * @param trialDurationDays days to set
     * @see #getTrialDurationDays()
     */
    public void setTrialDurationDays(int trialDurationDays) {
        this.trialDurationDays = trialDurationDays;
    }

    public void setSubscriptionDurationDays(int subscriptionDurationDays) {
        this.subscriptionDurationDays = subscriptionDurationDays;
    }

    /**
     * Returns number of child products.
     * @return number of dependent products
     * @see #setChildCount(int) 
     */
    public int getChildCount() {
        return childCount;
    }

    /**
     * Set child product count
     * @param childCount product count to set
     * @see #getChildCount()
     */
    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    /**
     * Builds a plain InAppProduct; subclasses call the protected overload below to fill their own
     * instance.
     */
    public static InAppProduct deserialize(ObjectInputStream ois) throws IOException {
        InAppProduct product = new InAppProduct();
        deserialize(ois, product);
        return product;
    }

    /**
     * Fields are read in a fixed order, each behind a presence marker; an absent field leaves the
     * current value, e.g. mediaObjectId stays -1. Reordering the reads breaks compatibility with
     * the stream layout.
     */
    protected static void deserialize(ObjectInputStream ois,
            InAppProduct product) throws IOException {
        // Must pair with doneReadingObject at the end, or later objects in the stream are misread.
        ois.startReadingObject();
        if (ois.nextFieldPresent()) {
            product.setProductId(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            product.setProductType(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            product.setProductSku(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            product.setUsdPrice(ois.readDouble());
        }
        if (ois.nextFieldPresent()) {
            product.setName(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            product.setDescription(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            product.setMediaObjectId(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            product.setTag1(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            product.setTag2(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            product.setTag3(ois.readUTF());
        }
        // childCount and isSubscription are never read from the stream, so they keep whatever the
        // caller or a subclass set.
        if (ois.nextFieldPresent()) {
            product.setSubscriptionDurationDays(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            product.setTrialDurationDays(ois.readInt());
        }
        ois.doneReadingObject();
    }
}
