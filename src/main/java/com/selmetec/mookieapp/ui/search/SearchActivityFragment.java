/*
 * Collects search criteria for dogs and stories and starts the matching browse activity. The
 * criteria live in fields: the typed query, a breed picked through BreedSelectActivity
 * (searchAnyBreed), and the user's own dog's breed while its checkbox is ticked (searchMyBreed).
 * initViews wires these fields to the views and puts the query and the picked breed back after the
 * view is rebuilt, since the instance is retained. searchDogs and searchStories read the query
 * when the button is tapped and prefer the own-breed criterion over the picked one.
 * onActivityResult stores a newly picked breed and unticks the own-breed box.
 */
package com.selmetec.mookieapp.ui.search;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.selmetec.mookieapp.ui.main.ExploreStoriesActivity;
import com.selmetec.mookieapp.util.DebugBox;

import java.io.Serializable;

public class SearchActivityFragment extends Fragment {
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private final int REQUEST_SELECT_BREED = 23;

    /**
     * Last query read by a search button, lower-cased and trimmed. It is put back into the text
     * field when the view is rebuilt.
     */
    private String searchQuery = null;
    /**
     * Breed picked from the breed list; null means no breed has been picked.
     */
    private Breed searchAnyBreed = null;
    /**
     * The own dog's breed while the my-breed checkbox is ticked, else null. It takes precedence
     * over searchAnyBreed in both searches.
     */
    private Breed searchMyBreed = null;
    /**
     * Breed of the user's own dog profile. When it is null the my-breed row is hidden.
     */
    private Breed dogProfileBreed = null;

