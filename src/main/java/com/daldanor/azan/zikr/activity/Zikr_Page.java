package com.daldanor.azan.zikr.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.fragment.Zikr_item_Fragment;
import com.daldanor.azan.zikr.utils.LocaleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The azkar of one category, one per page. The first zikr sits at the highest index, so "next"
 * is index - 1, as Zikr_item_Fragment expects.
 */
public class Zikr_Page extends AppCompatActivity {

    public ViewPager viewPager;
    private String title;
    private final List<String[]> azkar = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zikr_page);

        title = getIntent().getStringExtra("zikr_title");
        int categoryId = getIntent().getIntExtra("zikr_id", 1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadAzkar(categoryId);

        viewPager = findViewById(R.id.zikr_pager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int index) {
                int total = azkar.size();
                int position = total - index;
                String[] row = azkar.get(position - 1);
                return Zikr_item_Fragment.newInstance(row[0], row[1], row[2], row[3], row[4], total, position, title);
            }

            @Override
            public int getCount() {
                return azkar.size();
            }
        });
        viewPager.setCurrentItem(azkar.size() - 1);
    }

    /**
     * A missing database or an empty category leaves the list, and so the pager, empty.
     */
    private void loadAzkar(int categoryId) {
        File file = new File(getFilesDir(), "data/city_zikr.db");
        if (!file.exists()) return;
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = database.rawQuery("SELECT * FROM zikr_item WHERE category_id=? ORDER BY id",
                new String[]{String.valueOf(categoryId)});
        while (cursor.moveToNext()) {
            azkar.add(new String[]{
                    cursor.getString(cursor.getColumnIndex("text")),
                    cursor.getString(cursor.getColumnIndex("text_abstract")),
                    cursor.getString(cursor.getColumnIndex("hint")),
                    cursor.getString(cursor.getColumnIndex("count_label")),
                    cursor.getString(cursor.getColumnIndex("max_count"))});
        }
        cursor.close();
        database.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // copy and zikr_share are handled by the shown page's fragment.
        getMenuInflater().inflate(R.menu.zikr_page_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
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
