/*
 * Builds a search form for dog profiles with three inputs: a free-text query, a breed picked in
 * BreedSelectActivity, and a checkbox for the breed of the user's first dog, shown only when that
 * dog has a breed. initViews connects the widgets to the fields searchQuery, searchAnyBreed and
 * searchMyBreed. The search button reads those fields to build the intent for
 * ExploreDogProfilesListActivity. onActivityResult stores the picked breed and unchecks the
 * own-breed box, so the two breed filters act as alternatives; when both are set, the own breed
 * wins. The fragment is retained, so these fields survive view recreation and initViews shows them
 * again in the new views.
 */
package com.selmetec.mookieapp.ui.search;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Breed;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.ui.main.ExploreDogProfilesListActivity;
import com.selmetec.mookieapp.util.DebugBox;

import java.io.Serializable;

public class SearchDogProfilesActivityFragment extends Fragment {

    /**
     * Lower-cased and trimmed query, captured only when the search button is pressed; null until
     * then, and written back into the edit box when the view is rebuilt.
     */
    private String searchQuery = null;
    /**
     * Breed returned by BreedSelectActivity, cleared by the clear icon on the breed field; it is
     * sent with the search only while searchMyBreed is null.
     */
    private Breed searchAnyBreed = null;
    /**
     * Holds dogProfileBreed while the own-breed checkbox is checked and null otherwise; when set
     * it takes priority over searchAnyBreed.
     */
    private Breed searchMyBreed = null;

    /**
     * Breed of the first dog in the user's profile, read in initViews; it stays null when the list
     * is empty or that dog has no breed, and then the own-breed row is hidden.
     */
    private Breed dogProfileBreed = null;

    /**
     * Request code that onActivityResult matches to recognise the result from BreedSelectActivity.
     */
    private final int REQUEST_SELECT_BREED = 23;

    public SearchDogProfilesActivityFragment() {
        // Retaining the instance keeps the search fields across configuration changes; the
        // options-menu flag makes onCreateOptionsMenu run.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_dog_profiles, container, false);

        initViews(rootView);

        return rootView;
    }

