/*
 * Shows the ELM reference text from a string resource under a toolbar with a back arrow. A banner
 * ad is requested only when a network is connected at creation. The ad view is looked up only in
 * that case, so adView stays null when offline, and the pause, resume and destroy hooks check for
 * null before passing the lifecycle on to it.
 */
package command.terminal.elm327.oht.elmterminalcommand;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ELMDocActivity extends BaseActivity {
    public AdView adView;
    public TextView docText;
    public AdRequest adRequest;
    public ActionBar actionBar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elmdoc);
        // Connectivity is checked once, here. A network that appears later brings no ad until the
        // screen is created again.
        if (isNetworkConnected(this)) {
            adView = findViewById(R.id.adView);
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        setupToolbar();
        // UI Initialization
        initDocView();
    }

    public final void initDocView() {
        docText = findViewById(R.id.txtDoc);
        docText.setText(getResources().getString(R.string.str_elm_doc));

        // Set the navigation bar color
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // setNavigationBarColor exists only from API 21, so older devices keep their default
            // bar color.
            getWindow().setNavigationBarColor(getResources().getColor(R.color.my_background));
        }
    }
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active. The null test comes first,
        // so isConnected is never called on null.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }
    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first, or getSupportActionBar would not return the bar
        // backed by this toolbar.
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_elmdoc, menu);

        return true;
    }
    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The Up arrow closes this screen and returns to whatever opened it. The event is
            // still passed to super afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Resume runs after super and pause runs before it, so the ad is active only while the
        // activity is.
        if (adView != null) adView.resume();
    }
}
