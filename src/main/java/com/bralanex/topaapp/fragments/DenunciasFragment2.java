package com.bralanex.topaapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bralanex.topaapp.Denuncias;
import com.bralanex.topaapp.R;
import com.bralanex.topaapp.adapter.GridDenunciaAdapter;

import java.util.ArrayList;

/**
 * Tab that shows the report types in Denuncias.tipoDenuncias2 as a grid of buttons.
 */
public class DenunciasFragment2 extends Fragment
{
	public static final String TITLE= "VIALIDAD";
	/**
	 * Set by newInstance. Being static, the latest call applies to every instance, so the grid
	 * adapter takes the fragment's own activity instead, also when the system recreates the
	 * fragment without newInstance.
	 */
	public static       Context mContext;

	public static DenunciasFragment2 newInstance(Context context)
	{
		mContext = context;
		DenunciasFragment2 fragment = new DenunciasFragment2();
		return fragment;
	}

		@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle
			savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_denuncias, container,false);
		GridView grid = (GridView) v.findViewById(R.id.grid_btn_denuncias);

		ArrayList<String> text = new ArrayList<String>();
		ArrayList<Integer> id = new ArrayList<Integer>();

		// text and id are filled in the same pass, so each label keeps the index of its icon.
		for(int i=0; i< Denuncias.tipoDenuncias2.length; i++){
			// Obtener el nombre desplegable del tipo de denuncia
			String nombre = Denuncias.dictTipoNombre.get(Denuncias.tipoDenuncias2[i]);
			text.add(nombre);

			String idString = "btn_" + Denuncias.dictTipo.get(Denuncias.tipoDenuncias2[i]);
			// The drawable is named "btn_" plus the type key. getIdentifier returns 0 when none
			// exists.
			id.add(getResources().getIdentifier(idString, "drawable",
					"com.bralanex.topaapp"));
		}

		grid.setAdapter(new GridDenunciaAdapter(getActivity(), text, id));

		return v;
	}
}
