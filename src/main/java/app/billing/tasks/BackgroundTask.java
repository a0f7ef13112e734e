/*
 * Runs one of three background jobs chosen by kind when called. Kind 0 runs a query through the
 * payload and reports whether the first column of the first row is nonzero. Kind 1 pages through
 * the owned "subs" purchases from the billing service and hands the outcome to the interceptor as
 * a listener. Any other kind restores a cached access token and profile from shared preferences,
 * fetches the profile when a valid token has none, and starts logging setup for the payload
 * Context. Kind, payload and interceptor are fixed at construction, and finalize releases the kind
 * 0 query object.
 */
package app.billing.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.marketing.internal.MarketingInitProvider;
import com.facebook.u_2;
import com.facebook.w_2;
import com.google.android.gms.internal.play_billing.zzan;
import com.google.android.gms.internal.play_billing.zzco;
import com.google.android.gms.internal.play_billing.zze;

import U0.c_2;
import U0.r_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundTask implements Callable {
    /**
     * Selects the branch in call and finalize: 0 and 1 have their own branches, and every other
     * value, including the 2 set by the Context constructor, takes the default branch.
     */
    public final int kind;
    /**
     * Cast differently per kind in call: the r_2 source for kind 0, the Y0.c_2 client for kind 1,
     * and a Context for any other kind.
     */
    public final Object payload;
    /**
     * Kind 0 reads it as the x0.p query, which finalize releases. Kind 1 reads it as the M0.s_2
     * listener for the result, and other kinds read it as a K0.l_2 holder that may be null.
     */
    public final Object interceptor;

    public BackgroundTask(int kind, Object payload, Object interceptor) {
        this.kind = kind;
        this.payload = payload;
        this.interceptor = interceptor;
    }

    /**
     * Builds a task for the default branch; the payload must be a Context because call reads its
     * application context.
     */
    public BackgroundTask(K0.l_2 interceptor, Context payload) {
        this.kind = 2;
        this.interceptor = interceptor;
        this.payload = payload;
    }

    @Override
    public final Object call() {
        boolean ok;
        switch (kind) {
            case 0: {
                // The cursor is closed in the finally block even when reading it throws.
                Cursor cur = ((r_2) payload).a.m((x0.p) interceptor, null);
                try {
                    // An empty cursor yields FALSE; otherwise any nonzero int in column 0 gives
                    // TRUE, e.g. 3 gives TRUE and 0 gives FALSE.
                    Boolean result = Boolean.FALSE;
                    if (cur.moveToFirst()) {
                        ok = cur.getInt(0) != 0;
                        result = ok;
                    }
                    return result;
                } finally {
                    cur.close();
                }
            }
            case 1: {
                Y0.c_2 client = (Y0.c_2) payload;
                client.getClass();
                zze.zzk("BillingClient", "Querying owned items, item type: ".concat("subs"));
                ArrayList purchases = new ArrayList<>();
                // These client flags and the config value shape the extra-params bundle, which is
                // built once and reused for every page request.
                boolean extraParamsSupported = client.m;
                boolean newerApiSupported = client.s;
                client.u.getClass();
                client.u.getClass();
                Long configValue = client.y;
                Bundle bundle = zze.zzd(extraParamsSupported, newerApiSupported, true, false, client.c, configValue);
                c_2 result;
                // Null asks for the first page; after each page it holds the token that asks for
                // the next one.
                String continuationToken = null;
                // Pages through the owned subscriptions until no continuation token is returned.
                query:
                while (true) {
                    Bundle ownedItems;
                    try {
                        zzan service;
                        // The service handle is read under the client's lock because it can be
                        // reset to null; a null handle ends the query with code 119.
                        synchronized (client.a) {
                            service = client.h;
                        }
                        if (service == null) {
                            result = client.p(Y0.t_2.m, 119, "Service has been reset to null", null);
                            break;
                        }
                        // With extra params supported, the newer call passes the bundle and uses
                        // version 19 when client.s is true and 9 otherwise; without them the
                        // version 3 call goes without the bundle.
                        if (client.m) {
                            ownedItems = service.zzj(true != client.s ? 9 : 19, client.f.getPackageName(), "subs",
                                    continuationToken, bundle);
                        } else {
                            ownedItems = service.zzi(3, client.f.getPackageName(), "subs", continuationToken);
                        }
                    } catch (DeadObjectException e) {
                        result = client.p(Y0.t_2.m, 52, "Got exception trying to get purchases try to reconnect", e);
                        break;
                    } catch (Exception e) {
                        result = client.p(Y0.t_2.k, 52, "Got exception trying to get purchases try to reconnect", e);
                        break;
                    }
                    // Each shape check below pairs a distinct code (54 null bundle, 23 non-zero
                    // response, 55 missing keys, 56 to 58 a null list) with an error result. Only
                    // the branch where all three lists are present carries Y0.t_2.l, the one
                    // result that lets the page be read.
                    Y0.g_2 internalError = Y0.t_2.k;
                    K.i check;
                    if (ownedItems == null) {
                        zze.zzl("BillingClient", "getPurchase() got null owned items list");
                        check = new K.i(54, 3, internalError);
                    } else {
                        int responseCode = zze.zzb(ownedItems, "BillingClient");
                        String debugMessage = zze.zzh(ownedItems, "BillingClient");
                        Y0.e_2 builder = Y0.g_2.a();
                        builder.a = responseCode;
                        builder.b = debugMessage;
                        Y0.g_2 billingResult = builder.a();
                        if (responseCode != 0) {
                            zze.zzl("BillingClient", "getPurchase() failed. Response code: " + responseCode);
                            check = new K.i(23, 3, billingResult);
                        } else if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                                && ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                                && ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                            ArrayList<String> skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            if (skuList == null) {
                                zze.zzl("BillingClient",
                                        "Bundle returned from getPurchase() contains null SKUs list.");
                                check = new K.i(56, 3, internalError);
                            } else if (dataList == null) {
                                zze.zzl("BillingClient",
                                        "Bundle returned from getPurchase() contains null purchases list.");
                                check = new K.i(57, 3, internalError);
                            } else if (signatureList == null) {
                                zze.zzl("BillingClient",
                                        "Bundle returned from getPurchase() contains null signatures list.");
                                check = new K.i(58, 3, internalError);
                            } else {
                                check = new K.i(1, 3, Y0.t_2.l);
                            }
                        } else {
                            zze.zzl("BillingClient",
                                    "Bundle returned from getPurchase() doesn't contain required fields.");
                            check = new K.i(55, 3, internalError);
                        }
                    }
                    // Any result other than Y0.t_2.l stops paging and reports the check's code
                    // through client.p, which is not given the purchases gathered so far.
                    Y0.g_2 checkResult = (Y0.g_2) check.c;
                    if (checkResult != Y0.t_2.l) {
                        result = client.p(checkResult, check.b, "Purchase bundle invalid", null);
                        break;
                    }
                    // The three lists are re-read and indexed in step by the data list's position,
                    // so the SKU and signature lists are expected to be at least as long.
                    ArrayList<String> skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // A purchase with an empty token is still kept; the flag only triggers one
                    // report per page through client.v after the loop.
                    boolean hasEmptyToken = false;
                    for (int i = 0; i < dataList.size(); i++) {
                        String purchaseData = dataList.get(i);
                        String signature = signatureList.get(i);
                        zze.zzk("BillingClient",
                                "Sku is owned: ".concat(String.valueOf((String) skuList.get(i))));
                        Purchase purchase;
                        try {
                            purchase = new Purchase(purchaseData, signature);
                        } catch (JSONException e) {
                            // A purchase whose JSON fails to parse abandons the whole query, pages
                            // already read included, via the labelled break.
                            result = client.p(Y0.t_2.k, 51, "Got an exception trying to decode the purchase!", e);
                            break query;
                        }
                        if (TextUtils.isEmpty(purchase.a())) {
                            zze.zzl("BillingClient", "BUG: empty/null token!");
                            hasEmptyToken = true;
                        }
                        purchases.add(purchase);
                    }
                    if (hasEmptyToken) {
                        client.v(26, 9, Y0.t_2.k);
                    }
                    // An empty or missing token marks the last page: a first page returning token
                    // "t1" and a second returning none yields one success result holding both
                    // pages' purchases.
                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                    zze.zzk("BillingClient", "Continuation token: ".concat(String.valueOf(continuationToken)));
                    if (TextUtils.isEmpty(continuationToken)) {
                        result = new c_2(Y0.t_2.l, 4, purchases, false);
                        break;
                    }
                }
                // When the result carries no list, the listener receives zzco.zzl() in its place.
                ArrayList purchaseList = (ArrayList) result.b;
                if (purchaseList != null) {
                    ((M0.s_2) interceptor).c((Y0.g_2) result.c, purchaseList);
                } else {
                    ((M0.s_2) interceptor).c((Y0.g_2) result.c, zzco.zzl());
                }
                return null;
            }
            default: {
                // A missing key, a null value or unparsable JSON all leave the token null, and
                // only a parsed token is handed to the manager, with false as its second argument.
                com.facebook.d_2 tokenManager = com.facebook.d_2.e();
                SharedPreferences tokenPrefs = ((com.facebook.a_2) tokenManager.c).a;
                AccessToken token;
                if (tokenPrefs.contains("com.facebook.AccessTokenManager.CachedAccessToken")) {
                    String cachedToken = tokenPrefs.getString("com.facebook.AccessTokenManager.CachedAccessToken", null);
                    if (cachedToken != null) {
                        try {
                            token = AccessToken.a(new JSONObject(cachedToken));
                        } catch (JSONException e) {
                            token = null;
                        }
                    } else {
                        token = null;
                    }
                } else {
                    HashSet sdkSet = com.facebook.k_2.a_4;
                    token = null;
                }
                if (token != null) {
                    tokenManager.j(token, false);
                }
                // The cached profile is restored the same way; an absent entry or a parse failure
                // leaves the manager's current profile untouched.
                w_2 profileManager = w_2.j();
                String cachedProfile = ((com.facebook.a_2) profileManager.c).a
                        .getString("com.facebook.ProfileManager.CachedProfile", null);
                Profile profile;
                if (cachedProfile != null) {
                    try {
                        JSONObject json = new JSONObject(cachedProfile);
                        profile = new Profile(json);
                    } catch (JSONException e) {
                        profile = null;
                    }
                } else {
                    profile = null;
                }
                if (profile != null) {
                    profileManager.r(profile, false);
                }
                // When the token is valid but no profile is loaded, the profile comes from the
                // per-token JSON cache if present, else from a GET request to "me" for the listed
                // fields, whose callback takes the response.
                if (AccessToken.b() && (Profile) w_2.j().d == null) {
                    AccessToken currentToken = (AccessToken) com.facebook.d_2.e().d;
                    if (!AccessToken.b()) {
                        w_2.j().r(null, true);
                    } else {
                        String accessToken = currentToken.d;
                        C0.j_2 profileCallback = new C0.j_2(29);
                        JSONObject cachedInfo = (JSONObject) e1.p.a.get(accessToken);
                        if (cachedInfo != null) {
                            profileCallback.c(cachedInfo);
                        } else {
                            e1.s_2 requestCallback = new e1.s_2(profileCallback, accessToken);
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name,first_name,middle_name,last_name,link");
                            parameters.putString("access_token", accessToken);
                            com.facebook.r_2 request = new com.facebook.r_2(null, "me", parameters, u_2.GET, null);
                            request.t(requestCallback);
                            request.e();
                        }
                    }
                }
                // The holder may be null, in which case the marketing init step is skipped.
                K0.l_2 holder = (K0.l_2) interceptor;
                if (holder != null) {
                    int providerState = MarketingInitProvider.a;
                    ((MarketingInitProvider) holder.b).getClass();
                    MarketingInitProvider.a();
                }
                Context appContext = com.facebook.k_2.i;
                String appId = com.facebook.k_2.c;
                // The logger's setup runs on Z0.m_2's executor rather than this thread, and only
                // when k_2.a() returns true.
                if (com.facebook.k_2.a()) {
                    Z0.m_2 logger = new Z0.m_2(appContext, appId);
                    Z0.m_2.c.execute(new E1.b_2(logger, 21));
                }
                // Uses the payload's application context, so the payload must be a Context for
                // this branch; Z0.g_2 then runs on Z0.j_2's executor.
                Z0.m_2.i(((Context) payload).getApplicationContext());
                Z0.g_2 task = new Z0.g_2(1);
                Z0.j_2.b.execute(task);
                return null;
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Kind 0 releases its query object when the task is collected instead of calling the
        // superclass; every other kind, kind 1 included, calls the superclass.
        switch (this.kind) {
            case 0: {
                ((x0.p) this.interceptor).release();
                break;
            }
            default: {
                super.finalize();
                break;
            }
        }
    }
}
