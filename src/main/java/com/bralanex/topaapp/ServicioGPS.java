package com.bralanex.topaapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

/**
 * Used as a plain object for getLocation, made with the caller's context; onBind returns null, so
 * it cannot be bound.
 */
public class ServicioGPS extends Service implements LocationListener {

    private final Context ctx;

    public ServicioGPS() {
        ctx = this;
    }

    public ServicioGPS(Context context) {
        ctx = context;
    }

    // ATRIBUTOS DE LA CLASE
    LocationManager locationManager;
    Location location;

    boolean gpsActivo = false;

    double latitud, longitud;


    TextView texto;


    /**
     * Shows the coordinates as they are at call time. The text is not refreshed when they change.
     */
    public void setView( View aCualquierVista) {
        // Seteando el textView con la data del GPS...
        texto = (TextView) aCualquierVista;
        texto.setText("Latitud: " +latitud +" - Longitud: " +longitud);
    }


    // FUNCION GET LOCATION (ACA ES DONDE SE ACTIVA EL GPS Y SE OBTIENE LA UBICACION DEL USUARIO)
    public LatLng getLocation() {

        // If the manager lookup throws, gpsActivo stays false and the method returns the stored
        // coordinates.
        try { // ----- capturar la latitud y longitud del gps ------------------
            locationManager = (LocationManager) ctx.getSystemService(LOCATION_SERVICE);
            // Obteniendo el estado actual del GPS
            gpsActivo = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {      }

        // Confirmando que se pudo conectar con el GPS, actualizamos la posición cada:
        // Primer parametro es el TIPO DE PROVIDER o de que forma se conecta.
        // Segundo parametro es el TIEMPO MINIMO a pasar entre la actualizacion de las ubicaciones (en milisegundos).
        // Tercer parametro es la DISTANCIA MINIMA ENTRE LAS UBICACIONES NUEVAS (en metros).
        // Cuarto parametro es un Objeto LocationListener o una clase que implemente un Objeto.

        if (gpsActivo) {

            // Asks for updates at least 60000 ms and 10 m apart, but onLocationChanged ignores
            // them. The calling thread needs a Looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);

            // Can be null when the GPS has no fix yet. The catch below then leaves latitud and
            // longitud unchanged.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            try {
                latitud = location.getLatitude(); // Obteniendo LATITUD
                longitud = location.getLongitude(); // Obteniendo LONGITUD

                return new LatLng(latitud,longitud);

            } catch (Exception e) {
                System.out.println("Error" +e);
            }
        }

        // Reached when the GPS is off or there is no fix. Returns the previous values, which are
        // 0,0 if none were ever read.
        return new LatLng(latitud,longitud);

    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

}
