/*
 * Shows a subscription offer for the "vip_access" product through the Play Billing library. On
 * creation it connects a BillingClient and then does two things. It queries the subscription's
 * details, which fill the price labels and the list the button reads. It also checks existing
 * subscriptions, and an owned "vip_access" sets MainActivity.pay and closes the screen. Pressing
 * the button starts the purchase flow, and the update listener acknowledges a new "vip_access"
 * purchase before setting the same flag and closing. A lost connection is handed to startCon,
 * which keeps retrying every 10 seconds while the service stays disconnected.
 */
package com.lorrotra.unlimited;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PaymentActivityInside extends AppCompatActivity {

    int page = 0;
    Button button;
    TextView textView;
    TextView buttonText;
    /**
     * Holds the details returned by the subscription query. The click handler reads only index 0,
     * so taps before the query succeeds do nothing.
     */
    ArrayList<SkuDetails> skuDetailsMap;
    ArrayList<Boolean> pressed;
    BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        button = findViewById(R.id.buttonPaymentContinue);
        textView = findViewById(R.id.money);
        buttonText = findViewById(R.id.buttonText);
        // Shows a fixed price until the details query returns the localized price, which then
        // replaces this text.
        buttonText.setText(getString(R.string.freetrial) + " $29.99" + getString(R.string.freetrial2));
        button.setText(getString(R.string.freetrial) + " $29.99" + getString(R.string.freetrial2));

        pressed = new ArrayList<>();

        skuDetailsMap = new ArrayList<>();

        // Only the first purchase of a successful, non-empty update is examined. If its SKU is
        // "vip_access" it is acknowledged, and only an OK acknowledgement marks the user as paid,
        // closes the screen and shows a toast.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                    if (purchases.get(0).getSku().toString().equals("vip_access")){
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchases.get(0).getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                        MainActivity.pay = true;
                                        finish();
                                        Toast.makeText(PaymentActivityInside.this, "Payment successful", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                }
        };

        // The update listener is attached here, so purchases started by launchBillingFlow report
        // back through it.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        // The connection is asynchronous, so every query below runs inside the setup callback and
        // only when setup returns OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add("vip_access");

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // "vip_access" is requested as a subscription (SUBS), so a one-time product
                    // with that ID would not be returned.
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                // Each returned detail is appended and overwrites all three
                                // labels. With one result, the labels show its price, as in after1
                                // + " " + price + " " + after2.
                                for (int i = 0; i < skuDetailsList.size(); ++i) {
                                    skuDetailsMap.add(skuDetailsList.get(i));
                                    textView.setText(getString(R.string.after1) + " " + skuDetailsList.get(i).getPrice() + " " + getString(R.string.after2));
                                    button.setText(getString(R.string.freetrial) + " " + skuDetailsList.get(i).getPrice() + getString(R.string.freetrial2));
                                    buttonText.setText(getString(R.string.freetrial) + " " + skuDetailsList.get(i).getPrice() + getString(R.string.freetrial2));
                                }
                            }
                        }});


                    // This reads the subscriptions already owned, so a returning subscriber sets
                    // the flag and leaves without seeing the offer. finish runs once for every
                    // matching purchase.
                    Purchase.PurchasesResult queryAlreadyPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> alreadyPurchases = null;
                    if (queryAlreadyPurchasesResult != null) {
                        alreadyPurchases = queryAlreadyPurchasesResult.getPurchasesList();
                    }

                    if (alreadyPurchases != null){
                        for (int i = 0; i < alreadyPurchases.size(); ++i) {
                            String skuPur = alreadyPurchases.get(i).getSku();
                            if (TextUtils.equals("vip_access", skuPur)) {
                                MainActivity.pay = true;
                                finish();
                            }
                        }
                    }


                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect of this first connection is retried at once through startCon. That
                // retry's listener does not repeat the details or ownership queries.
                startCon(PaymentActivityInside.this);
            }
        });

        // The cast requires the button background in the layout to be an AnimationDrawable,
        // otherwise a ClassCastException is thrown. The 800 ms fades blend its frames.
        AnimationDrawable animationDrawable = (AnimationDrawable)button.getBackground();
        animationDrawable.setEnterFadeDuration(800);
        animationDrawable.setExitFadeDuration(800);
        animationDrawable.start();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps the flow from starting before any subscription details have
                // arrived.
                if (!skuDetailsMap.isEmpty()){
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsMap.get(0)).build();
                    billingClient.launchBillingFlow(PaymentActivityInside.this, billingFlowParams);
                }
            }
        });
    }

    /**
     * Reconnects with a listener that does nothing on success. On each disconnect it schedules
     * another attempt 10 seconds later on a new Timer, which repeats for as long as the service
     * keeps dropping.
     */
    public void startCon(Context context){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startCon(PaymentActivityInside.this);
                    }
                },10000);
            }
        });
    }

    /**
     * Opens the terms page through an app chooser. onPolicyClick and onUrlClick do the same for
     * other pages, and all use the public (View) signature that layout onClick attributes require.
     */
    public void onTermsClick(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://docs.example/terms"));
        startActivity(Intent.createChooser(browserIntent, "Choose browser to open url"));
    }

    public void onPolicyClick(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://docs.example/privacy"));
        startActivity(Intent.createChooser(browserIntent, "Choose browser to open url"));
    }

    public void onCloseClick(View view) {
        finish();
    }

    /**
     * Back closes the screen like the close button does, without touching MainActivity.pay.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    public void onUrlClick(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en"));
        startActivity(Intent.createChooser(browserIntent, "Choose browser to open url"));
    }
}
