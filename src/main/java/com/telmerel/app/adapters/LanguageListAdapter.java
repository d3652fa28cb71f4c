/*
 * Backs a ListView of languages, showing each entry's name in a recycled row whose TextView is
 * cached in a ViewHolder kept in the view tag. The list is supplied through setDataSet and cleared
 * with resetDataSet. getLanguages only builds a list from BackendProxy for the current user, so
 * callers pass its result to setDataSet themselves. setSelectedItem marks one position, which
 * getView paints dark gray and scrolls to once per selection. getItemByCode maps a language code
 * back to its position.
 */
package com.telmerel.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerel.app.R;
import com.telmerel.app.auth.TelmerelUser;
import com.telmerel.app.data.Language;
import com.telmerel.app.data.LanguageList;
import com.telmerel.app.proxy.BackendProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LanguageListAdapter extends BaseAdapter {

	 class ViewHolder {
		
		 	TextView title;
	  }
	 
	 private final Context context;
	 private List<Language> languageList;
	 
	 private int selectedItem;
	 private boolean scrollToSelectedItem;
	 ViewHolder holder;
	 
	 public LanguageListAdapter(Context context) {
		 
		 this.context  = context;
	 }
	 	

	 @Override
	 public int getCount() {
		// Before setDataSet, or after resetDataSet, the count is zero, so the list shows no rows.
		return languageList == null ? 0 : languageList.size();
	 }

	 @Override
	 public Language getItem(int position) {
		// A position at or past the count yields null instead of an index exception.
		return position < getCount() ? languageList.get(position) : null;
	 }

	 @Override
	 public long getItemId(int position) {
		 // Ids are plain positions, so they do not follow an item when the data set is replaced.
		 return position;
	 }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

		// Only freshly inflated rows run findViewById; recycled rows get their ViewHolder back
		// from the tag set below.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.language_list_row, null);

			holder = new ViewHolder();

			holder.title = (TextView) convertView
					.findViewById(R.id.language_list_row_title);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.title.setText(getItem(position).languageName);
		
		// The cast depends on the root of language_list_row being a LinearLayout.
		LinearLayout activeItem = (LinearLayout)convertView;
		
		// selectedItem starts at 0, so the first row is highlighted until setSelectedItem is
		// called.
		if (position == selectedItem)
		{
			activeItem.setBackgroundColor(Color.DKGRAY);
			// scrolls to the row once for each new selection, not on every layout
			if (scrollToSelectedItem)
			{
				scrollToSelectedItem = false;
				// Passing the row's current top offset to setSelectionFromTop makes the selected
				// row the list selection without moving it on screen.
				int top = (activeItem == null) ? 0 : (activeItem).getTop();
				((ListView)parent).setSelectionFromTop(position, top); 
			}
		}
		else
		{
		    // Recycled rows may still carry the highlight from another position, so non-selected
		    // rows are reset every time.
		    activeItem.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return convertView;
	}
	
	public void setSelectedItem(int position){
		
		 this.selectedItem = position;
		 // The flag must be set before notifyDataSetChanged so that the redraw it triggers sees it
		 // and scrolls exactly once.
		 this.scrollToSelectedItem = true;
		 this.notifyDataSetChanged();
	}

	public List<Language> getLanguages() {

		// With no signed-in user the request is made with a null ID.
		String currentUserID = TelmerelUser.getCurrentUser() == null ? null
				: TelmerelUser.getCurrentUser().getObjectId();

		JSONObject languageListJSON = BackendProxy.getAvailableLanguages(
				context, currentUserID);

		List<Language> languages;

		if (languageListJSON != null) {

			LanguageList list = LanguageList
					.createLanguageListByJson(languageListJSON);

			languages = list.getLanguages();
		}
		else
			languages = new ArrayList<Language>();

		return languages;
	}

	public void setDataSet(List<Language> languageList){

        this.languageList = languageList;
        this.notifyDataSetChanged();
	}
	
	public void resetDataSet(){
		
		this.languageList = null;
		this.notifyDataSetChanged();
	}
	
	
	public int getItemByCode(String languageCode){
		
		// Returns -1 when nothing matches; with codes [en, fr], "fr" gives 1, and with duplicates
		// the first match wins.
		int pos = -1;

		for(int i=0; i<this.getCount(); i++){
			
			final Language lang = this.getItem(i);
			
			if(lang.languageCode.equals(languageCode)){
				
				pos = i;
				break;
			}
				
		}
		
		return pos;
	}

}
