/*
 * Maps the popup position to a style name on FragmentMusic2's view model: 0 gives CLASSICAL, 1
 * gives DEFAULT and 2 gives ROCK, so the popup's item order must match this switch. Other
 * positions change nothing, and the item argument is never read.
 */
package com.welrerio.wifi;

import android.content.Context;

import app.picker.ValuePickerPopup;

import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.MusicStyle;

class MusicStyleDialogListener extends ValuePickerPopup 
{
  final FragmentMusic2 outer;
  
  MusicStyleDialogListener(final FragmentMusic2 page, Context context) {
    super(context);
    outer = page;
  }
  
  @Override
	public void onItemSelected(int selectedIndex, ListValueItem item) {
	    switch(selectedIndex) {
	    case 0: 
	      outer.viewModel.setStyle(MusicStyle.CLASSICAL.name());
	      break;
	    case 1: 
	      outer.viewModel.setStyle(MusicStyle.DEFAULT.name());
	      break;
	    case 2:	      
	      outer.viewModel.setStyle(MusicStyle.ROCK.name()); 
	      break;
	    default:		      
	      break;
	    }
	} 
  
}
