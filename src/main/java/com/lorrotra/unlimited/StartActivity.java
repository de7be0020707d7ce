/*
 * Splash screen that downloads JSON files from Firebase Storage into the cache, animates a
 * progress bar and then opens the main or the payment screen. On creation it starts a billing
 * connection that sets b when a "vip_access" subscription is owned. It shows a spinner after 3
 * seconds if the progress line is still hidden. It calls mainCode("categories") at once, or every
 * 10 seconds while offline until a network appears. mainCode chains itself through categories,
 * mods, maps and skins. Because b is read only when the skins step ends, billing has until then to
 * report a subscription.
 */
package com.lorrotra.unlimited;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends AppCompatActivity {
    String nameOfObject;
    ProgressBar progressBarLine;
    ProgressBar progressBarRound;
    /**
     * Progress value at the start of the current download step. Each step runs until the bar is 30
     * above it.
     */
    int startProgress;
    String key = null;
    /**
     * Starts true and is cleared when a running NotificationService is found.
     */
    boolean services;
    BillingClient billingClient;
    /**
     * Set by the billing callback when "vip_access" is owned. It decides whether the last step
     * opens MainActivity or PaymentActivityInside.
     */
    boolean b;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        startProgress = 0;
        b = false;
        services = true;
        progressBarLine = findViewById(R.id.progressBarLine);
        progressBarLine.setVisibility(View.INVISIBLE);
        progressBarRound = findViewById(R.id.progressBarRound);
        progressBarRound.setVisibility(View.INVISIBLE);

        // No purchases start here, so the listener is empty. The builder still needs one to be
        // set.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        };

        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // Any owned "vip_access" subscription sets b. Leaving b false sends the user
                    // to the payment screen.
                    Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> purchases = null;
                    if (queryPurchases != null) {
                        purchases = queryPurchases.getPurchasesList();
                    }


                    if (purchases != null){
                        for (int i = 0; i < purchases.size(); ++i) {
                            String skuPur = purchases.get(i).getSku();
                            if (TextUtils.equals("vip_access", skuPur)) {
                                b = true;
                            }
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                System.out.println("Disconnected");
                // Reconnection goes through startCon, which retries every 10 seconds on repeated
                // disconnects.
                startCon(StartActivity.this);
            }
        });

        // A one-shot check 3 seconds in, run on a timer thread. If no download has made the line
        // bar visible yet, the spinner is shown on the UI thread.
        Timer roundBarTimer = new Timer();
        roundBarTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (progressBarLine.getVisibility() != View.VISIBLE){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBarRound.setVisibility(View.VISIBLE);
                        }
                    });
                    cancel();
                }
            }
        },3000);

        // Online means the first download starts now. Offline means a toast, then a repeating
        // check.
        if (checkInternet()){
            mainCode("categories");
        }
        else {
            Toast.makeText(this, getString(R.string.conserver), Toast.LENGTH_LONG).show();

            Timer timer = new Timer();
            // This first runs after 10 seconds and then every 10 seconds. It starts the chain and
            // cancels itself once online, and otherwise repeats the offline toast.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (checkInternet()){
                        mainCode("categories");
                        cancel();
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(StartActivity.this, getString(R.string.conserver), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }, 10000,10000);

        }

        // Scans the running services for NotificationService, and finding it sets services to
        // false.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotificationService.class.getName().equals(service.service.getClassName())) {
                services = false;
            }
        }
    }

    /**
     * Returns true only for an active WIFI or MOBILE network. No active network, or any other
     * type, counts as offline.
     */
    public boolean checkInternet(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

    // Downloads categories, mods, maps and skins in turn, then opens the main or the payment screen.
    public void mainCode(String str) {
        // The starting point is taken before the download, so each step's 30 points are measured
        // from where the last step stopped.
        startProgress = progressBarLine.getProgress();
        nameOfObject = str;
        // The path repeats the name, for example "mods/mods.json". It is saved as "mods.json" in
        // the cache, replacing any earlier copy.
        StorageReference reference = FirebaseStorage.getInstance().getReference(nameOfObject + "/" + nameOfObject + ".json");
        final File file = new File(this.getCacheDir(), nameOfObject + ".json");
        reference.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;

                    // Max 120 fits four steps of 30: categories 0→30, mods 30→60, maps 60→90,
                    // skins 90→120.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBarLine.setVisibility(View.VISIBLE);
                            progressBarLine.setMax(120);
                        }
                    });

                    // Hides the spinner if the 3-second timer has already shown it.
                    if (progressBarRound.getVisibility() == View.VISIBLE) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarRound.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                    // Ticks every 5000 / 60 = 83 ms and adds 5 per tick. After six increments the
                    // bar reaches start + 30, and the next tick moves on, so a step lasts about
                    // half a second.
                    final Timer tim = new Timer();
                    tim.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The next name follows the current one: maps leads to skins, mods
                            // leads to maps, and any other name (categories) leads to mods. Only
                            // skins ends the chain with a screen change.
                            if (progressBarLine.getProgress() >= (startProgress + 30)) {
                                if (nameOfObject.equals("skins")) {
                                    if (b){
                                        Intent intent = new Intent(StartActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                    else {
                                        Intent intent = new Intent(StartActivity.this, PaymentActivityInside.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                } else {
                                    if (nameOfObject.equals("maps")) {
                                        mainCode("skins");
                                    }
                                    else {
                                        if (nameOfObject.equals("mods")) {
                                            mainCode("maps");
                                        }
                                        else {
                                            mainCode("mods");
                                        }
                                    }
                                }
                                // The timer stops after handing off, so the step advances only
                                // once. The next mainCode call creates its own timer.
                                tim.cancel();
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBarLine.setProgress(progressBarLine.getProgress() + 5);
                                }
                            });
                        }
                    }, 1 * (5000 / 60), 1 * (5000 / 60));
                } catch (IOException e) {
                    Toast.makeText(StartActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(StartActivity.this, getString(R.string.failcon), Toast.LENGTH_SHORT).show();
                // A failed download shows a toast and retries 3 seconds later on the main thread,
                // with no limit. It retries whatever nameOfObject holds at that moment.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainCode(nameOfObject);
                    }
                }, 3000);
            }
        });
    }

    /**
     * Reconnects the billing client and logs the outcome. On each disconnect it schedules another
     * attempt 10 seconds later on a new Timer. A successful reconnect does not repeat the
     * subscription check.
     */
    public void startCon(Context context){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    System.out.println("Connected");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                System.out.println("Disconnected");
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startCon(StartActivity.this);
                    }
                },10000);
            }
        });
    }

}
