package com.bralanex.topaapp.model;

/**
 * Holds one route option for display: icon key, line name, route text and a bus distance the
 * adapter reads as metres, set once in the constructor.
 */
public class InfoItinerarioComoLllegar
{
	String icono, linea, itinerario;
	double viajeBus;

	public InfoItinerarioComoLllegar(String icono, String linea, String itinerario, double viajeBus)
	{
		this.icono = icono;
		this.linea = linea;
		this.itinerario = itinerario;
		this.viajeBus = viajeBus;
	}

	public String getIcono()
	{
		return icono;
	}

	public String getLinea()
	{
		return linea;
	}

	public String getItinerario()
	{
		return itinerario;
	}

	public double getViajeBus()
	{
		return viajeBus;
	}
}
