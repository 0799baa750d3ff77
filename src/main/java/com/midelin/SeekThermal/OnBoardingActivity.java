/*
 * Hosts a ViewPager of fragments from OnBoardingPagerAdapter and a row of dot indicators that
 * tracks the current page. currentPage is shared state: updateIndicators sets it from the pager
 * and builds one dot per page, the page-change listener dims the old dot and brightens the new one
 * by index, and onClick reads it to decide whether the swipe button advances or leaves. onCreate
 * must create the adapter before initViews, which attaches it to the pager and then builds the
 * dots.
 */
package com.midelin.SeekThermal;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows four on-boarding pages. "Swipe" on the last page opens OnBoardingPreferenceActivity, and
 * "Skip" opens MainActivity instead. This activity finishes in both cases.
 */
public class OnBoardingActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = OnBoardingActivity.class.getSimpleName();

    /**
     * Page order is fixed by the constructor, and getCount() reports the page count (4) from the same
     * list. The indicator dots rely on that count.
     */
    public static class OnBoardingPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fragments are created once in the constructor, and getItem returns those same instances.
         */
        private final ArrayList<Fragment> pages = new ArrayList<Fragment>();

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int index) {
            return pages.get(index);
        }

        public OnBoardingPagerAdapter(FragmentManager fm) {
            super(fm);
            pages.add(new TourPageOneFragment());
            pages.add(new TourPageTwoFragment());
            pages.add(new WebDescriptionFragment());
            pages.add(new QuickLookFragment());
        }
    }

    public static class TourPageOneFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_on_boarding_1, null);
        }
    }

    public static class TourPageTwoFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_on_boarding_2, null);
        }
    }

    /**
     * Renders three localized paragraphs as justified white monospace HTML over a transparent
     * background, so the page backdrop shows through.
     */
    public static class WebDescriptionFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_on_boarding_3, null);
            WebView description = (WebView) view.findViewById(R.id.description);
            description.getSettings();
            description.setBackgroundColor(Color.TRANSPARENT);
            description.getSettings().setDefaultTextEncodingName("utf-8");

            String format = "<html>"
                    + "   <body style=\"text-align:justify;color:white;font-size:16px;font-family:'Lucida Console', Monaco, monospace\">"
                    + "       <p>%s</p>"
                    + "       <p>%s</p>"
                    + "       <p>%s</p>"
                    + "   </body></html>";
            String html = String.format(format,
                    getString(R.string.on_boarding_fragment_3_description_1),
                    getString(R.string.on_boarding_fragment_3_description_2),
                    getString(R.string.on_boarding_fragment_3_description_3));
            description.loadData(html, "text/html; charset=utf-8", "utf-8");
            return view;
        }
    }

    /**
     * Last page; tapping the video view opens CommunityActivity and passes the quick look URL as
     * the url extra.
     */
    public static class QuickLookFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_on_boarding_5, null);
            view.findViewById(R.id.video_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CommunityActivity.class);
                    intent.putExtra("url", getString(R.string.quick_look_url));
                    startActivity(intent);
                }
            });
            return view;
        }
    }

    private ViewPager viewPager;
    private OnBoardingPagerAdapter pagerAdapter;
    private LinearLayout indicatorLayout;

    /**
     * Index of the highlighted dot; it must stay within 0 to getCount() - 1, since it indexes the
     * indicator layout's children.
     */
    private int currentPage;

    private void updateIndicators() {
        // Rebuilds the dots from scratch: dot i gets the bright drawable if it is the current page
        // and the dimmed one otherwise, and every dot after the first gets a left gap. With 4
        // pages and page 0 current, this yields one bright dot followed by three dim ones.
        currentPage = viewPager.getCurrentItem();
        indicatorLayout.removeAllViewsInLayout();
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            ImageView indicator = new ImageView(this);
            if (i == currentPage) {
                indicator.setImageResource(R.drawable.indicator_100);
            }
            else {
                indicator.setImageResource(R.drawable.indicator_50);
            }
            int size = getResources().getDimensionPixelSize(R.dimen.pager_indicator_size);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            if (i > 0) {
                lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.pager_indicator_gap);
            }
            indicatorLayout.addView(indicator, lp);
        }
    }

    private void initAdapter() {
        pagerAdapter = new OnBoardingPagerAdapter(getSupportFragmentManager());
    }

    private void initViews() {
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                int pageCount = pagerAdapter.getCount();
                if (page < 0 || page >= pageCount) {
                    return;
                }

                // Only the previous and new dots change, so the row must already hold one dot per
                // page, which updateIndicators ensures before any swipe can happen.
                ImageView oldIndicator = (ImageView)indicatorLayout.getChildAt(currentPage);
                Drawable dimmedDot = getResources().getDrawable(R.drawable.indicator_50);
                oldIndicator.setImageDrawable(dimmedDot);

                ImageView newIndicator = (ImageView)indicatorLayout.getChildAt(page);
                Drawable brightDot = getResources().getDrawable(R.drawable.indicator_100);
                newIndicator.setImageDrawable(brightDot);

                currentPage = page;
            }
        });

        TextView swipeToContinue = (TextView)findViewById(R.id.swipe);
        swipeToContinue.setOnClickListener(this);

        indicatorLayout = (LinearLayout)findViewById(R.id.pager_indicator);
        // Must run after setAdapter, so that getCurrentItem and getCount reflect the adapter.
        updateIndicators();

        findViewById(R.id.skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip:
                // finish() only queues the close, so the next screen still starts from this same
                // call.
                finish();
                startActivity(new Intent(this, MainActivity.class));
                break;

            case R.id.swipe:
                // Before the last page the button moves one page ahead, which fires onPageSelected
                // to move the dot; on the last page (index 3 of 4) it leaves for
                // OnBoardingPreferenceActivity.
                if (currentPage != pagerAdapter.getCount() - 1) {
                    int newPage = currentPage + 1;
                    if (newPage >= pagerAdapter.getCount()) {
                        break;
                    }
                    viewPager.setCurrentItem(newPage);
                }
                else {
                    finish();
                    startActivity(new Intent(this, OnBoardingPreferenceActivity.class));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        initAdapter();
        initViews();
    }
}
