/*
 * Shows the image of a story's first post full screen on a one-page ViewPager with pinch zoom,
 * under a transparent action bar and above a description panel. onCreate reads the story, the
 * start position and an optional dog profile from the intent extras, then initViews sets up the
 * pager. The adapter inflates the page and passes it to initViewsStory, which fills in the date
 * and text and starts the image load. A tap on the photo flips the shared panelVisible flag, which
 * hides or shows the panel, action bar and status bar together. Pages that are built or selected
 * later read the same flag, so they match.
 */
package com.selmetec.mookieapp.ui.story;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.ui.widgets.ZoomOutPageTransformer;
import com.selmetec.mookieapp.util.ImageBox;
import com.selmetec.mookieapp.util.UiBox;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

public class StoryFullscreenImageViewerActivity extends MookieBaseActivity
{
    /**
     * Set in initViews; the page listener and the tap listener use it to find the visible page's
     * views.
     */
    private ViewPager pager;
    /**
     * Page index passed to setCurrentItem after the adapter is set; stays 0 when the intent has no
     * extras.
     */
    private int startPosition;
    /**
     * Every page is built from this story, and initViewsStory reads its first post, so the post
     * list must not be empty.
     */
    private Story story;
    /**
     * Run on the description panel when a tap toggles it; the initializer block below sets their
     * timing.
     */
    private final Animation fadeInPanel = new AlphaAnimation( 0.0f, 1.0f );
    private final Animation fadeOutPanel = new AlphaAnimation( 1.0f, 0.0f );
    /**
     * True while the panel, action bar and status bar are shown. onPhotoTap flips it only after
     * changing the views, so until then it holds the old state.
     */
    private boolean panelVisible = true;

    { // initialize
        // Both fades last 500 ms, and fill-after keeps the panel at the end alpha once the
        // animation stops.
        fadeInPanel.setDuration( 500 );
        fadeInPanel.setFillAfter( true );
        fadeOutPanel.setDuration( 500 );
        fadeOutPanel.setFillAfter( true );
    }

    @Override protected void onCreate( Bundle savedInstanceState ) {
        // the action bar overlays the content, so toggling it on or off doesn't shift the images
        supportRequestWindowFeature( Window.FEATURE_ACTION_BAR_OVERLAY );
        // The overlay feature is requested before super.onCreate and setContentView, because
        // window features must be requested before content is added.
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_story_fullscreen_image_viewer );

        final Bundle extras = getIntent().getExtras();
        // Without extras, story stays null and startPosition stays 0.
        if ( extras != null ) {
            story = (Story)extras.getSerializable( "story" );
            startPosition = extras.getInt( "startPosition" );
        }

        if ( getSupportActionBar() != null ) {
            // The transparent color lets the image show through the overlaid bar; show/hide
            // animation smooths the toggles made in onPhotoTap.
            getSupportActionBar().setBackgroundDrawable( new ColorDrawable( getResources().getColor( R.color.transparent_action_bar ) ) );
            getSupportActionBar().setShowHideAnimationEnabled( true );

            // Set the dog profile name in the action bar
            final DogProfile dogProfile = (DogProfile)this.getIntent().getExtras().getSerializable( "dogProfile" );
            // The title is changed only when a dogProfile extra is present.
            if ( dogProfile != null ) {
                getSupportActionBar().setTitle( dogProfile.getName() );
                getSupportActionBar().setDisplayShowTitleEnabled( true );
            }

            // The up arrow sends android.R.id.home, which onOptionsItemSelected handles by
            // finishing.
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            getSupportActionBar().setDisplayUseLogoEnabled( false );
        }

