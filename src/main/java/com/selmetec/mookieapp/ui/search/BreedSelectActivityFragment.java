/*
 * Lets the user pick one breed from all breeds known to the app and returns it to the calling
 * activity. initViews loads the breed map's values into breedList and wraps it in a
 * BreedListAdapter that highlights the previously selected code. It also wires a search box whose
 * text changes drive the adapter's filter. Tapping a row sets RESULT_OK with the breed under
 * "selected_breed" and finishes, while the Up button finishes with no result. The fragment
 * instance is retained across configuration changes, but its views and adapter are rebuilt in each
 * onCreateView.
 */
package com.selmetec.mookieapp.ui.search;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Breed;
import com.selmetec.mookieapp.util.UiBox;

import java.util.ArrayList;
import java.util.List;

public class BreedSelectActivityFragment extends Fragment {
    /**
     * Serves as the adapter's backing list, so filtering replaces its contents in place.
     */
    private final List<Breed> breedList = new ArrayList<>();
    protected ArrayAdapter<Breed> adapterBreeds;
    /**
     * Code of the breed to highlight; it stays -1 when the arguments carry no
     * "selected_breed_code".
     */
    private int selectedBreedCode = -1;

    public BreedSelectActivityFragment() {
        // Retaining the instance keeps breedList and selectedBreedCode across rotation.
        // setHasOptionsMenu is needed for onCreateOptionsMenu to be called at all.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedBreedCode = getArguments().getInt("selected_breed_code", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_breed_select, container, false);

        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        // Cleared first because a retained fragment reuses the same list when its view is
        // recreated; without this every breed would appear twice.
        breedList.clear();
        breedList.addAll(MookieApp.get().getBreedMap().values());

        // Must be assigned before the text watcher below can fire, since the watcher calls
        // adapterBreeds.getFilter().
        adapterBreeds = new BreedListAdapter(getActivity(), selectedBreedCode, breedList);
        ListView listBreeds = (ListView) rootView.findViewById(R.id.listBreeds);
        listBreeds.setAdapter(adapterBreeds);
        listBreeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition reads from the adapter, so the position maps into the filtered
                // list, not the full one.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Breed) {
                    Breed breed = (Breed) item;

                    Intent result = new Intent();
                    // The caller reads this extra back with getSerializable and a Breed type
                    // check.
                    result.putExtra("selected_breed", breed);
                    getActivity().setResult(Activity.RESULT_OK, result);

                    UiBox.hideSoftKeyboard(getActivity());

                    getActivity().finish();
                }
            }
        });

        TextView txtBreedListTitle = (TextView) rootView.findViewById(R.id.txtBreedListTitle);
        txtBreedListTitle.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtBreedListSubtitle = (TextView) rootView.findViewById(R.id.txtBreedListSubtitle);
        txtBreedListSubtitle.setTypeface(MookieApp.fonts().getLightTypeface());

        EditText editBreedListSearch = (EditText) rootView.findViewById(R.id.editBreedListSearch);
        editBreedListSearch.setTypeface(MookieApp.fonts().getLightTypeface());
        editBreedListSearch.addTextChangedListener(getTextWatcher(rootView));
        editBreedListSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {    //checking for a click on the right drawable
                    TextView txtView = (TextView) v;
                    Drawable[] drawables = txtView.getCompoundDrawables();
                    // Index 2 of the compound drawables is the right-hand one, which acts as a
                    // clear icon.
                    if (drawables.length > 0 && drawables[2] != null) {
                        int eventX = (int) event.getX();
                        int eventY = (int) event.getY();

                        // The hit box is the right padding strip. For a 600 px wide field with 80
                        // px of total right padding, x from 520 to 600 counts, with y running from
                        // the top padding to the bottom edge.
                        int drawableLeft = txtView.getWidth() - txtView.getTotalPaddingRight();
                        int drawableRight = txtView.getWidth();
                        int drawableTop = txtView.getTotalPaddingTop();
                        int drawableBottom = txtView.getHeight();

                        if (eventX >= drawableLeft && eventX <= drawableRight && eventY >= drawableTop && eventY <= drawableBottom) {
                            // Clearing the text triggers the watcher, which filters with an empty
                            // string and so restores the full list.
                            txtView.setText("");
                            // The listener returns false, so the EditText still receives this
                            // event, but as a cancel rather than a tap.
                            event.setAction(MotionEvent.ACTION_CANCEL);    //setting events action to cancel
                        }
                    }
                }

                return false;
            }
        });
    }

    protected TextWatcher getTextWatcher(View rootView) {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Filtering runs on every change, and each call passes the whole current text.
                adapterBreeds.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_breed_select, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDone = false;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Finishing here sets no result, so the caller receives RESULT_CANCELED.
                getActivity().finish();
                isDone = true;
                break;
        }

        if (!isDone) {
            isDone = super.onOptionsItemSelected(item);
        }

        return isDone;
    }
}
