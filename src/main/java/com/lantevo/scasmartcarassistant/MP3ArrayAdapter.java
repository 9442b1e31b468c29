/*
 * Adapter for rows in the MP3 browser. Each row shows the item's name and an icon, found by
 * looking up the item's image string as a drawable name in the app's own package.
 */
package com.lantevo.scasmartcarassistant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * One row of the MP3 folder browser: the drawable named by the item's image and its name.
 */
public class MP3ArrayAdapter extends ArrayAdapter<MP3FileItem> {

	private Context c;
	private int id;
	private List<MP3FileItem> items;

	public MP3ArrayAdapter(Context context, int textViewResourceId, List<MP3FileItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
	}

	@Override
	public MP3FileItem getItem(int i) {
		return items.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused when the list offers one, and a new one is inflated only when
		// there is none.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		// The icon is looked up by name each time a row is bound, so getImage must return the name
		// of an existing drawable.
		MP3FileItem o = items.get(position);
		((TextView) v.findViewById(R.id.tvFileName)).setText(o.getName());
		((ImageView) v.findViewById(R.id.ivFileIcon)).setImageResource(
				c.getResources().getIdentifier(o.getImage(), "drawable", c.getPackageName()));
		return v;
	}
}
