/*
 * Tutorial page fragment whose layout is chosen by the index stored in its arguments when
 * newInstance creates it.
 */
package com.bralanex.topaapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class tutorial_content extends Fragment
{
    private int index;
    private static final String INDEX="index";
    private static final String BACKGROUND_COLOR="color";
    public static tutorial_content newInstance(int index)
    {
        tutorial_content contentFragment=new tutorial_content();
        Bundle args=new Bundle();
        args.putInt(INDEX,index);
        contentFragment.setArguments(args);
        // A retained instance is not created again on rotation, so onCreate does not run again and
        // index keeps its value.
        contentFragment.setRetainInstance(true);
        return contentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments, index becomes -1, which matches no layout case.
        index=getArguments()!=null?getArguments().getInt(INDEX):-1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        int layout;
        switch (index){
            // Layout numbers are one above the index: index 0 gives tutorial_1, and index 6 gives
            // tutorial_7.
            case 0: layout = R.layout.tutorial_1; break;
            case 1: layout = R.layout.tutorial_2; break;
            case 2: layout = R.layout.tutorial_3; break;
            case 3: layout = R.layout.tutorial_4; break;
            case 4: layout = R.layout.tutorial_5; break;
            case 5: layout = R.layout.tutorial_6; break;
            case 6: layout = R.layout.tutorial_7; break;
            default: layout = 0; break;
        }
        return inflater.inflate(layout, container, false);

    }
}
