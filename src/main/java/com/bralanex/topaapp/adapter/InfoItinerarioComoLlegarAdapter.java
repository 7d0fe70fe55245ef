/*
 * Binds a list of route options to cards in a RecyclerView, each showing a line icon, the line and
 * route names, and an estimated bus distance and travel time both derived from one stored
 * distance. Cards are built in onCreateViewHolder with the shared click listener attached, then
 * filled by onBindViewHolder from the item at the bound position.
 */
package com.bralanex.topaapp.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralanex.topaapp.R;
import com.bralanex.topaapp.model.InfoItinerarioComoLllegar;

import java.text.DecimalFormat;
import java.util.List;

public class InfoItinerarioComoLlegarAdapter extends RecyclerView
		.Adapter<InfoItinerarioComoLlegarAdapter.InfoItinerarioComoLlegarViewHolder>
{
	private List<InfoItinerarioComoLllegar> items;
	private AppCompatActivity activity;
	private View.OnClickListener mOnClickListener;

	public static class InfoItinerarioComoLlegarViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView icono;
		public TextView  linea, itinerario, viajeBus, tiempoViajeBus;

		public InfoItinerarioComoLlegarViewHolder(View itemView)
		{
			super(itemView);
			icono = (ImageView) itemView.findViewById(R.id.iconoComoLlegar);
			linea = (TextView) itemView.findViewById(R.id.lineaComoLlegar);
			itinerario = (TextView) itemView.findViewById(R.id.itinerarioComoLlegar);
			viajeBus = (TextView) itemView.findViewById(R.id.viajeBus);
			tiempoViajeBus = (TextView) itemView.findViewById(R.id.tiempoViajeBus);
		}
	}

	public InfoItinerarioComoLlegarAdapter(List<InfoItinerarioComoLllegar> items,
										   AppCompatActivity activity,
										   View.OnClickListener onClickListener)
	{
		this.items = items;
		this.activity = activity;
		this.mOnClickListener = onClickListener;
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public InfoItinerarioComoLlegarAdapter.InfoItinerarioComoLlegarViewHolder onCreateViewHolder
			(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.info_itinerario_card,
				parent, false);
		// Every card gets the same listener, so the listener has to work out which card was
		// clicked from the view it receives.
		v.setOnClickListener(mOnClickListener);
		InfoItinerarioComoLlegarViewHolder viewHolder = new InfoItinerarioComoLlegarViewHolder(v);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(InfoItinerarioComoLlegarViewHolder holder, int i)
	{
		InfoItinerarioComoLllegar item = items.get(i);
		DecimalFormat formateoKilo = new DecimalFormat("0.##");
		DecimalFormat formateoTiempo = new DecimalFormat("0");

		// Treats the stored distance as metres, shown with at most two decimals: 2340 becomes
		// "2.34 Km".
		String viaje_texto = "Viaje en bus (estimado): " + formateoKilo.format(item.getViajeBus()
		/ 1000.) + " Km";
		// Assumes 1250 m every 3 minutes, about 25 km/h: 2340 m gives 5.616, shown rounded as "6
		// minutos".
		String tiempo_texto = "Tiempo (estimado): " + formateoTiempo.format( ( (
				item.getViajeBus()*3.)/1250.) ) + " minutos";

		// Resolves the drawable named linea_ plus the item's icon string at run time;
		// getIdentifier returns 0 when no drawable has that name.
		String icono= "linea_"+item.getIcono();
		holder.icono.setImageResource(activity.getResources().getIdentifier(icono, "drawable",
				"com.bralanex.topaapp"));

		holder.linea.setText(item.getLinea());
		holder.itinerario.setText(item.getItinerario());
		holder.viajeBus.setText(viaje_texto);
		holder.tiempoViajeBus.setText(tiempo_texto);
	}
}
