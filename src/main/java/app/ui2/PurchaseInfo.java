/*
 * Holds the details of one subscription purchase, filled in by parse from the Purchase and an
 * optional extra string.
 */
package app.ui2;

import com.android.billingclient.api.Purchase;

public final class PurchaseInfo {
    public String sku;
    public Integer position;
    public String accountId;
    public String purchaseToken;
    public String originalJson;
    public Purchase purchase;
    public boolean autoRenewing;


    public final void parse(Purchase purchase, String extra) {

        this.purchase = purchase;
        // Only the first product of the purchase is kept as the SKU.
        sku = purchase.getProducts().get(0);

        purchase.getPurchaseState();
        purchaseToken = purchase.getPurchaseToken();
        autoRenewing = purchase.isAutoRenewing();
        purchase.getPurchaseTime();

        if (extra == null) {
            return;
        }

        // "#<number>" carries a position, otherwise a '|'-separated list with the account id third
        if (extra.startsWith("#")) {
            // For example "#7" sets position to 7, while a non-numeric tail makes parseInt throw.
            position = Integer.parseInt(extra.substring(1));
        } else {
            // For example "a|b|acc" sets accountId to "acc"; fewer than three parts leave it
            // unchanged.
            String[] params = extra.split("\\|");
            if (params.length < 3) {
                return;
            }
            accountId = params[2];
        }
    }
}
