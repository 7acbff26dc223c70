package net.welvilin.vpn.credits;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.billingclient.api.ProductDetails;

/**
 * A one-time credit product of the store, ordered by price. ProductDetails cannot be parcelled, so
 * a copy restored from a Parcel keeps the price alone and getProductDetails() returns null.
 */
public class CreditProduct implements Parcelable, Comparable<CreditProduct> {
    private final ProductDetails mProductDetails;
    private final String mPrice;
    private final long mPriceMicros;

    public CreditProduct(ProductDetails productDetails) {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        mProductDetails = productDetails;
        mPrice = offer.getFormattedPrice();
        mPriceMicros = offer.getPriceAmountMicros();
    }

    private CreditProduct(Parcel in) {
        mProductDetails = null;
        mPrice = in.readString();
        mPriceMicros = in.readLong();
    }

    public String getPrice() {
        return mPrice;
    }

    public ProductDetails getProductDetails() {
        return mProductDetails;
    }

    @Override
    public int compareTo(CreditProduct other) {
        return Long.compare(mPriceMicros, other.mPriceMicros);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPrice);
        dest.writeLong(mPriceMicros);
    }

    public static final Creator<CreditProduct> CREATOR = new Creator<CreditProduct>() {
        @Override
        public CreditProduct createFromParcel(Parcel in) {
            return new CreditProduct(in);
        }

        @Override
        public CreditProduct[] newArray(int size) {
            return new CreditProduct[size];
        }
    };
}
