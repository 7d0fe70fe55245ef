/*
 * Feeds a grid of tiles, each a label over an image, from two parallel lists that share an index;
 * the label list sets the tile count, so the image list must hold at least as many entries.
 */
package com.bralanex.topaapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralanex.topaapp.R;

import java.util.ArrayList;

public class GridDenunciaAdapter extends BaseAdapter
{

	private Context mContext;
	private ArrayList<Integer> id;
	public ArrayList<String>   text;

	public GridDenunciaAdapter(Context context, ArrayList<String> text, ArrayList<Integer> id)
	{
		this.mContext = context;
		this.text = text;
		this.id = id;

	}

	@Override
	public int getCount()
	{
		return text.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView text;
		ImageView imageView;
		View view = convertView;

		// Reuses a recycled tile when the grid offers one and inflates a fresh layout only
		// otherwise.
		if (view == null)
		{
			view = inflater.inflate(R.layout.formato_grid_denuncias, null);
		}

		// Tags each tile with its position as a string, so code holding the view can read back
		// which entry it shows.
		view.setTag(String.valueOf(position));

		text = (TextView) view.findViewById(R.id.grid_texto);
		imageView = (ImageView) view.findViewById(R.id.grid_imagen);

		text.setText(this.text.get(position));
		imageView.setImageResource(id.get(position));

		return view;
	}
}
