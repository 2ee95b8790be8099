package com.welrerio.wifi;

import android.content.Context;

import app.picker.ValuePickerPopup;

import com.welrerio.wifi.Model.ListValueItem;

/**
 * Forwards the chosen position unchanged to musicController.
 */
class IndexSelectDialogListener extends ValuePickerPopup 
{
  final MusicPage outer;
  
  IndexSelectDialogListener(final MusicPage page, Context context) {
    super(context);
    outer = page;
  }
  
  @Override
	public void onItemSelected(int selectedIndex, ListValueItem item) {
    // The item argument is ignored; only the list position is used.
    outer.musicController.selectIndex(selectedIndex);      
	}   
}
