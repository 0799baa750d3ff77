/*
 * List adapter that shows each Material as its emissivity followed by its name. A check mark
 * appears on the row whose Material is the same object as the one saved in preferences when the
 * adapter was built.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.settings.AppPreferences;

import dalnolor.Material;

class SurfaceAdapter extends BaseAdapter {

	private final Context context;
	private final List<Material> items;
	/**
	 * Read once in the constructor, so a later change to the preference is not shown until a new
	 * adapter is built.
	 */
	private final Material selected;
	
	public SurfaceAdapter(Context ctx, List<Material> data) {
		context = ctx;
		items = data;
		selected = AppPreferences.getSurfaceOption(ctx);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View convert = view;
		if(convert == null){
			convert = LayoutInflater.from(context).inflate(R.layout.surface_option_item, null);
		}
		((TextView)convert.findViewById(R.id.text_surface_name)).setText(
				items.get(position).getEmissivity() + " " + items.get(position).getName());
		View img = convert.findViewById(R.id.img_surface_option_check);
		// Reference comparison: only the same Material object counts as selected.
		if(selected == items.get(position)){
			img.setVisibility(View.VISIBLE);
			// The tag lets other code find the checked row; recycled rows are reset to null below.
			convert.setTag("selected");
		} else{
			img.setVisibility(View.INVISIBLE);
			convert.setTag(null);
		}
		return convert;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Material at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
