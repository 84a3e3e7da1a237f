package com.callevex.driftbottle;

import android.widget.TextView;

import app.base.AppManager;
import app.model2.LocationInfo;

import driftserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/**
 * The start: the launcher, the login and the island screen, against the server stand-in. The
 * island screen of the new guest is drawn to target/island.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        AppRun.stop();
    }

    @Test
    public void freshStartReachesTheIslandAndTheSecondLogsInByToken() throws Exception {
        IslandActivity island = AppRun.launch();
        AppRun.shot(island, "target/island.png");
        // The new guest and the service account.
        assertEquals(2, AppRun.server.store.users.size());
        Store.User made = AppRun.server.store.users.get(AppRun.server.store.nextUid - 1);
        assertEquals(made.nickname, ((TextView) island.findViewById(R.id.txtName)).getText().toString());
        LocationInfo me = AppManager.getInstance().getCurrentUser();
        assertEquals(made.uid, me.getUid());
        assertEquals(made.nickname, me.getNickname());

        // The app closes and starts again: the stored token logs the same user in.
        AppRun.closeApp();
        AppRun.launch();
        assertEquals(2, AppRun.server.store.users.size());
        assertNotSame(me, AppManager.getInstance().getCurrentUser());
        assertEquals(made.uid, AppManager.getInstance().getCurrentUser().getUid());
    }
}
