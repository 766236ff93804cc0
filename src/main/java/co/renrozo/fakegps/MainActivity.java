/*
 * Hosts the map fragment and the ads, and drives the two ways of faking location. setMockLocation
 * pushes one point to the gps, network and fused providers in an AsyncTask. startDirectionService
 * asks the backend for a client key with the push token and waits for the key to come back through
 * InternalBroadcast. requestDirection then fetches the route, draws it and starts
 * DirectionService. The RUNNING, NOTICE and UNDERSTAND flags in the fake_gps preferences record,
 * in that order, that a route is playing, that the announcement was read and that the guide was
 * accepted.
 */
package co.renrozo.fakegps;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * These provider names receive a single-point mock, and they match the list in
     * DirectionService.
     */
    private static final String[] providers = {"gps", "network", "fused"};
    /**
     * progressDialog covers a whole route request, from asking for the client key until the route
     * arrives or the request fails. mProgressDialog covers only a single-point push.
     */
    private ProgressDialog progressDialog;
    /**
     * Each interstitial is used once. Closing it, or finding it not loaded when a route starts,
     * replaces it with a new one.
     */
    private InterstitialAd mInterstitialAd;
    private ProgressDialog mProgressDialog;
    /**
     * Stays null until an announcement is shown. onPause reads it to close the dialog.
     */
    private HotNewFragment hotNewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The maps-fragment tag is how requestDirection finds this fragment later to draw the
        // route.
        getFragmentManager().beginTransaction().add(R.id.content_holder, new MapFragment(), "maps-fragment").commit();
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        getSupportActionBar().setElevation(0f);
        // The first interstitial starts loading here so it may be ready by the time a route
        // starts.
        mInterstitialAd = newInterstitialAd();
        loadInterstitial();
    }

    private void checkNotification() {
        // This call runs on every resume. The dialog appears only when the server reports an
        // active notice and NOTICE is still false.
        Call<NotificationResponse> notice = APIClient.getInstance().create(Endpoints.class).checkNotify();
        notice.enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                if (response != null && response.body() != null) {
                    NotificationResponse br = response.body();
                    if (br != null && br.getmData()) {
                        SharedPreferences preferences = getSharedPreferences("fake_gps", Context.MODE_PRIVATE);
                        // show the announcement until the user marks it as read
                        if (!preferences.getBoolean("NOTICE", false)) {
                            hotNewFragment = new HotNewFragment();
                            hotNewFragment.show(getFragmentManager(), "hot-new");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the announcement when the activity pauses. If it is still unread, the next resume
        // may show a new one.
        if (hotNewFragment != null) {
            hotNewFragment.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.list:
                // The list item opens developer settings, where the app that may mock locations is
                // chosen.
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                break;
            case R.id.info:
                final AboutUsFragment aboutUsFragment = new AboutUsFragment();
                aboutUsFragment.show(getFragmentManager(), "about-us");
                break;
            default:
                // Any other item goes to the default handling, and its return value becomes the
                // result.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Pushes one point. It refuses, and offers the settings prompt instead, unless
     * MockLocationProvider reports that this app may mock locations.
     */
    public void setMockLocation(double lat, double lng) {
        // allow app support Mock Location
        if (!MockLocationProvider.checkAllowMock(getBaseContext())) {
            showToSetAllowMock();
            return;
        }

        // update mock

        updateMock(lat, lng);
    }


    private void showToSetAllowMock() {
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
        // The dialog cannot be cancelled or closed by an outside tap, so only the two buttons
        // dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("Fake GPS");
        dialog.setMessage("Please allow application to set mock location");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // open developer settings
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Creates the providers, pushes the point, keeps the providers for 500 ms and then shuts them
     * down, all off the main thread. A non-cancellable progress dialog blocks the screen
     * meanwhile. onPostExecute runs back on the main thread to close the dialog and confirm.
     */
    private void updateMock(final double lat, final double lng) {
        // mock to multiple provider to make it reliable
        mProgressDialog = new ProgressDialog(MainActivity.this);
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage("Setting location...");
                mProgressDialog.show();
            }

            @Override
            protected Object doInBackground(Object[] params) {

                final MockLocationProvider[] mocks = new MockLocationProvider[providers.length];
                for (int i = 0; i < mocks.length; i++) {
                    mocks[i] = new MockLocationProvider(providers[i], getBaseContext());
                }

                for (MockLocationProvider mock : mocks) {
                    mock.pushLocation(lat, lng);
                }

                try {
                    // The wait here is 500 ms, longer than the service's 100 ms per point, and an
                    // interrupt only cuts it short.
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }

                for (MockLocationProvider mock : mocks) {
                    mock.shutdown();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                mProgressDialog.dismiss();

                Toast.makeText(getBaseContext(), "Done!", Toast.LENGTH_SHORT).show();
            }
        };
        asyncTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the notice check on every resume lets an unread announcement come back after the
        // user leaves the app and returns.
        checkNotification();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the activity ends any route in progress by clearing RUNNING and stopping the
        // service.
        stopDirectionService();
    }

    @Override
    public void onBackPressed() {
        // prevent left app to stop simulate
        SharedPreferences preferences = getSharedPreferences("fake_gps", Context.MODE_PRIVATE);
        // While a route plays, the back button asks first. Confirming calls finish, and onDestroy
        // then stops the service.
        if (preferences.getBoolean("RUNNING", false)) {
            confirmStop();
        } else {
            super.onBackPressed();
        }
    }

    private void confirmStop() {
        // confirm stop simulation service
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("Fake GPS");
        dialog.setMessage(Html.fromHtml("If you quit application, simulation will be stopped. Are you sure?"));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finish leads to onDestroy, which clears RUNNING and stops DirectionService.
                finish();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * RUNNING is cleared here before the stop request, so the flag is false even before the
     * service's own onDestroy writes false again.
     */
    public void stopDirectionService() {
        // clear the running flag
        SharedPreferences preferences = getSharedPreferences("fake_gps", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("RUNNING", false);
        editor.commit();
        // stop service
        DirectionService.actionStop(getBaseContext());
    }

    private void showError() {
        // show alert if no FCM token is available
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("Fake GPS");
        dialog.setMessage(Html.fromHtml("Can not find <b>FCM-ID</b> in your device. We required its to send you <b>Client Access Token</b> that is used to get direction."));
        // The listener is empty, but pressing an AlertDialog button still closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "I See", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog.show();
    }

    /**
     * Starts a route request only when mock locations are allowed and a push token exists. The
     * backend is expected to deliver the client key later through InternalBroadcast, which then
     * calls requestDirection with the same source and destination.
     */
    public void startDirectionService(final String src, final String dst) {
        // check if application allow to mock location
        if (!MockLocationProvider.checkAllowMock(getBaseContext())) {
            showToSetAllowMock();
            return; // first allow it
        }

        //get direction by regards in source and destination

        try {
            // The token can be null or empty before push registration finishes. In that case the
            // error dialog explains why no route can be requested.
            String pushToken = FirebaseInstanceId.getInstance().getToken();
            if (pushToken != null && !TextUtils.isEmpty(pushToken)) {
                // request client token
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Getting direction...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // register receiver client token when it done.
                InternalBroadcast.getBroadcast().setOnDataChange(new InternalBroadcast.OnDataChange() {
                    @Override
                    public void onClientTokenReceived(String clientKey) {
                        requestDirection(clientKey, src, dst);
                    }
                });

                // request token
                Call<BaseResponse> requestAccess = APIClient.getInstance().create(Endpoints.class).requestClientKey(new TokenRequest(pushToken));
                requestAccess.enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response != null && response.body() != null) {
                            BaseResponse br = response.body();
                            // A code of 0 keeps the progress dialog open for requestDirection to
                            // close once the key arrives. Any other code, a missing body or a
                            // failure closes it here.
                            if (br.getmCode() != 0) {
                                progressDialog.dismiss();
                            }
                        } else {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        progressDialog.dismiss();
                    }
                });
            } else {
                showError();
            }
        } catch (Exception e) {
            // Any exception from the token lookup or from setting up the request is reported to
            // Firebase Crash and does not reach the screen.
            FirebaseCrash.report(e);
        }
    }

    /**
     * Called from the InternalBroadcast listener with the client key. It closes the progress
     * dialog on every outcome, including a null body, which ends the request silently.
     */
    private void requestDirection(String clientKey, final String src, final String dst) {
        Call<DirectionResponse> direction = APIClient.getInstance().create(Endpoints.class).getDirection(clientKey, src, dst);
        direction.enqueue(new Callback<DirectionResponse>() {
            @Override
            public void onResponse(Call<DirectionResponse> call, Response<DirectionResponse> response) {
                progressDialog.dismiss();
                if (response != null && response.body() != null) {
                    DirectionResponse br = response.body();
                    // A code of 0 means success. The route is drawn if the map fragment is
                    // present, RUNNING is set, the interstitial is tried, and the service starts
                    // with the route points. Any other code shows the server message.
                    if (br.getCode() == 0) {
                        // show trajectory on map
                        Fragment frg = getFragmentManager().findFragmentByTag("maps-fragment");
                        if (frg != null && frg instanceof MapFragment) {
                            ((MapFragment) frg).drawPolyLine(br);
                        }
                        // running service
                        SharedPreferences preferences = getSharedPreferences("fake_gps", Context.MODE_PRIVATE);
                        // Setting RUNNING here makes the back button ask for confirmation at once,
                        // before the service writes the same flag.
                        preferences.edit().putBoolean("RUNNING", true).commit();
                        // show Interstitial if ready
                        showInterstitial();
                        // make service update location
                        DirectionService.actionStart(getBaseContext(), br.getmData().getPoints());
                    } else {
                        Toast.makeText(getBaseContext(), "Error: " + br.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<DirectionResponse> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Builds an ad that, once closed, is replaced by a new one that starts loading, so a later
     * route may show an ad again.
     */
    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                // Reload the next Interstitial Ad
                mInterstitialAd = newInterstitialAd();
                loadInterstitial();
            }
        });

        return interstitialAd;
    }

    private void showInterstitial() {
        // Show the ad if it's ready, otherwise load a new one.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            // Reload the Interstitial Ad
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the guide each time it is called until Understand stores UNDERSTAND as true. Read
     * Later only closes it, so the guide appears again on the next call.
     */
    public void showQuickGuide() {
        // show guideline for first time use
        final SharedPreferences preferences = getSharedPreferences("fake_gps", Context.MODE_PRIVATE);
        boolean understand = preferences.getBoolean("UNDERSTAND", false);
        if (!understand) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle("Fake GPS");
            dialog.setMessage(Html.fromHtml("Tap on the map to choice source location then click <b>Set</b> to change to choice destination location. Click on <b>Simulate</b> to start simulation. After that, you can open Google map to see your location changing."));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Understand", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    preferences.edit().putBoolean("UNDERSTAND", true).commit();
                    dialog.dismiss();
                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Read Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }
}
