// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members BillingManager calls. Nothing here makes a purchase (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams
{
    public static final class Product
    {
        public static final class Builder
        {
            private String productId;
            private String productType;

            public Builder setProductId(String productId)
            {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType)
            {
                this.productType = productType;
                return this;
            }

            public Product build()
            {
                if (productId == null)
                    throw new IllegalArgumentException("no product id set");
                if (productType == null)
                    throw new IllegalArgumentException("no product type set");
                return new Product(productId, productType);
            }
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        final String productId;
        final String productType;

        private Product(String productId, String productType)
        {
            this.productId = productId;
            this.productType = productType;
        }
    }

    public static final class Builder
    {
        private List<Product> productList;

        /**
         * Play Billing also rejects a list whose products are of different types; this stub takes
         * a mixed list. Its BillingClient never reads productType either: it lists every product
         * asked for, priced "-".
         */
        public Builder setProductList(List<Product> productList)
        {
            if (productList == null || productList.isEmpty())
                throw new IllegalArgumentException("empty product list");
            this.productList = new ArrayList<>(productList);
            return this;
        }

        public QueryProductDetailsParams build()
        {
            if (productList == null)
                throw new IllegalArgumentException("no product list set");
            return new QueryProductDetailsParams(productList);
        }
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList)
    {
        this.productList = productList;
    }
}
