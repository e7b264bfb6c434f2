/*
 * Menu screen that opens the connection guide, the ELM reference and the help screens, and sends
 * the user to the developer's store listing, all under a toolbar with a back arrow. As in the
 * other info screens, a banner ad is requested only when a network is connected at creation.
 * adView can therefore be null, and every lifecycle hook checks it.
 */
package command.terminal.elm327.oht.elmterminalcommand;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class GuideActivity extends BaseActivity {
    public AdView adView;
    public AdRequest adRequest;
    public ActionBar actionBar;
    public Button howConnectButton;
    public Button elmDocButton;
    public Button contactButton;
    public Button storeButton;

    /**
     * Static bridge so the anonymous click listener can reach the instance method.
     */
    public static void openPlayStore(GuideActivity guideActivity) {
        guideActivity.openDeveloperPage();
    }

    /**
     * Returns false instead of throwing when no app can handle the intent, which lets
     * openDeveloperPage try its fallback.
     */
    public final boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    public final void initViews() {
        storeButton = findViewById(R.id.btn_oht_store);
        contactButton = findViewById(R.id.btnContactMe);
        elmDocButton  = findViewById(R.id.btnELMDoc);
        howConnectButton = findViewById(R.id.btnHowConnect);

        // Tinting the navigation bar needs API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.my_background));
        }
    }

    public final void setupClickListeners() {
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayStore(GuideActivity.this);
            }
        });

        howConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GuideActivity.this, HowConnectActivity.class));
            }
        });

        elmDocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GuideActivity.this, ELMDocActivity.class));
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GuideActivity.this, HelpActivity.class));
            }
        });
    }

    /**
     * Tries the market: URI first, which a store app handles. If none is installed, the same
     * intent is retried with the web URL for a browser, with only its data changed. If neither can
     * be handled, a toast tells the user.
     */
    public final void openDeveloperPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String developerId = "Sample+Dev+Studio";
        intent.setData(Uri.parse("market://developer?id=" + developerId));
        if (!startActivitySafely(intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=" + developerId));
            if (!startActivitySafely(intent)) {
                Toast.makeText(this, "Could not open Play Store, please install the Play Store.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // The ad is requested only when online, so adView may stay null.
        if (isNetworkConnected(this)) {
            adView = findViewById(R.id.adView);
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        setupToolbar();
        initViews();
        // Must follow initViews, because the listeners are set on the button fields that initViews
        // fills.
        setupClickListeners();
    }

    public boolean isNetworkConnected(Context context) {
        // Both conditions are needed: with no active network, getActiveNetworkInfo returns null.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.mipmap.ic_keyboard_arrow_left_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_guide, menu);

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
            // Up closes this screen; the event is still passed to super afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The ad pauses before super and resumes after it, so it runs only while the screen is
        // active.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }
}