    public SearchActivityFragment() {
        // Retention keeps the search fields across configuration changes, while initViews runs
        // again for each new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        TextView txtSearchQueryTitle = (TextView) rootView.findViewById(R.id.txtSearchQueryTitle);
        txtSearchQueryTitle.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtSearchDogTitle = (TextView) rootView.findViewById(R.id.txtSearchDogTitle);
        txtSearchDogTitle.setTypeface(MookieApp.fonts().getLightTypeface());

        CheckBox checkSearchDogImagesOnly = (CheckBox) rootView.findViewById(R.id.checkSearchDogImagesOnly);
        checkSearchDogImagesOnly.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtSearchDogBtn = (TextView) rootView.findViewById(R.id.txtSearchDogBtn);
        txtSearchDogBtn.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtSearchStoriesBtn = (TextView) rootView.findViewById(R.id.txtSearchStoriesBtn);
        txtSearchStoriesBtn.setTypeface(MookieApp.fonts().getLightTypeface());

        final EditText editSearchQuery = (EditText) rootView.findViewById(R.id.editSearchQuery);
        editSearchQuery.setTypeface(MookieApp.fonts().getLightTypeface());
        editSearchQuery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Uses the same right-drawable hit test as the breed list's search box, but a hit
                // is consumed by returning true after the field is cleared.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TextView txtView = (TextView) v;
                    Drawable[] drawables = txtView.getCompoundDrawables();
                    if (drawables.length > 0 && drawables[2] != null) {
                        int eventX = (int) event.getX();
                        int eventY = (int) event.getY();

                        int drawableLeft = txtView.getWidth() - txtView.getTotalPaddingRight();
                        int drawableRight = txtView.getWidth();
                        int drawableTop = txtView.getTotalPaddingTop();
                        int drawableBottom = txtView.getHeight();

                        if (eventX >= drawableLeft && eventX <= drawableRight && eventY >= drawableTop && eventY <= drawableBottom) {
                            editSearchQuery.setText("");
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        DogProfile myself = MookieApp.dog();
        // Only a profile that has a breed enables the my-breed option below.
        if (myself != null && myself.getBreed() != null) {
            dogProfileBreed = myself.getBreed();
        }

        final TextView txtSearchDogBreed = (TextView) rootView.findViewById(R.id.txtSearchDogBreed);
        txtSearchDogBreed.setTypeface(MookieApp.fonts().getLightTypeface());
        txtSearchDogBreed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TextView txtView = (TextView) v;
                    Drawable[] drawables = txtView.getCompoundDrawables();
                    if (drawables.length > 0 && drawables[2] != null) {
                        int eventX = (int) event.getX();
                        int eventY = (int) event.getY();

                        int drawableLeft = txtView.getWidth() - txtView.getTotalPaddingRight();
                        int drawableRight = txtView.getWidth();
                        int drawableTop = txtView.getTotalPaddingTop();
                        int drawableBottom = txtView.getHeight();

                        // Returning true on a hit keeps the view's own touch handling from
                        // running, so the click listener below does not open the breed list. Only
                        // the picked breed is cleared.
                        if (eventX >= drawableLeft && eventX <= drawableRight && eventY >= drawableTop && eventY <= drawableBottom) {
                            searchAnyBreed = null;
                            txtSearchDogBreed.setText("");
                            return true;
                        }
                    }
                }

                return false;
            }
        });
        txtSearchDogBreed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BreedSelectActivity.class);
                // Passing the current code lets the breed list highlight it. The key is the one
                // BreedSelectActivityFragment reads from its arguments.
                if (searchAnyBreed != null) {
                    intent.putExtra("selected_breed_code", searchAnyBreed.getCode());
                }
                startActivityForResult(intent, REQUEST_SELECT_BREED);
            }
        });

        View layoutSearchDogMyBreed = rootView.findViewById(R.id.layoutSearchDogMyBreed);
        if (dogProfileBreed != null) {
            layoutSearchDogMyBreed.setVisibility(View.VISIBLE);

            CheckBox checkSearchDogMyBreed = (CheckBox) rootView.findViewById(R.id.checkSearchDogMyBreed);
            checkSearchDogMyBreed.setTypeface(MookieApp.fonts().getLightTypeface());
            checkSearchDogMyBreed.setText(dogProfileBreed.getName());
            checkSearchDogMyBreed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking greys the picked-breed text because searchMyBreed then overrides it
                    // in both searches. Unticking restores the normal color.
                    if (isChecked) {
                        searchMyBreed = dogProfileBreed;
                        txtSearchDogBreed.setTextColor(getResources().getColor(R.color.secondary_text));
                    } else {
                        searchMyBreed = null;
                        txtSearchDogBreed.setTextColor(getResources().getColor(R.color.primary_text));
                    }
                }
            });

            // Each build of the view starts with the own-breed criterion cleared.
            searchMyBreed = null;
        } else {
            layoutSearchDogMyBreed.setVisibility(View.GONE);
        }

        View layoutSearchDogBtn = rootView.findViewById(R.id.layoutSearchDogBtn);
        layoutSearchDogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDogs();
            }
        });

        View layoutSearchStoriesBtn = rootView.findViewById(R.id.layoutSearchStoriesBtn);
        layoutSearchStoriesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchStories();
            }
        });

        // Restores state held by the retained instance into the newly inflated views.
        if (searchQuery != null) {
            editSearchQuery.setText(searchQuery);
        }

        if (searchAnyBreed != null) {
            txtSearchDogBreed.setText(searchAnyBreed.getName());
        }
    }

    private void searchDogs() {
        // The click can arrive when no view is attached; in that case nothing is searched.
        if (getView() == null) return;

        EditText editSearchQuery = (EditText) getView().findViewById(R.id.editSearchQuery);
        searchQuery = editSearchQuery.getText().toString().toLowerCase().trim();

        CheckBox checkSearchDogImagesOnly = (CheckBox) getView().findViewById(R.id.checkSearchDogImagesOnly);
        boolean onlyWithProfileImage = checkSearchDogImagesOnly.isChecked();

        Intent intent = new Intent(getActivity(), ExploreDogProfilesListActivity.class);

        // Query and breed are added only if at least one criterion is set. With an empty query and
        // no breed, the intent carries just onlyWithProfileImage.
        if (!TextUtils.isEmpty(searchQuery) || searchAnyBreed != null || searchMyBreed != null) {
            intent.putExtra("searchQuery", searchQuery);
            // The own-breed choice wins: if both are set, only searchMyBreed is sent as
            // "searchBreed".
            if (searchMyBreed != null) {
                intent.putExtra("searchBreed", searchMyBreed);
            } else if (searchAnyBreed != null) {
                intent.putExtra("searchBreed", searchAnyBreed);
            }
        }
        intent.putExtra("onlyWithProfileImage", onlyWithProfileImage);
        startActivity(intent);
    }

    private void searchStories() {
        EditText editSearchQuery = (EditText) getView().findViewById(R.id.editSearchQuery);
        searchQuery = editSearchQuery.getText().toString().toLowerCase().trim();

        Intent intent = new Intent(getActivity(), ExploreStoriesActivity.class);
        // Unlike searchDogs, the query is always sent, even when empty, and no image-only flag is
        // added.
        intent.putExtra("searchQuery", searchQuery);
        if (searchMyBreed != null) {
            intent.putExtra("searchBreed", searchMyBreed);
        } else if (searchAnyBreed != null) {
            intent.putExtra("searchBreed", searchAnyBreed);
        }
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel, such as leaving the breed list with Up, leaves all criteria unchanged.
        if (resultCode == Activity.RESULT_CANCELED) {
            DebugBox.out("Canceled");
            return;
        }
        switch (requestCode) {
            case REQUEST_SELECT_BREED:
                // The view and a running activity are required because the result updates widgets.
                if (data != null && data.getExtras() != null && !getActivity().isFinishing() && getView() != null) {
                    Serializable obj = data.getExtras().getSerializable("selected_breed");
                    if (obj instanceof Breed) {
                        searchAnyBreed = (Breed) obj;

                        TextView txtSearchDogBreed = (TextView) getView().findViewById(R.id.txtSearchDogBreed);
                        txtSearchDogBreed.setText(searchAnyBreed.getName());

                        CheckBox checkSearchDogMyBreed = (CheckBox) getView().findViewById(R.id.checkSearchDogMyBreed);
                        // Unticking fires the checkbox listener if the box was ticked. That clears
                        // searchMyBreed, so the newly picked breed is the one used.
                        checkSearchDogMyBreed.setChecked(false);
                    }
                }
                break;
            default:
                break;
        }
    }

}
