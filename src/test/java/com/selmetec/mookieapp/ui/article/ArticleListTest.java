/*
 * Tests the paged news list. The first load shows five articles, and scrolling to the end appends
 * older ones until the footer marks the end. A pull-down reload returns to the first page. Helpers
 * start the screen, unwrap the pull-to-refresh view, collect titles from Article rows only, and
 * fake a scroll and a downward drag. The last test checks that a reopened screen shows its
 * articles at once and that without a session the list stays empty.
 */
package com.selmetec.mookieapp.ui.article;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Article;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The news list, as the Explore tab's "more" opens it. */
public class ArticleListTest extends MookieTestBase {
    /**
     * Titles of the first page, in the order the list shows them.
     */
    private static final List<String> NEWEST = Arrays.asList("Travelling by car together", "Treats: how much is too much",
            "A calm first night for a new puppy", "Brushing teeth without a fight", "Short walks, long benefits");

    private static ArticleListActivity open() {
        return started(ArticleListActivity.class, new Intent(MookieApp.get(), ArticleListActivity.class));
    }

    private static ListView list(ArticleListActivity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.listArticles)).getRefreshableView();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter may hold non-Article entries such as header views; only Article rows are
            // rendered and read.
            if (list.getAdapter().getItem(i) instanceof Article) {
                View row = list.getAdapter().getView(i, null, list);
                titles.add(((TextView) row.findViewById(R.id.txtArticleItemTitle)).getText().toString());
            }
        }
        return titles;
    }

    // the user lets the list come to rest with its last row on screen
    private static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        int count = list.getAdapter().getCount();
        // First visible 0 with a visible count equal to the total puts every row, the last
        // included, on screen; the idle state change follows, as when a real scroll comes to rest.
        scroll.onScroll(list, 0, count, count);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void pullDown(PullToRefreshListView view) {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, moves to 30, 40 and 400, then up at 400, all at x 100: a 390-pixel drag
        // down, which the test relies on to trigger a refresh.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
        }
    }

    @Test
    public void theNewsListShowsTheNewestArticlesAndOpensOne() throws Exception {
        loginWithDog("Reader");
        ArticleListActivity screen = open();
        ListView list = list(screen);
        waitFor(() -> titles(list).size() > 0);
        assertEquals(NEWEST, titles(list));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutLoadingProgress).getVisibility());

        // Item 1 after the header views, so the started intent must carry NEWEST's second article.
        int row = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent detail = nextStarted();
        assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(NEWEST.get(1), ((Article) detail.getSerializableExtra("article")).getTitle());
    }

    @Test
    public void scrollingToTheEndPagesOlderArticlesAndPullingDownReloads() throws Exception {
        loginWithDog("Pager");
        ArticleListActivity screen = open();
        ListView list = list(screen);
        waitFor(() -> titles(list).size() == 5);

        // Reaching the end loads the next page, which here holds the two older articles.
        scrollToEnd(list);
        waitFor(() -> titles(list).size() == 7);
        assertEquals(Arrays.asList("Reading your dog's body language", "Fresh water, every day"), titles(list).subList(5, 7));

        TextView footer = (TextView) list.findViewById(R.id.txtListLoadingFooter);
        scrollToEnd(list);
        // A second scroll finds no more pages; the footer switches to "~" and the count stays at
        // seven.
        waitFor(() -> footer.getText().toString().equals("~"));
        assertEquals(7, titles(list).size());

        pullDown((PullToRefreshListView) screen.findViewById(R.id.listArticles));
        // The reload replaces the seven with the first page again rather than adding to it.
        waitFor(() -> titles(list).size() == 5);
        assertEquals(NEWEST, titles(list));
    }

    @Test
    public void aReopenedListKeepsItsArticlesAndWithoutASessionStaysEmpty() throws Exception {
        loginWithDog("Again");
        ListView first = list(open());
        waitFor(() -> titles(first).size() == 5);
        ArticleListActivity again = open();
        // No wait here: the second screen must show the five titles as soon as it starts, with its
        // progress already hidden.
        assertEquals(NEWEST, titles(list(again)));
        assertEquals(View.GONE, again.findViewById(R.id.layoutLoadingProgress).getVisibility());

        // With the session ended and the model cleared, the load is refused, the progress hides
        // and the empty view shows.
        MookieApp.api().userLogout();
        MookieApp.model().clear();
        ArticleListActivity refused = open();
        waitFor(() -> refused.findViewById(R.id.layoutLoadingProgress).getVisibility() == View.GONE);
        assertEquals(0, titles(list(refused)).size());
        assertEquals(View.VISIBLE, ((PullToRefreshListView) refused.findViewById(R.id.listArticles)).getRefreshableView().getEmptyView().getVisibility());
    }
}
