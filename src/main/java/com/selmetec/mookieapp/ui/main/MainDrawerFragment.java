/*
 * Builds the navigation drawer panel and ties it to a DrawerLayout and action bar toggle supplied
 * by the host activity. onCreateView inflates the panel, routes the profile, get-in-touch and
 * settings rows to onClick, hides the shopping cart and orders rows, and fills the profile label,
 * dog name and dog image from the current user's first dog. The host must call setUp once the
 * activity's views exist; until then isDrawerOpen returns false and openDrawer, closeDrawer and
 * syncDrawer do nothing. Whether the user has opened the drawer is kept in default shared
 * preferences and decides whether setUp opens the drawer on its own.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.data.store.StoreShoppingCart;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class MainDrawerFragment extends Fragment implements View.OnClickListener {
    /**
     * Preference key storing whether the user has already opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Whether the user has already opened the drawer; while false, the drawer is shown on launch.
     */
    private boolean mUserLearnedDrawer;

    /**
     * {@link NavigationDrawerListener}
     */
    private NavigationDrawerListener navigationDrawerListener;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set only in setUp; the drawer methods check it for null so they are harmless if called
     * before setUp.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The host's view found by the fragment id passed to setUp; the DrawerLayout opens and closes
     * the drawer through this view.
     */
    private View mFragmentContainerView;
    /**
     * True when onCreate received saved state, so setUp does not open the drawer on its own again
     * after the activity is recreated.
     */
    private boolean mFromSavedInstanceState;

    public MainDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored value defaults to true, so the drawer only opens on launch when false has
        // been stored under this key.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, true);
        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_drawer, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        // Each of these rows uses this fragment as its click listener, and onClick passes the
        // clicked view on to the NavigationDrawerListener.
        rootView.findViewById(R.id.layoutMainMenuDrawerProfileBtn)
                .setOnClickListener(this);

        rootView.findViewById(R.id.layoutMainMenuDrawerGetInTouchBtn)
                .setOnClickListener(this);

        rootView.findViewById(R.id.layoutMainMenuDrawerSettingsBtn)
                .setOnClickListener(this);


        // The cart and orders rows are hidden and get no click listener, though their labels are
        // still styled below.
        rootView.findViewById(R.id.layoutMainMenuDrawerShoppingCartBtn).setVisibility(View.GONE);
        rootView.findViewById(R.id.layoutMainMenuDrawerOrdersBtn).setVisibility(View.GONE);

        ((TextView) rootView.findViewById(R.id.txtMainMenuDrawerDogName))
                .setTypeface(MookieApp.fonts().getLightTypeface());

        ((TextView) rootView.findViewById(R.id.txtMainMenuDrawerProfileBtn))
                .setTypeface(MookieApp.fonts().getLightTypeface());

        ((TextView) rootView.findViewById(R.id.txtMainMenuDrawerGetInTouchBtn))
                .setTypeface(MookieApp.fonts().getLightTypeface());

        ((TextView) rootView.findViewById(R.id.txtMainMenuDrawerSettingsBtn))
                .setTypeface(MookieApp.fonts().getLightTypeface());

        ((TextView) rootView.findViewById(R.id.txtMainMenuDrawerShoppingCartBtn))
                .setTypeface(MookieApp.fonts().getLightTypeface());

        ((TextView) rootView.findViewById(R.id.txtMainMenuDrawerOrdersBtn))
                .setTypeface(MookieApp.fonts().getLightTypeface());

        initDrawerViews(rootView);
    }

    /**
     * Public so the host can call it again with the fragment's root view to refresh the labels; it
     * does nothing when the user profile is null.
     */
    public void initDrawerViews(View rootView) {
        UserProfile userProfile = MookieApp.model().getUser().getUserProfile();
        if (userProfile != null) {
            if (userProfile.getDogList().size() > 0) {
                ((TextView) rootView.findViewById(R.id.txtMainMenuDrawerProfileBtn)).setText("Profile");
                ((TextView) rootView.findViewById(R.id.txtMainMenuDrawerProfileBtn)).setTextColor(Color.WHITE);

                // Only the first dog in the list is shown, so with several dogs the others never
                // appear here.
                DogProfile d = userProfile.getDogList().get(0);
                ((TextView) rootView.findViewById(R.id.txtMainMenuDrawerDogName)).setText(d.getName());
                final ImageView imgMainDrawerDogImage = (ImageView) rootView.findViewById(R.id.imgMainDrawerDogImage);

                // A thumbnail URL is loaded through the image helper; without one, a bundled
                // drawable chosen from the dog's object id is used instead.
                if (d.getImageProfileThumbUrl() != null) {
                    MookieApp.images().loadUserProfileImage(d.getImageProfileThumbUrl(), imgMainDrawerDogImage);
                } else {
                    //Load default image
                    int id = MookieApp.get().getDefaultDogProfileImageId(d.getObjectId());
                    imgMainDrawerDogImage.setImageDrawable(getResources().getDrawable(id));
                }
            } else {
                ((TextView) rootView.findViewById(R.id.txtMainMenuDrawerProfileBtn)).setText("Create Profile");
                ((TextView) rootView.findViewById(R.id.txtMainMenuDrawerProfileBtn)).setTextColor(Color.RED);
            }
        }
    }

    /**
     * Returns false before setUp, because mDrawerLayout is still null.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Open the drawer.
     */
    public void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);

            // The count badge is refreshed on each open: it shows the number of orders, for
            // example "3" for a cart holding three orders, and is hidden when the user is not
            // logged in, the cart is null or empty, or it has zero orders.
            TextView txtMainMenuDrawerShoppingCartCount = (TextView) mFragmentContainerView.findViewById(R.id.txtMainMenuDrawerShoppingCartCount);
            if (!MookieApp.api().userIsLogged()) {
                txtMainMenuDrawerShoppingCartCount.setVisibility(View.GONE);
            } else {
                StoreShoppingCart shoppingCart = MookieApp.model().getShoppingCart();
                if ((shoppingCart != null) && (!shoppingCart.isEmpty())) {
                    int numOrders = (shoppingCart).getOrders().size();
                    if (numOrders == 0) {
                        txtMainMenuDrawerShoppingCartCount.setVisibility(View.GONE);
                    } else {
                        txtMainMenuDrawerShoppingCartCount.setText(String.valueOf((shoppingCart).getOrders().size()));
                        txtMainMenuDrawerShoppingCartCount.setVisibility(View.VISIBLE);
                    }
                } else {
                    txtMainMenuDrawerShoppingCartCount.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Close the drawer.
     */
    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Keeps the toggle's indicator in step with the drawer; does nothing before setUp creates the
     * toggle.
     */
    public void syncDrawer() {
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // getActivity() must be non-null and its layout must contain fragmentId, otherwise the
        // container view is null and the drawer calls that use it will fail.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Set a custom shadow that overlays the main content when the drawer opens.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The toggle overrides the open and close callbacks so the options menu and the indicator
        // follow the drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The callback can arrive after the fragment is detached, when getActivity() would
                // be null, so it returns early.
                if (!isAdded()) {
                    return;
                }
                // Has the activity rebuild its options menu for the closed-drawer state.
                getActivity().invalidateOptionsMenu();

                syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // The first time the drawer is opened, by hand or by setUp, the flag is saved with
                // apply(), which writes it in the background, so later launches skip the automatic
                // open.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu();

                syncState();
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Makes the toggle the drawer's listener, replacing any listener set earlier.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Opens the drawer only on a fresh start for a user whose stored flag is false; a
            // recreated activity keeps whatever state the user left.
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Sync the toggle state once the drawer layout has been laid out.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so that syncState runs after the layout pass, when the drawer's open or
                // closed state is known.
                mDrawerToggle.syncState();
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * setUp must have run before a configuration change reaches here, because mDrawerToggle is
     * created there.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Get the support action bar of the host activity.
     */
    private ActionBar getActionBar() {
        // The cast needs the host activity to be an AppCompatActivity.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * The host receives the raw clicked view and must tell the rows apart itself, for example by
     * view id.
     */
    @SuppressWarnings("unused")
    public interface NavigationDrawerListener {
        void onClickEvent(View v);
    }

    @Override
    public void onClick(View v) {
        // Clicks are silently dropped while no listener has been set.
        if (navigationDrawerListener != null) {
            navigationDrawerListener.onClickEvent(v);
        }
    }

    /**
     * Passing null stops clicks from being forwarded.
     */
    public void setNavigationDrawerListener(NavigationDrawerListener navigationDrawerListener) {
        this.navigationDrawerListener = navigationDrawerListener;
    }
}
