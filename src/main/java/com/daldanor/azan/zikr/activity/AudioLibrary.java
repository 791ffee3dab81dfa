package com.daldanor.azan.zikr.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.adapter.LibraryAdapter2;
import com.daldanor.azan.zikr.api.ApiClient;
import com.daldanor.azan.zikr.model.ZikrCategory;
import com.daldanor.azan.zikr.utils.LocaleHelper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The audio categories from the server. A row opens LibraryContent; the menu opens the downloaded
 * sounds. The play box and the ad of the shared layout stay hidden.
 */
public class AudioLibrary extends AppCompatActivity {

    private RecyclerView libraryList;
    private LinearLayout retryLayout;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_library);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.audio_library));
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        libraryList = findViewById(R.id.library_list);
        retryLayout = findViewById(R.id.retry_layout);
        progressBar = findViewById(R.id.progress);
        libraryList.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadTypes();
            }
        });

        loadTypes();
    }

    private void loadTypes() {

        progressBar.setVisibility(View.VISIBLE);

        ApiClient.getInstance().getService()
                .getAudiosTypes()
                .enqueue(new Callback<List<ZikrCategory>>() {
                    @Override
                    public void onResponse(Call<List<ZikrCategory>> call, Response<List<ZikrCategory>> response) {

                        progressBar.setVisibility(View.GONE);

                        // A non-2xx reply has a null body; like an empty list it only shows a toast.
                        List<ZikrCategory> types = response.body();
                        if (types != null && types.size() > 0) {
                            retryLayout.setVisibility(View.GONE);
                            libraryList.setAdapter(new LibraryAdapter2(AudioLibrary.this, types));
                        } else
                            Toast.makeText(AudioLibrary.this, getString(R.string.no_result), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<List<ZikrCategory>> call, Throwable t) {

                        progressBar.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_library, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.downloaded_sounds) {
            startActivity(new Intent(this, ExistsAudioActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied first, so the font wrapper wraps the localized context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleHelper.applyLanguage(newBase)));
    }
}
