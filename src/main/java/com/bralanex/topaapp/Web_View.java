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
    CookieManager cookieManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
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
                view.loadUrl(url);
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
                progressBar.cancel();
                super.onPageFinished(view, url);
            }
        });
        cookieManager.getInstance().setAcceptCookie(true);
        webView.loadUrl(URL_STRING);
    }

    public String ObtenerCookies(String url, String nombreCookie)
    {
        String valorCookie=null;
        CookieManager cM = CookieManager.getInstance();
        String cookies = cM.getCookie(url);
        if (cookies == null)
        {
            return null;
        }
        String[] temp = cookies.split(";");
        for(String ar1 : temp){
            String[] temp1 = ar1.trim().split("=", 2);
            if(temp1[0].equals(nombreCookie) && temp1.length > 1){
                valorCookie = temp1[1];
            }
        }
        Log.e("WEBVIEW OBTENER COOKIES", "COOKIES leidas: "+temp.length);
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