    private void initViews(View rootView)
    {
        final View v = rootView;

        TextView txtDogFilterTitle = (TextView) v.findViewById(R.id.txtDogFilterTitle);
        txtDogFilterTitle.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtDogFilterSubtitle = (TextView) v.findViewById(R.id.txtDogFilterSubtitle);
        txtDogFilterSubtitle.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtDogFilterSearchBtn = (TextView) v.findViewById(R.id.txtDogFilterSearchBtn);
        txtDogFilterSearchBtn.setTypeface(MookieApp.fonts().getLightTypeface());

        final EditText editDogFilterSearchQuery = (EditText) v.findViewById(R.id.editDogFilterSearchQuery);
        editDogFilterSearchQuery.setTypeface(MookieApp.fonts().getLightTypeface());
        // An ACTION_UP inside the right padding area counts as a tap on the clear icon: the text
        // is emptied and the event is consumed. Any other touch returns false and reaches the
        // EditText as usual.
        editDogFilterSearchQuery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final TextView txtView = (TextView) v;

                    // Index 2 is the right-hand compound drawable (clear button)
                    Drawable[] drawables = txtView.getCompoundDrawables();
                    if (drawables.length > 0 && drawables[2] != null) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        // The hit box runs horizontally from the start of the right padding to the
                        // right edge, and vertically from the top padding to the bottom. For
                        // example, with width 400 and total right padding 60, taps at x 340 to 400
                        // count.
                        int left = txtView.getWidth() - txtView.getTotalPaddingRight();
                        int right = txtView.getWidth();
                        int top = txtView.getTotalPaddingTop();
                        int bottom = txtView.getHeight();

                        if (x >= left && x <= right && y >= top && y <= bottom) {

                            editDogFilterSearchQuery.setText("");
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Only the first dog in the list is treated as the user's own dog.
        if ( MookieApp.model().getUser().getUserProfile().getDogList().size() > 0)
        {
            DogProfile myself = (DogProfile) MookieApp.model().getUser().getUserProfile().getDogList().get(0);
            if (myself.getBreed() != null) {
                dogProfileBreed = myself.getBreed();
            }
        }

        final TextView txtDogFilterBreed = (TextView) v.findViewById(R.id.txtDogFilterBreed);
        txtDogFilterBreed.setTypeface(MookieApp.fonts().getLightTypeface());
        // Uses the same clear-icon hit test as the query field, but here it drops the picked
        // breed. Returning true on ACTION_UP also keeps the click listener below from opening the
        // breed picker for that tap.
        txtDogFilterBreed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View viewObj, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final TextView txtView = (TextView) viewObj;

                    // Index 2 is the right-hand compound drawable (clear button)
                    Drawable[] drawables = txtView.getCompoundDrawables();
                    if (drawables.length > 0 && drawables[2] != null) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        int left = txtView.getWidth() - txtView.getTotalPaddingRight();
                        int right = txtView.getWidth();
                        int top = txtView.getTotalPaddingTop();
                        int bottom = txtView.getHeight();

                        if (x >= left && x <= right && y >= top && y <= bottom) {

                            searchAnyBreed = null;
                            txtDogFilterBreed.setText("");

                            return true;
                        }
                    }
                }
                return false;
            }
        });

        txtDogFilterBreed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the current pick's code so the picker can mark it; when nothing is
                // picked, no extra is sent.
                Intent intent = new Intent(getActivity(), BreedSelectActivity.class);
                if (searchAnyBreed != null) {
                    intent.putExtra("selected_breed_code", searchAnyBreed.getCode());
                }

                startActivityForResult(intent, REQUEST_SELECT_BREED);
            }
        });


        final View layoutDogFilterMyBreed = (View) v.findViewById(R.id.layoutDogFilterMyBreed);
        if (dogProfileBreed != null) {

            searchMyBreed = dogProfileBreed;

            layoutDogFilterMyBreed.setVisibility(View.VISIBLE);

            TextView txtDogFilterMyBreed = (TextView) v.findViewById(R.id.txtDogFilterMyBreed);
            txtDogFilterMyBreed.setTypeface(MookieApp.fonts().getLightTypeface());

            CheckBox checkDogFilterMyBreed = (CheckBox) v.findViewById(R.id.checkDogFilterMyBreed);
            checkDogFilterMyBreed.setTypeface(MookieApp.fonts().getLightTypeface());
            checkDogFilterMyBreed.setText(searchMyBreed.getName());
            // Checking restores the own breed and switches the breed field to the secondary text
            // colour. Unchecking clears searchMyBreed so that the picked breed, if any, is the one
            // searched.
            checkDogFilterMyBreed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        searchMyBreed = dogProfileBreed;
                        txtDogFilterBreed.setTextColor(getResources().getColor(R.color.secondary_text));
                    } else {
                        searchMyBreed = null;
                        txtDogFilterBreed.setTextColor(getResources().getColor(R.color.primary_text));
                    }
                }
            });
            // Called after the listener is attached, so a change to checked goes through the
            // listener and applies the colour.
            checkDogFilterMyBreed.setChecked(true);

        } else {
            layoutDogFilterMyBreed.setVisibility(View.GONE);
        }

        View layoutDogFilterSearchBtn = (View) v.findViewById(R.id.layoutDogFilterSearchBtn);
        layoutDogFilterSearchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Lower-casing and trimming mean input made only of spaces ends up empty and does
                // not count as a filter.
                searchQuery = editDogFilterSearchQuery.getText().toString().toLowerCase().trim();

                Intent intent = new Intent(getActivity(), ExploreDogProfilesListActivity.class);
                // Extras are added only when at least one filter is set; with no filter the list
                // activity starts without them. When a breed is set, the query extra is sent even
                // if it is empty. If both breeds are set, only searchMyBreed is sent.
                if (!TextUtils.isEmpty(searchQuery) || (searchAnyBreed != null) || (searchMyBreed != null)) {
                    intent.putExtra("searchQuery", searchQuery);
                    if (searchMyBreed != null) {
                        intent.putExtra("searchBreed", (Serializable)searchMyBreed);
                    } else if (searchAnyBreed != null) {
                        intent.putExtra("searchBreed", (Serializable)searchAnyBreed);
                    }
                }

                startActivity(intent);
            }
        });

        // Copies state kept by the retained instance into the newly inflated views.
        if (searchQuery != null) {
            editDogFilterSearchQuery.setText(searchQuery);
        }
        if (searchAnyBreed != null) {
            txtDogFilterBreed.setText(searchAnyBreed.getName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled result is only logged, whatever the request code.
        if (resultCode == android.app.Activity.RESULT_CANCELED) {
            DebugBox.out("Canceled");
        } else {
            switch (requestCode)
            {
                case REQUEST_SELECT_BREED:
                    if ((data != null) && (data.getExtras() != null))
                    {
                        // Skips the update when the activity is finishing or the view is gone,
                        // because the widgets below are looked up through getView().
                        if (!getActivity().isFinishing() && (getView() != null))
                        {
                            Object obj = data.getExtras().getSerializable("selected_breed");
                            // The instanceof check also filters out a missing extra, since null is
                            // not an instance of Breed.
                            if (obj instanceof Breed)
                            {
                                searchAnyBreed = (Breed) obj;

                                TextView txtDogFilterBreed = (TextView) getView().findViewById(R.id.txtDogFilterBreed);
                                txtDogFilterBreed.setText(searchAnyBreed.getName());

                                CheckBox checkDogFilterMyBreed = (CheckBox) getView().findViewById(R.id.checkDogFilterMyBreed);
                                // Unchecking fires the checkbox listener, which clears
                                // searchMyBreed so that the newly picked breed is the one
                                // searched.
                                checkDogFilterMyBreed.setChecked(false);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_dog_profiles, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;
        switch (item.getItemId()) {
            // The home button in the action bar finishes the host activity; every other item goes
            // to the superclass.
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                rc = super.onOptionsItemSelected(item);
                break;
        }
        return rc;
    }
}
