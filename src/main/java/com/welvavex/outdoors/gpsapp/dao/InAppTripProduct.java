/*
 * Extends the base in-app product with a Trip and with type tests for trip and trip-pack products.
 * deserialize first reads a header object holding the child count. It then consumes the product
 * objects (type 17) and trip objects (type 1) that follow, until it meets another known type.
 * setTrip swaps the trip while holding the old trip's write lock.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

public class InAppTripProduct extends InAppProduct {

    // sort types
    public static final String SORT_MOST_RECENT = "MostRecent";
    public static final String SORT_MOST_POPULAR = "MostPopular";
    public static final String SORT_RECENT_POPULAR = "RecentMostPopular";

    private Trip trip;

    /**
     * Exact, case-sensitive match against four type strings; a null type gives false because
     * equals is called on the literals.
     */
    public static boolean isTrip(String productType) {
        return ("PremiumTrip".equals(productType) ||
                "FeaturedPremiumTrip".equals(productType) ||
                "BackpackerMagazinePremiumTrip".equals(productType) ||
                "BackpackerMagazineFeaturedPremiumTrip".equals(productType));
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(Trip trip) {
        // The swap happens while the old trip's write lock is held; with no old trip, there is
        // nothing to lock.
        if (this.trip != null) {
            Trip lockedTrip = null;
            this.trip.writeLock();
            try  {
                lockedTrip = this.trip;
                this.trip = trip;
            } finally {
                // Unlocks the saved old reference, because this.trip already points to the new
                // trip, whose lock was never taken.
                lockedTrip.writeUnlock();
            }
        } else {
            this.trip = trip;
        }
    }

    /**
     * Query if this product is a trip pack.
     * @return true if trip pack product.
     */
    public boolean isTripPack() {
        // Case-insensitive, so "premiumtrippack" counts as a trip pack; a null type returns false
        // instead of throwing.
        return (productType != null) ?
                productType.equalsIgnoreCase("PremiumTripPack") ||
                productType.equalsIgnoreCase("BackpackerMagazineTripPack") ||
                productType.equalsIgnoreCase("BackpackerMagazineFeaturedTripPack")
                : false;
    }

    public boolean isBackpacker()   {
        return (productType != null) ?
                (
                        // -- backpack premium trip
                        productType.equalsIgnoreCase("BackpackerMagazinePremiumTrip") ||
                        // -- backpack trip pack
                        productType.equalsIgnoreCase("BackpackerMagazineTripPack") ||
                        // -- backpack featured trip pack
                        productType.equalsIgnoreCase("BackpackerMagazineFeaturedTripPack")
                )
                : false;
    }


    /**
     * Reads the header object first; only its child count is taken, and an absent count leaves 0.
     */
    public static InAppTripProduct deserialize(ObjectInputStream ois) throws IOException {
        InAppTripProduct product = new InAppTripProduct();
        ois.startReadingObject();
        if (ois.nextFieldPresent()) {
            product.setChildCount(ois.readInt());
        }
        ois.doneReadingObject();
        boolean doneReading = false;
        // read product and trip objects until another known object type follows; skip unknown ones
        while (!doneReading) {
            int objectType = ois.peek();
            // peek only looks at the type byte, so read() consumes it before the base product
            // fields are read into this same object; a repeated 17 overwrites those fields.
            if (objectType == 17) {
                ois.read();
                InAppProduct.deserialize(ois, product);
            } else if (objectType == 1) {
                ois.read();
                product.setTrip(Trip.deserialize(ois, true, false));
            } else if (Serialization.isKnownType(objectType)) {
                doneReading = true;
            } else {
                ois.skipObject();
            }
        }
        return product;
    }
}
