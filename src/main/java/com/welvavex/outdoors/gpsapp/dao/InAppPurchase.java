/*
 * Holds one purchased product for a web user: product and parent ids, creation and expiry times,
 * receipt, name, type and premium layer flags. serialize writes most of these into a byte array as
 * a type-16 object, where each field is preceded by a presence marker, and deserialize reads a
 * similar marked sequence back from an ObjectInputStream. Absent fields keep the defaults set by
 * the field initialisers. The date getters format the stored long times for display.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Data object for a web user's purchase (in-app purchase data representing
 * a product that the user has "purchased").
 */
public class InAppPurchase implements Serializable {

    // id of the product that is part of in-app purchase
    private int parentProductId = -1;
    /**
     * Written as the first field of serialize's output, as its integer value.
     */
    private Flags flags = new Flags();
    /**
     * Timestamps that getPurchaseDate and getExpirationDate pass to DateFormat.format, which reads
     * a number as milliseconds since the epoch; an expires of 0 means the purchase never expires.
     */
    private long created;
    private long expires;
    private int productId;
    private String productType;
    private String productName;
    /**
     * Stays null after the no-argument constructor until setPremiumLayerFlags or deserialize sets
     * it; getPremiumLayerFlagsValue reports null as 0.
     */
    private Flags premiumLayerFlags;
    private int purchaseId;
    private int merchantId;
    private String receipt;

    public InAppPurchase() {
    }

    /**
     * Wraps the raw premiumLayerFlags int in a Flags object; receipt and flags are not parameters,
     * so receipt stays null and flags keeps its initial value.
     */
    public InAppPurchase(long created, long expires, int productId,
            String productType, String productName, 
            int premiumLayerFlags, int parentProductId, int purchaseId, int merchantId) {
        this.created = created;
        this.expires = expires;
        this.productId = productId;
        this.productType = productType;
        this.productName = productName;
        this.premiumLayerFlags = new Flags(premiumLayerFlags);
        this.parentProductId = parentProductId;
        this.purchaseId = purchaseId;
        this.merchantId = merchantId;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("productId: " + productId);
        // Dates are shown without a time part, and the layer flags go through
        // getPremiumLayerFlagsValue so that a null Flags prints as 0.
        sb.append(" | expires: " + new DateTime(expires).getDateOnlyString());
        sb.append(" | created: " + new DateTime(created).getDateOnlyString());
        sb.append(" | receipt: " + receipt);
        sb.append(" | productName: " + productName);
        sb.append(" | productType: " + productType);
        sb.append(" | parentProductId: " + parentProductId);
        sb.append(" | premiumLayerFlags: " + getPremiumLayerFlagsValue());
        return sb.toString();
    }

    /** Fields: flags, ?product id, created, expires, ?receipt, ?product name, ?product type, parent product id, layer flags **/
    public byte[] serialize(boolean toLocal) throws IOException {
        final ObjectOutputStream oos = new ObjectOutputStream();
        final DataOutputStream dos = new DataOutputStream(oos);
        try {
            // Starts an object of type 16; each addField marks the next field as present, or
            // absent when passed false, and the value bytes that follow are written through dos,
            // which feeds oos.
            oos.startObject((byte) 16);
            oos.addField();
            dos.writeInt(flags.getIntegerValue());
            // A productId of 0 or less is written as an absent marker with no value bytes; for
            // example, -3 produces only the marker.
            if (productId > 0) {
                oos.addField();
                dos.writeInt(productId);
            } else {
                oos.addField(false); // product_id
            }
            oos.addField();
            // Times are narrowed to an int by Serialization.serializeTime, and deserialize turns
            // them back with deserializeTime.
            dos.writeInt(Serialization.serializeTime(created));
            oos.addField();
            dos.writeInt(Serialization.serializeTime(expires));
            // The three strings are optional: a null string gets an absent marker and no bytes,
            // because writeUTF cannot take null.
            oos.addField(receipt != null);
            if (receipt != null) {
                dos.writeUTF(receipt);
            }
            oos.addField(productName != null);
            if (productName != null) {
                dos.writeUTF(productName);
            }
            oos.addField(productType != null);
            if (productType != null) {
                dos.writeUTF(productType);
            }
            // Parent id and layer flags are always written, so the default parent id of -1 and a
            // null Flags (written as 0) still appear in the output.
            oos.addField();
            dos.writeInt(parentProductId);
            oos.addField();
            dos.writeInt(getPremiumLayerFlagsValue());
            oos.endObject();
        } finally {
            // Close failures are only logged, so they cannot replace an exception thrown by the
            // body, and a successful write still returns its bytes.
            try {
                dos.close();
                oos.close();
            } catch (IOException ioe)  {
                Debug.debugWrite("InAPP::S Error closing output stream: "+ioe);
            }

        }
        return oos.toByteArray();

    }

