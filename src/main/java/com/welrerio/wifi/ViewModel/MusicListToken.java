/*
 * Gson type token for ArrayList<Music>. MusicViewModel.readPlaybackState uses its type to parse
 * the saved track list.
 */
package com.welrerio.wifi.ViewModel;

import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;

import java.util.ArrayList;

class MusicListToken extends TypeToken<ArrayList<Music>> {
    final MusicViewModel viewModel;

    MusicListToken(MusicViewModel viewModel2) {
        this.viewModel = viewModel2;
    }
}
