/*
 * Gson type token for ArrayList<MusicColor>. ColorViewModel.fetchColors uses its type to parse the
 * saved colour list from JSON.
 */
package com.welrerio.wifi.ViewModel;

import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;

import java.util.ArrayList;

class ColorListToken extends TypeToken<ArrayList<MusicColor>> {
    final ColorViewModel viewModel;

    ColorListToken(ColorViewModel viewModel2) {
        this.viewModel = viewModel2;
    }
}
