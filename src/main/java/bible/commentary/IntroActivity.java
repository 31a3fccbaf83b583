/*
 * Runs the intro slider, showing a sequence of pages chosen from launch extras and saved settings.
 * onCreate reads permission flags from the intent and the find and state settings from
 * preferences, then builds pageIds. The page list always begins with page 0 and ends with page 5,
 * with pages 1 to 4 in between only when their conditions hold. The list goes to
 * SliderPagerAdapter. The button advances the pager, and the page-change listener relabels it on
 * the last page so that the next press calls closeScreen.
 */
package bible.commentary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends BaseActivity {

    /**
     * Stay false when the intent has no extras, which makes the matching permission pages eligible
     * to show.
     */
    private boolean hasLocationPermission;
    private boolean hasStatePermission;
    private boolean hasOverlayPermission;
    private boolean hasChinesePermission;
    /**
     * Stay 0 if getPreferences returns null, and then pages 1, 2 and 3 are never added.
     */
    private int findSetting;
    private int stateSetting;
    private boolean isChinese = false;
    private ViewPager pager;
    private Button nextButton;
    private Context context;
    private int pageCount;
    private List<Integer> pageIds = new ArrayList<>();
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intro);
        context = this;
        appHelper.setupWindow(this, getWindow());

        if (tracker != null) tracker.logScreenView(this, "Intro");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            hasLocationPermission = bundle.getBoolean("Perm_Location");
            hasStatePermission = bundle.getBoolean("Perm_State");
            hasOverlayPermission = bundle.getBoolean("Perm_Overlay");
            hasChinesePermission = bundle.getBoolean("Perm_Chinese");
            isChinese = bundle.getBoolean("Is_Chinese");
        }

        SharedPreferences pref = appHelper.getPreferences(context);
        if (pref != null) {
            // Values never saved fall back to the integer parsed from the string resource of the
            // same name.
            findSetting = pref.getInt("find", Integer.parseInt(getString(R.string.find)));
            stateSetting = pref.getInt("state", Integer.parseInt(getString(R.string.state)));
        }

        // get pages to show
        pageIds.add(0);
        // Example: without location permission, with find at 1, state at 0 and not Chinese,
        // pageIds becomes [0, 1, 5].
        if (!hasLocationPermission && findSetting == 1) pageIds.add(1);
        if (!hasStatePermission && stateSetting == 1) pageIds.add(2);
        if (!hasOverlayPermission && stateSetting == 1) pageIds.add(3);
        if (isChinese && !hasChinesePermission) pageIds.add(4);
        pageIds.add(5);

        pager = findViewById(R.id.pagerIntroSlider);
        TabLayout tabIndicator = findViewById(R.id.tabs);
        nextButton = findViewById(R.id.button);

        SliderPagerAdapter pagerAdapter = new SliderPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, pageIds);
        pager.setAdapter(pagerAdapter);
        tabIndicator.setupWithViewPager(pager);
        // Cached once here; the click and page listeners compare against this count rather than
        // asking the adapter again.
        pageCount = pagerAdapter.getCount();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing needs both the finish label and the last position. The label is set only
                // by onPageSelected, so the check depends on that listener having run for the last
                // page.
                if (nextButton.getText().toString().equals(getResources().getString(R.string.finish)) && pager.getCurrentItem()+1 == pageCount) {
                    appHelper.closeScreen(context,"IntroActivity");
                }
                // Runs even after closeScreen, so a finish press also requests the next index past
                // the last page.
                if(pager.getCurrentItem() < pageCount) pager.setCurrentItem(pager.getCurrentItem()+1);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With three pages, selecting position 2 shows the finish label, and returning to
                // position 0 or 1 restores the next label.
                if (position == pageCount - 1) {
                    nextButton.setText(R.string.finish);
                } else nextButton.setText(R.string.next);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The lifecycle overrides below only call the superclass and add no behaviour.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
