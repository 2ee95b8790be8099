package app.presenter;

import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.Models.InsideIcon;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.Scene.sceneIcon.SceneIconActivity;

import command.BasePresenter;
import remote.ErrorConsumer;

import java.util.ArrayList;
import java.util.List;

import picture.HeaderItem;
import picture.PictureItem;

/**
 * Loads the built-in scene icons from the server into the list SceneIconActivity shows: a header
 * followed by one item per icon.
 */
public class SceneIconPresenter extends BasePresenter {
    private final ArrayList icons = new ArrayList();

    public SceneIconPresenter(SceneIconActivity activity) {
        super(activity);
    }

    public ArrayList getIcons() {
        return icons;
    }

    public void loadIcons() {
        activity.showDefaultProgress();
        WelrerioService.loadSceneIcons().subscribe(list -> onIconsLoaded(list), new ErrorConsumer() {
            @Override
            public void onRequestError(RequestErrorException exception) {
                activity.dismissProgress();
                activity.showError(exception);
            }
        });
    }

    private void onIconsLoaded(List<InsideIcon> list) {
        activity.dismissProgress();
        icons.clear();
        icons.add(new HeaderItem(activity.getString(ResourceIds4.change_picture)));
        for (InsideIcon icon : list) {
            icons.add(new PictureItem("", icon.iconMd5));
        }
        ((SceneIconActivity) activity).refresh();
    }
}
