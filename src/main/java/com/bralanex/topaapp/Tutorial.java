/*
 * Shows seven swipeable tutorial pages with a position indicator, under an action bar whose up
 * arrow leaves the screen. onCreate fills a pager adapter with tutorial_content fragments for
 * indexes 0 to 6, and the page listener changes the dots image to match the selected page.
 */
package com.bralanex.topaapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Tutorial extends AppCompatActivity
{
    Toolbar toolbar;
    ActionBar actionBar;
    ViewPager pager=null;
    MyFragmentPagerAdapter pagerAdapter;
    private Button _btn1,_btn2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar=getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        MyFragmentPagerAdapter pagerAdapter=new MyFragmentPagerAdapter(getSupportFragmentManager());
        pager=(ViewPager)findViewById(R.id.pager);
        pagerAdapter.addFragment(tutorial_content.newInstance(0));
        pagerAdapter.addFragment(tutorial_content.newInstance(1));
        pagerAdapter.addFragment(tutorial_content.newInstance(2));
        pagerAdapter.addFragment(tutorial_content.newInstance(3));
        pagerAdapter.addFragment(tutorial_content.newInstance(4));
        pagerAdapter.addFragment(tutorial_content.newInstance(5));
        pagerAdapter.addFragment(tutorial_content.newInstance(6));
        // All seven fragments are added before setAdapter, so getCount already returns 7 when the
        // pager first asks for it.
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Looked up on every selection. Position n shows drawable dots(n+1), so position 2
                // shows dots3. No case goes past 6 because the adapter holds exactly seven pages.
                ImageView dots=(ImageView)findViewById(R.id.dots);
                switch (position)
                {
                    case 0:
                        dots.setImageResource(R.drawable.dots1);
                        break;
                    case 1:
                        dots.setImageResource(R.drawable.dots2);
                        break;
                    case 2:
                        dots.setImageResource(R.drawable.dots3);
                        break;
                    case 3:
                        dots.setImageResource(R.drawable.dots4);
                        break;
                    case 4:
                        dots.setImageResource(R.drawable.dots5);
                        break;
                    case 5:
                        dots.setImageResource(R.drawable.dots6);
                        break;
                    case 6:
                        dots.setImageResource(R.drawable.dots7);
                        break;
                }
                Log.e("POSICION", Integer.toString(position));
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        onBackPressed();
        // Every menu item, including the up arrow, goes back; returning true marks the selection
        // as handled.
        return true;

    }

    /**
     * Keeps the fragments in a list, so getItem returns the same instance that was added at that
     * position, and getCount is the list size.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter
    {
        List<Fragment> fragments=new ArrayList<Fragment>();

        public MyFragmentPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        public void addFragment(Fragment f)
        {
            fragments.add(f);
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }
    }

    /**
     * Shows a toast naming the screen density bucket; densities other than the four listed show
     * nothing.
     */
    public void densidad()
    {
        switch (getResources().getDisplayMetrics().densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                Toast.makeText(this, "LDPI", Toast.LENGTH_SHORT).show();
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Toast.makeText(this, "MDPI", Toast.LENGTH_SHORT).show();
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Toast.makeText(this, "HDPI", Toast.LENGTH_SHORT).show();
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Toast.makeText(this, "XHDPI", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
