package com.welrerio.wifi;

import android.content.Context;

import app.picker.ValuePickerPopup;

import com.welrerio.wifi.Model.ListValueItem;

/**
 * Forwards the chosen position unchanged to the music view model as its mode.
 */
class IndexSelectDialogListener extends ValuePickerPopup 
{
  final FragmentMusic2 outer;
  
  IndexSelectDialogListener(final FragmentMusic2 page, Context context) {
    super(context);
    outer = page;
  }
  
  @Override
	public void onItemSelected(int selectedIndex, ListValueItem item) {
    // The item argument is ignored; only the list position is used.
    outer.viewModel.setMode(selectedIndex);      
	}   
}
