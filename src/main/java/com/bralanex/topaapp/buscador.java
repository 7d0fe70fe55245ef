/*
 * Activity that only displays the buscador_mapa layout, with no further behavior.
 */
package com.bralanex.topaapp;

import android.app.Activity;
import android.os.Bundle;

public class buscador extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buscador_mapa);
    }

}