    /**
     * Reads fields in a fixed order: product id, created, expires, receipt, name, type, parent id,
     * layer flags, purchase id, merchant id. Each is read only when its presence marker is set; an
     * absent field keeps its default, so parentProductId stays -1 and premiumLayerFlags stays
     * null.
     */
    public static InAppPurchase deserialize(ObjectInputStream ois) throws IOException {
        InAppPurchase inAppPurchase = new InAppPurchase();
        ois.startReadingObject();
        if (ois.nextFieldPresent()) {
            inAppPurchase.setProductId(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            inAppPurchase.setCreated(Serialization.deserializeTime(ois.readInt()));
        }
        if (ois.nextFieldPresent()) {
            inAppPurchase.setExpires(Serialization.deserializeTime(ois.readInt()));
        }
        if (ois.nextFieldPresent()) {
            inAppPurchase.setReceipt(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            inAppPurchase.setProductName(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            inAppPurchase.setProductType(ois.readUTF());
        }        
        if (ois.nextFieldPresent()) {
            inAppPurchase.setParentProductId(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            inAppPurchase.setPremiumLayerFlags(new Flags(ois.readInt()));
        }
        if (ois.nextFieldPresent()) {
            inAppPurchase.setPurchaseId(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            inAppPurchase.setMerchantId(ois.readInt());
        }
        ois.doneReadingObject();
        return inAppPurchase;
    }


    /**
     * When the purchase was made.
     * @return formatted date as string
     */
    public String getPurchaseDate() {
        // The long is boxed, and DateFormat formats it as epoch milliseconds in the default
        // locale's short date style.
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(created);
    }

    /**
     * Returns true if purchase has expiration date, false if it does not.
     */
    public boolean expires() {
        // A zero expires is the marker for a purchase with no expiry date.
        return (expires != 0);
    }

    /**
     * When the purchase was set to expire. 
     * @return formatted date as string
     */    
    public String getExpirationDate()    {
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(expires);
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Returns id of the parent product.
     * @return product id
     * @see #getProductType()
     */
    public int getParentProductId() {
        return parentProductId;
    }


    private void setFlags(int flags) {
        this.flags = new Flags(flags);
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getCreated() {
        return created;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public long getExpires() {
        return expires;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Set the type of product bought.
     * @param productType type identifier as string
     * @see #getParentProductId()
     */
    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Set the id of the parent product.
     * @param productId product id to set
     * @see #getParentProductId() 
     */
    public void setParentProductId(int productId) {
        this.parentProductId = productId;
    }

    public void setPremiumLayerFlags(Flags premiumLayerFlags) {
        this.premiumLayerFlags = premiumLayerFlags;
    }

    /**
     * Returns the premium layer flags value of this purchase.
     * @return layer flags value for this purchase, 0 if not set.
     * @see #hasPremiumFlag(int)
     */
    public int getPremiumLayerFlagsValue() {
        return (premiumLayerFlags != null) ? premiumLayerFlags.getIntegerValue() : 0;    
    }

    public boolean hasPremiumFlag(int flagIndex) {
        return premiumLayerFlags.getFlag(flagIndex); 
    }

    public void setPurchaseId(int purchaseId) {
        this.purchaseId = purchaseId;
    }

    public int getPurchaseId() {
        return purchaseId;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public int getMerchantId() {
        return merchantId;
    }

}
