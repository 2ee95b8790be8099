/*
 * Gson type token for a single Music. restoreLastMusic uses its type to parse the saved last
 * played track.
 */
package com.welrerio.wifi.ViewModel;

import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;

class MusicToken extends TypeToken<Music> {
    final MusicViewModel viewModel;

    MusicToken(MusicViewModel viewModel2) {
        this.viewModel = viewModel2;
    }
}
