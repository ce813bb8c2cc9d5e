/*
 * Checks the launcher activity both ways. With no session it shows its login and join buttons and
 * starts nothing; after loginWithDog it starts the main screen and finishes itself.
 */
package com.selmetec.mookieapp.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.main.Main2Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher shows the intro, or goes on to the main screen with a saved session. */
public class StartTest extends MookieTestBase {
    @Test
    public void notLoggedInTheLauncherShowsTheIntro() {
        Intro3Activity intro = Robolectric.setupActivity(Intro3Activity.class);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.layoutIntroLoginBtn).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.layoutIntroJoinBtn).getVisibility());
        // Nothing is started, so the intro stays as the visible screen.
        assertNull(nextStarted());
    }

    @Test
    public void withASavedSessionItGoesToTheMainScreen() throws Exception {
        loginWithDog("Rex");
        Intro3Activity intro = Robolectric.setupActivity(Intro3Activity.class);
        // The saved session alone sends the launcher on. It finishes, so back does not return to
        // it.
        assertEquals(Main2Activity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
