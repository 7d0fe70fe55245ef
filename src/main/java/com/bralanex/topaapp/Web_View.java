/*
 * Fragment that loads the page named by its key argument in a JavaScript-enabled WebView, behind a
 * progress dialog. onCreateView binds webView before onViewCreated configures it. When navigation
 * reaches a URL containing mapa, it records logueado as true and finishes the host activity.
 * ObtenerCookies reads one named cookie for a URL.
 */
package com.bralanex.topaapp;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Web_View extends Fragment
{
    private WebView webView;
    private String URL_STRING = "www.transit-app.example/";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Replaces the default URL with the key argument; the arguments must be set, as
        // WebViewActivity does.
        URL_STRING = getArguments().getString("key");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        webView.getSettings().setJavaScriptEnabled(true);
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
        final ProgressDialog progressBar = ProgressDialog.show(getActivity(), "Espere por favor", "Estamos cargando el sitio");
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                progressBar.setTitle("Espere por favor");
                progressBar.setProgress(200);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The client loads the URL itself and returns true, so every link stays inside
                // this WebView.
                view.loadUrl(url);
                // mapa anywhere in the URL, in the path or the query, counts as login success; the
                // flag is committed before the activity finishes.
                if (url.contains("mapa"))
                {
                    editor.putString("logueado", "true");
                    editor.commit();
                    progressBar.dismiss();
                    getActivity().finish();
                }
                else
                {
                    Log.i("La URL de NO tiene", "Mapa");
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Dismissed when each page finishes loading; onPageStarted only updates this same
                // dialog and never shows it again.
                progressBar.cancel();
                super.onPageFinished(view, url);
            }
        });
        CookieManager.getInstance().setAcceptCookie(true);
        webView.loadUrl(URL_STRING);
    }

    public String ObtenerCookies(String url, String nombreCookie)
    {
        String valorCookie=null;
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null)
        {
            return null;
        }
        // Each pair is split on its first = only. For "a=1; b=x=y" and name b, the result is
        // "x=y". The last matching pair wins, and no match returns null.
        String[] pares = cookies.split(";");
        for(String par : pares){
            String[] claveValor = par.trim().split("=", 2);
            if(claveValor[0].equals(nombreCookie) && claveValor.length > 1){
                valorCookie = claveValor[1];
            }
        }
        Log.e("WEBVIEW OBTENER COOKIES", "COOKIES leidas: "+pares.length);
        return valorCookie;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.web_view, container, false);
        webView= (WebView)view.findViewById(R.id.webView);
        return view;
    }
}
