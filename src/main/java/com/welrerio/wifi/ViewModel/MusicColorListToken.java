/*
 * Gson type token for ArrayList<MusicColor>. MusicViewModel.readPlaybackState uses its type to
 * parse the saved colour list from JSON.
 */
package com.welrerio.wifi.ViewModel;

import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;

import java.util.ArrayList;

class MusicColorListToken extends TypeToken<ArrayList<MusicColor>> {
    final MusicViewModel viewModel;

    MusicColorListToken(MusicViewModel viewModel2) {
        this.viewModel = viewModel2;
    }
}
