/*
 * Tests the article screen, opened with an article in its intent or by a share link resolved
 * through the package manager. Helpers read the HTML last loaded into the WebView and drive the
 * Share action provider to pick the first app offered, expecting the new-story screen. The tests
 * also check where Up goes in each case and that a link to an unknown article finishes the screen.
 */
package com.selmetec.mookieapp.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.webkit.WebView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.ui.story.NewStoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** Reading an article, from the news list or by its link, and sharing it. */
public class ArticleDetailTest extends MookieTestBase {

    private static String shown(ArticleDetailActivity screen) {
        WebView web = (WebView) screen.findViewById(R.id.webArticleDetailTextContent);
        // The text goes in through loadDataWithBaseURL, so the shadow's last such call holds what
        // is shown.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    // the user taps Share and picks the only app here that takes text: this one, as a new story
    private static Intent share(ArticleDetailActivity screen) {
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(R.id.action_article_detail_share);
        // The action provider fills a submenu with the apps that take the share; a RoboMenu stands
        // in for the one the toolbar would show.
        SubMenu apps = new RoboMenu(screen).addSubMenu("Share");
        MenuItemCompat.getActionProvider(item).onPrepareSubMenu(apps);
        ((RoboMenuItem) apps.getItem(0)).click();
        Intent sent = nextStarted();
        assertEquals(NewStoryActivity.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    @Test
    public void anArticleFromTheListIsShownAndShared() throws Exception {
        loginWithDog("Sharer");
        Article article = MookieApp.api().articleLoadList(null, 1).get(0);
        // From the list, the whole Article travels in the "article" extra.
        Intent fromList = new Intent(MookieApp.get(), ArticleDetailActivity.class).putExtra("article", article);
        ArticleDetailActivity screen = started(ArticleDetailActivity.class, fromList);
        assertTrue(shown(screen).contains(article.getTextContent()));

        Intent share = share(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(article.getTitle() + " " + article.getShareUrl(), share.getStringExtra(Intent.EXTRA_TEXT));

        // Up after opening from the list only finishes the screen; no other activity starts.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void theSharedLinkOpensTheArticle() throws Exception {
        loginWithDog("Linker");
        Article article = MookieApp.api().articleLoadList(null, 3).get(2);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(article.getShareUrl()));
        // Resolving checks that the manifest routes the share URL to one of this app's activities;
        // that class then goes into the intent so Robolectric can build it.
        ResolveInfo target = MookieApp.get().getPackageManager().resolveActivity(link, 0);
        assertNotNull(target);
        link.setClassName(target.activityInfo.packageName, target.activityInfo.name);

        ArticleDetailActivity screen = Robolectric.buildActivity(ArticleDetailActivity.class, link).setup().get();
        // The article arrives after the screen starts, so the test waits for the container
        // fragment and idles before reading the WebView.
        waitFor(() -> screen.getFragmentManager().findFragmentById(R.id.container) != null);
        idle();
        assertTrue(shown(screen).contains(article.getTextContent()));

        // Up from a link goes to the main screen, not back to where the link was
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertEquals(Main2Activity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aLinkToAMissingArticleClosesTheScreen() throws Exception {
        loginWithDog("Lost");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/a/99999"), MookieApp.get(), ArticleDetailActivity.class);
        ArticleDetailActivity screen = Robolectric.buildActivity(ArticleDetailActivity.class, link).setup().get();
        // The server has no such article, so the screen must finish by itself once the load fails.
        waitFor(screen::isFinishing);
    }
}
