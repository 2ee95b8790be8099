/*
 * Saves a scene and one action tied to it through the DAO, then checks that
 * SceneUtils.exportSceneImage leaves no actions for that scene.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.SceneItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.model2.SceneAction;

/** Scenes kept on the phone, with their actions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SceneUtilsTest {

    @Test
    public void deletingASceneTakesItsActionsAlong() {
        Context context = RuntimeEnvironment.getApplication();
        SceneItem scene = new SceneItem("Evening", "");
        SceneUtils.saveScene(context, scene);
        SceneAction action = new SceneAction();
        action.uniId = "action-1";
        // The action is tied to the scene through masterUniId, which the detail lookup below is
        // expected to find.
        action.masterUniId = scene.getSceneUniId();
        action.targetUniId = "ACCF23000001";
        SceneDetailItemDao.getInstance().save(action);
        // Confirming the save first makes the empty result below prove removal rather than a
        // failed save.
        assertEquals(1, SceneUtils.getSceneDetails(context, scene.getSceneUniId()).size());

        SceneUtils.exportSceneImage(context, scene);

        assertTrue(SceneUtils.getSceneDetails(context, scene.getSceneUniId()).isEmpty());
    }
}