        initViews();
    }

    @Override public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = true;
        final int id = item.getItemId();

        // Up finishes this activity and returns to whatever started it. Other items go to the
        // superclass, and its result is returned.
        if ( id == android.R.id.home ) {
            finish();
        } else {
            handled = super.onOptionsItemSelected( item );
        }
        return handled;
    }

    private void initViews() {
        // Create image adapter
        final PagerAdapter adapter = new FullscreenImagePagerAdapter();

        // Set up view pager
        pager = (ViewPager)findViewById( R.id.pager );
        pager.setAdapter( adapter );
        // Passing true draws pages in reverse order; the transformer scales pages while they
        // scroll.
        pager.setPageTransformer( true, new ZoomOutPageTransformer() );

        // Respond to swiping
        pager.addOnPageChangeListener( new ViewPager.OnPageChangeListener()
        {
            @Override public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {}

            // pager.findViewById returns the first matching view among the pager's children.
            @Override public void onPageSelected( int position ) {
                // When a page is selected/swiped to, sync the description panel and refresh the zoom attacher
                final View layoutFullscreenImageDescription = pager.findViewById( R.id.layoutFullscreenImageDescription );
                if ( layoutFullscreenImageDescription != null ) {
                    layoutFullscreenImageDescription.setVisibility( panelVisible ? View.VISIBLE : View.GONE );
                }

                final ImageView imgFullscreenImage = (ImageView)pager.findViewById( R.id.imgFullscreenImage );
                if ( imgFullscreenImage != null ) {
                    // The tag holds the attacher stored in instantiateItem; update() makes the
                    // zoom fit the image view's current drawable.
                    final PhotoViewAttacher attacher = (PhotoViewAttacher)imgFullscreenImage.getTag();
                    attacher.update();
                }
            }

            @Override public void onPageScrollStateChanged( int state ) {}
        } );

        pager.setCurrentItem( startPosition );
    }

    /**
     * Each page's attacher gets its own instance, but every instance toggles the same
     * activity-wide state.
     */
    private class PhotoTapListener implements OnPhotoTapListener
    {
        @Override
        public void onPhotoTap( final ImageView view, final float x, final float y ) {
            // The panel is looked up in the image view's parent, so the layout must keep both
            // under that parent.
            final ViewGroup parent = (ViewGroup)view.getParent();
            final View description = parent.findViewById( R.id.layoutFullscreenImageDescription );
            // The choice uses the old state. Visible means fade out, GONE and not clickable;
            // hidden means fade in, VISIBLE and clickable, so only a shown panel opens the story.
            description.startAnimation( panelVisible ? fadeOutPanel : fadeInPanel );
            description.setVisibility( panelVisible ? View.GONE : View.VISIBLE );
            description.setClickable( !panelVisible );

            if ( getSupportActionBar() != null ) {
                // The bar follows the same choice; with the overlay feature, hiding it does not
                // move the image.
                if ( panelVisible ) {
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                }
            }

            // These system UI flags need API 16. Hiding sets LAYOUT_STABLE and FULLSCREEN to hide
            // the status bar without re-laying out; 0 clears them and shows it again.
            if ( Build.VERSION.SDK_INT >= 16 ) {
                final View decorView = getWindow().getDecorView();
                int uiOptions = panelVisible ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN : 0;
                decorView.setBackgroundColor( Color.BLACK );
                decorView.setSystemUiVisibility( uiOptions );
            }

            // After the flip, the new state is applied without animation to each pager child whose
            // index differs from the current item.
            panelVisible = !panelVisible;
            for ( int i = 0; i < pager.getChildCount(); i++ ) {
                if ( i != pager.getCurrentItem() ) {
                    final View child = pager.getChildAt( i );
                    if ( child != null ) {
                        final View desc = child.findViewById( R.id.layoutFullscreenImageDescription );
                        desc.setVisibility( panelVisible ? View.VISIBLE : View.GONE );
                    }
                }
            }
        }
    }

    /**
     * Yields a single page, keyed by its own root view.
     */
    private class FullscreenImagePagerAdapter extends PagerAdapter
    {
        @Override public int getCount() {
            return 1;
        }

        @Override public boolean isViewFromObject( View view, Object object ) {
            // instantiateItem returns the view itself as the key, so identity is the match.
            return view == object;
        }

        @Override public void destroyItem( ViewGroup container, int position, Object object ) {
            // The key is cast to FrameLayout to remove it, so the item_image_slider root must be a
            // FrameLayout.
            final ImageView imgFullscreenImage = (ImageView)((ViewGroup)object).findViewById( R.id.imgFullscreenImage );
            final PhotoViewAttacher attacher = (PhotoViewAttacher)imgFullscreenImage.getTag();
            container.removeView( (FrameLayout)object );
        }

        @Override public Object instantiateItem( ViewGroup container, int position ) {
            final Context context = StoryFullscreenImageViewerActivity.this;
            final LayoutInflater inflater = LayoutInflater.from( context.getApplicationContext() );
            // Inflated without attaching, then added by hand, because ViewPager expects the
            // adapter to add each page to the container.
            final View viewLayout = inflater.inflate( R.layout.item_image_slider, container, false );
            container.addView( viewLayout );

            final ImageView imgFullscreenImage = (ImageView)viewLayout.findViewById( R.id.imgFullscreenImage );
            // One attacher per page; the tag lets onPageSelected and destroyItem get it back from
            // the image view.
            final PhotoViewAttacher attacher = new PhotoViewAttacher( imgFullscreenImage );
            attacher.setOnPhotoTapListener( new PhotoTapListener() );
            imgFullscreenImage.setTag( attacher );

            // Every position is filled from the same story.
            initViewsStory( viewLayout, story, attacher );
            return viewLayout;
        }
    }

    /**
     * Fills one page from the story's first post, which must be a Post; the story must not be
     * null.
     */
    private void initViewsStory( View view, final Story story, final PhotoViewAttacher attacher ) {
        final View layoutFullscreenImageDescription = view.findViewById( R.id.layoutFullscreenImageDescription );
        // A new page takes the current panel state, so it matches after a toggle.
        layoutFullscreenImageDescription.setVisibility( panelVisible ? View.VISIBLE : View.GONE );
        // Tapping the panel opens StoryActivity for the whole story.
        layoutFullscreenImageDescription.setOnClickListener( new View.OnClickListener()
        {
            @Override public void onClick( final View v ) {
                final Intent intent = new Intent( StoryFullscreenImageViewerActivity.this, StoryActivity.class );
                intent.putExtra( "story", story );
                startActivity( intent );
            }
        } );

        final TextView txtFullscreenImagePublishedAt = (TextView)view.findViewById( R.id.txtFullscreenImagePublishedAt );
        // The date row is hidden when the story has no publish time; otherwise its epoch millis
        // are formatted.
        if ( story.getPublishedAt() != null ) {
            txtFullscreenImagePublishedAt.setTypeface( MookieApp.fonts().getLightTypeface() );
            txtFullscreenImagePublishedAt.setText( UiBox.humanFriendlyDate( story.getPublishedAt().getMillis(), true ) );
        } else {
            txtFullscreenImagePublishedAt.setVisibility( View.GONE );
        }

        // The description is parsed as HTML; a null or empty text hides its view.
        final String description = ((Post)story.getPostList().get( 0 )).getTextContent();
        final TextView txtFullscreenImageDescription = (TextView)view.findViewById( R.id.txtFullscreenImageDescription );
        if ( description != null && description.length() > 0 ) {
            txtFullscreenImageDescription.setTypeface( MookieApp.fonts().getLightTypeface() );
            txtFullscreenImageDescription.setText( Html.fromHtml( description ) );
        } else {
            txtFullscreenImageDescription.setVisibility( View.GONE );
        }

        final ImageView imgFullscreenImage = (ImageView)view.findViewById( R.id.imgFullscreenImage );
        final String url = ((Post)story.getPostList().get( 0 )).getImageContentUrl();

        // The load is asynchronous. On success the attacher is updated so the zoom fits the new
        // drawable, and a click refreshes it again. On error the page stays without an image.
        MookieApp.images().loadImageFullscreen( url, imgFullscreenImage, new ImageBox.LoadCallback()
        {
            @Override public void onSuccess() {
                attacher.update();
                imgFullscreenImage.setOnClickListener( new View.OnClickListener()
                {
                    @Override public void onClick( final View v ) {
                        attacher.update();
                    }
                } );
            }

            @Override public void onError() {}
        } );
    }
}
