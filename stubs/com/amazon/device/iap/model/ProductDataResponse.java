// Stand-in for the Amazon IAP SDK (Amazon's billing service): the answer to getProductData, keyed by SKU.
package com.amazon.device.iap.model;

import java.util.Map;

public class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL
    }

    private final RequestStatus mRequestStatus;
    private final Map<String, Product> mProductData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
        mRequestStatus = requestStatus;
        mProductData = productData;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Map<String, Product> getProductData() {
        return mProductData;
    }
}
