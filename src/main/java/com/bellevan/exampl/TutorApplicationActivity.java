/*
 * Runs a tutor application in two steps: an option screen where the user ticks a checkbox to
 * apply, then a form. Launching with the "from_nav_menu" extra skips the option screen. The form
 * collects home city, years of tutoring, degree, school and an about-me text, and passes them as
 * extras to SelectSkillsActivity once all five are non-blank. Home city is prefilled from a
 * background reverse-geocode of the last known location, after a location permission request
 * through EasyPermissions. Tapping the field opens a full-screen popup of cities read from a
 * bundled JSON asset, and mSelectedLocation carries the choice between the popup and the field.
 */
package com.bellevan.exampl;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bellevan.exampl.adapters.SearchListAdapter;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Permission results reach the EasyPermissions callbacks only because onRequestPermissionsResult
 * forwards them; item-selection callbacks are implemented as well.
 */
public class TutorApplicationActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,EasyPermissions.PermissionCallbacks {

    private static final String TAG = "TutorApplicationActivity";
    private static final int RC_LOCATION_PERM = 123;
    /**
     * Handed to the app settings dialog so that onActivityResult can recognise the return from the
     * settings screen.
     */
    private static final int RC_SETTINGS_SCREEN = 125;
    private TextView mHomeCity;
    private TextView mExperience;
    private TextView mDegree;
    private EditText mSchool;
    private EditText mAboutmeEditText;
    private View mToolbar;
    private TextView mRemCount;
    /**
     * Built lazily on the first home city tap and reused afterwards; whether it is showing decides
     * what goBack does.
     */
    private PopupWindow mEditLocation;
    private EditText mEditBoxLocation;
    private ListView mSearchListview;
    /**
     * Full, unfiltered city list; filter scans it on every keystroke and hands the adapter a
     * filtered copy, so this list itself is never narrowed.
     */
    private List<String> mCityStateList;
    private Button mLocationSubmit;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set from the home city text before the popup opens (blank or "Not Found!" becomes ""),
     * replaced by a list tap or by submit, and copied back to the home city by goBack when
     * non-empty.
     */
    private String mSelectedLocation;
    /**
     * Key into the cities JSON; geocoding sets it when a locality is found, otherwise the first
     * popup falls back to the default locale's display country.
     */
    private String mCurrentCountryName;
    /**
     * True when opened from the navigation menu; it suppresses the onboarding screen after OK and
     * hides the OK button on the sent screen.
     */
    private boolean isNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // A nav-menu launch goes straight to the form; any other launch shows the option screen
        // with a checkbox, a continue button and an underlined "find out more" link.
        if (getIntent() != null && getIntent().getBooleanExtra("from_nav_menu", false)) {
            isNav = true;
            showTutorApplication();
        } else {
            mView = getLayoutInflater().inflate(R.layout.activity_tutor_option, null);
            setContentView(mView);
            TextView find_more = (TextView) findViewById(R.id.findout_more);
            find_more.setPaintFlags(find_more.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            findViewById(R.id.button_continue).setOnClickListener(this);
            find_more.setOnClickListener(this);
        }
    }

    /**
     * Each form row is an included layout whose inner "text" or "editbox" view is bound to a
     * field, while the row itself receives the click, so a tap anywhere on a row is handled by
     * onClick. setDefaults must run after the binding because it writes hints into the bound
     * fields.
     */
    private void showTutorApplication() {
        mView = getLayoutInflater().inflate(R.layout.activity_tutor_application, null);
        setContentView(mView);
        mHomeCity = (TextView) findViewById(R.id.home_city).findViewById(R.id.text);
        mExperience = (TextView) findViewById(R.id.experience).findViewById(R.id.text);
        mDegree = (TextView) findViewById(R.id.degree).findViewById(R.id.text);
        mSchool = (EditText) findViewById(R.id.school).findViewById(R.id.editbox);
        mToolbar = findViewById(R.id.toolbar);
        mRemCount = (TextView) findViewById(R.id.about_me_remaining_count);
        findViewById(R.id.home_city).setOnClickListener(this);
        findViewById(R.id.experience).setOnClickListener(this);
        findViewById(R.id.degree).setOnClickListener(this);
        findViewById(R.id.school).setOnClickListener(this);
        findViewById(R.id.button_submit).setOnClickListener(this);
        findViewById(R.id.up).setOnClickListener(this);
        mAboutmeEditText = (EditText) findViewById(R.id.about_me).findViewById(R.id.editbox);
        mAboutmeEditText.setMinLines(4);
        mAboutmeEditText.setGravity(Gravity.LEFT);
        mAboutmeEditText.setPadding((int) getResources().getDimension(R.dimen.small_margin_2dp), (int) getResources().getDimension(R.dimen.margin_5dp),
                (int) getResources().getDimension(R.dimen.margin_20dp), (int) getResources().getDimension(R.dimen.margin_5dp));
        // The 500-character cap must match the 500 used by the counter below; typing 120
        // characters, for example, shows 380 remaining.
        mAboutmeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        mAboutmeEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mAboutmeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // onTextChanged receives the whole new text, so its length is the total count, not
                // the size of the edit.
                mRemCount.setText("" + (500 - charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        setDefaults();
        // The permission is asked for here, on the main thread, since a due rationale shows a dialog.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_location),
                    RC_LOCATION_PERM, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        }
        // Runs even without permission; getCurrentLocationName then geocodes 0,0. Once permission
        // is granted, EasyPermissions runs the lookup again.
        lookUpHomeCity();
    }

    /**
     * Geocoding does blocking I/O, so it runs in doInBackground and only the resulting string is
     * set on the main thread. The result can be "", a "City, Area" string or "Not Found!".
     */
    @AfterPermissionGranted(RC_LOCATION_PERM)
    private void lookUpHomeCity() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return getCurrentLocationName();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                mHomeCity.setText(s);
            }
        }.execute();

    }

    /**
     * Re-runs all five validators. Each failing field gets a red error hint and the error
     * background, and each passing field gets the normal background back. The red hint is not
     * reset here, so it stays visible until the user types.
     */
    private void showErr() {
        if (!isHomeCituValid()) {
            mHomeCity.setHint(R.string.text_validation_error_home_city);
            mHomeCity.setHintTextColor(Color.RED);
            mHomeCity.setBackgroundResource(R.drawable.bg_editbox_err);
        } else
            mHomeCity.setBackgroundResource(R.drawable.bg_editbox_normal);
        if (!isYearsOfTutoringValid()) {
            mExperience.setHint(R.string.text_validation_error_years_of_tutoring);
            mExperience.setHintTextColor(Color.RED);
            mExperience.setBackgroundResource(R.drawable.bg_editbox_err);
        } else
            mExperience.setBackgroundResource(R.drawable.bg_editbox_normal);
        if (!ismDegreeValid()) {
            mDegree.setHint(R.string.text_validation_error_degree);
            mDegree.setHintTextColor(Color.RED);
            mDegree.setBackgroundResource(R.drawable.bg_editbox_err);
        } else
            mDegree.setBackgroundResource(R.drawable.bg_editbox_normal);

        if (!isSchoolValid()) {
            mSchool.setHint(R.string.text_validation_error_school);
            mSchool.setHintTextColor(Color.RED);
            mSchool.setBackgroundResource(R.drawable.bg_editbox_err);
        } else
            mSchool.setBackgroundResource(R.drawable.bg_editbox_normal);

        if (!isAboutMeValid()) {
            mAboutmeEditText.setHint(R.string.text_validation_error_school);
            mAboutmeEditText.setHintTextColor(Color.RED);
            mAboutmeEditText.setBackgroundResource(R.drawable.bg_editbox_err);
        } else
            mAboutmeEditText.setBackgroundResource(R.drawable.bg_editbox_normal);

    }

    /**
     * Each of these validators trims before the empty check, so a field holding only spaces counts
     * as missing, just like an empty one.
     */
    private boolean isAboutMeValid() {
        return !TextUtils.isEmpty(mAboutmeEditText.getText().toString().trim());
    }

    private boolean isSchoolValid() {
        return !TextUtils.isEmpty(mSchool.getText().toString().trim());
    }

    private boolean ismDegreeValid() {
        return !TextUtils.isEmpty(mDegree.getText().toString().trim());
    }

    private boolean isYearsOfTutoringValid() {
        return !TextUtils.isEmpty(mExperience.getText().toString().trim());
    }

    private boolean isHomeCituValid() {
        return !TextUtils.isEmpty(mHomeCity.getText().toString().trim());
    }

    /**
     * Fills the title of each included row and the placeholder hints; showErr later swaps these
     * hints for error texts.
     */
    private void setDefaults() {
        ((TextView) findViewById(R.id.home_city).findViewById(R.id.title)).setText("Home City");
        ((TextView) findViewById(R.id.experience).findViewById(R.id.title)).setText("Years of Tutoring");
        ((TextView) findViewById(R.id.degree).findViewById(R.id.title)).setText("Highest Level Of Education");
        ((TextView) findViewById(R.id.school).findViewById(R.id.title)).setText("School attended for Highest Degree");
        ((TextView) findViewById(R.id.about_me).findViewById(R.id.title)).setText("About Me");
        mHomeCity.setHint("Location");
        mExperience.setHint("Experience");
        mDegree.setHint("Degree Achieved");
        mSchool.setHint("School Attended");
        mAboutmeEditText.setHint("Description");
    }

    /**
     * Back works in two levels: with the popup open it only closes the popup and applies the
     * pending selection, otherwise it finishes the activity. mSelectedLocation is non-null here
     * because the popup opens only after the home_city click has set it.
     */
    private void goBack() {
        if (isShowingEditLocation()) {
            dismissEditLocationScreen();
            if (!mSelectedLocation.isEmpty()) {
                mHomeCity.setText(mSelectedLocation);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing tells a final pause apart from going to the background; the cached list is
        // cleared only on the final one, so the next instance rebuilds it and appends its own
        // selection.
        if(isFinishing()){
            DataHolder.getInstance().setCitiesList(null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.up:
                goBack();
                break;
            case R.id.button_submit:
                // The && chain stops at the first failing check, but showErr re-checks all five,
                // so every bad field is marked, not only the first.
                if (isHomeCituValid() && isYearsOfTutoringValid() && ismDegreeValid() && isSchoolValid() && isAboutMeValid()) {
                    Intent intent = new Intent(this, SelectSkillsActivity.class);
                    intent.putExtra("homeCity", mHomeCity.getText().toString());
                    intent.putExtra("aboutMe", mAboutmeEditText.getText().toString());
                    intent.putExtra("experience", mExperience.getText().toString());
                    intent.putExtra("highestDegree", mDegree.getText().toString());
                    intent.putExtra("school", mSchool.getText().toString());
                    startActivity(intent);
                    // The form is not finished, so pressing back in the skills screen returns here
                    // with the entered values still in place.
                    mFirebaseAnalytics.logEvent("Tutor_Application_End", null);
                    return;
                }
                showErr();
                break;
            case R.id.button_continue:
                // With the box unchecked, the activity closes and the onboarding screen takes over
                // instead of the form.
                if (((CheckBox) findViewById(R.id.tutor_apply_checkbox)).isChecked()) {
                    showTutorApplication();
                } else {
                    finish();
                    showOnboardScreen();
                }
                break;
            case R.id.home_city:
                mSelectedLocation = mHomeCity.getText().toString();
                // "Not Found!" and blank text count as no selection, so the popup's edit box
                // starts empty and nothing is appended to the city list.
                if (mSelectedLocation == null || mSelectedLocation.isEmpty() || mSelectedLocation.equals("Not Found!")) {
                    mSelectedLocation = "";
                }
                // The popup appears only after the asset has been parsed in the background.
                loadCities();

                break;
            case R.id.experience:
                final String[] experience_list = getResources().getStringArray(R.array.demo_experience_list);
                Util.showPickerDialog(this, "Years of Tutoring", experience_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int pos) {
                        // pos indexes the same array shown in the picker, so the chosen string is
                        // written as it stands.
                        mExperience.setText(experience_list[pos]);
                        dialogInterface.dismiss();
                    }
                });
                break;
            case R.id.degree:
                final String[] degree_list = getResources().getStringArray(R.array.demo_degree_list);
                Util.showPickerDialog(this, "Highest Level Of Education", degree_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int pos) {
                        mDegree.setText(degree_list[pos]);
                        dialogInterface.dismiss();
                    }
                });
                break;
            case R.id.findout_more:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("If you're 18 or older, have or are pursuing a degree, please apply. " +
                        "We'll get in touch as soon as an opening becomes available." +
                        " You could potentially earn good money while helping other students").setTitle("Tutoring at Exampl");
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case R.id.button_ok:
                // Both cases close the activity; only a launch from outside the nav menu goes on
                // to onboarding.
                finish();
                if (!isNav)
                    showOnboardScreen();
                break;

            case R.id.submit:
                // Typed text becomes the selection even if it is not in the list, and goBack
                // copies it to home city. While the box is empty, enableSubmit has removed this
                // listener; before any typing, an empty box makes goBack leave home city
                // unchanged.
                if (mEditBoxLocation != null)
                    mSelectedLocation = mEditBoxLocation.getText().toString();
                goBack();
                break;

            default:
                break;
        }
    }

    /**
     * The asset is read again on every tap, but showEditLocation uses it only when it builds the
     * popup for the first time.
     */
    private void loadCities() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("Loading Cities...");
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                return loadCitiesList();
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                dismissProgress();
                showEditLocation(jsonObject);
                super.onPostExecute(jsonObject);
            }
        }.execute();

    }

    /**
     * The buffer is sized by available() and filled by a single read, then decoded as UTF-8. An
     * IOException or JSONException yields an empty JSONObject, so the popup opens with no cities
     * except the current selection.
     */
    private JSONObject loadCitiesList() {
        InputStream is = null;
        try {
            is = getAssets().open("country_cities.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String jsonString = new String(buffer, "UTF-8");
            return new JSONObject(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException re) {
                    re.printStackTrace();
                }
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }
        return new JSONObject();
    }

    private void showEditLocation(JSONObject citiesJson) {
        Log.d(".Exampl", "showEditLocation()");

        // Everything inside this block runs once per popup; later calls only show the existing
        // popup again.
        if (mEditLocation == null) {
            JSONArray jsonArray = null;
            if (mCurrentCountryName == null) {
                // The country key must match the asset exactly; with an en_US default locale, for
                // example, getDisplayCountry gives "United States", and a missing key falls back
                // to an empty array.
                Locale locale = Locale.getDefault();
                mCurrentCountryName = locale.getDisplayCountry();
            }
            try {
                jsonArray = citiesJson.getJSONArray(mCurrentCountryName);
            } catch (JSONException je) {
                je.printStackTrace();
                jsonArray = new JSONArray();
            }

            // A cached list from DataHolder is reused as it is, so the current selection is
            // appended only when the list is first built. The append happens even if the city is
            // already listed.
            if (DataHolder.getInstance().getCitiesList() == null) {
                mCityStateList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    mCityStateList.add(jsonArray.optString(i));
                }
                if (!mSelectedLocation.isEmpty()) {
                    mCityStateList.add(mSelectedLocation);
                }
                DataHolder.getInstance().setCitiesList(mCityStateList);
            } else {
                mCityStateList = DataHolder.getInstance().getCitiesList();
            }

            View v = getLayoutInflater().inflate(R.layout.view_location_edit, null);
            mLocationSubmit = (Button) v.findViewById(R.id.submit);
            mEditBoxLocation = (EditText) v.findViewById(R.id.edit_location);
            // The text is set before the watcher is attached, so this prefill neither filters the
            // list nor changes the submit button.
            mEditBoxLocation.setText(mSelectedLocation);
            mEditBoxLocation.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                    filter(s);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Submit is enabled only while the box holds text; clearing it greys the
                    // button and removes its listener.
                    enableSubmit(editable != null && !editable.toString().isEmpty() ? true : false);
                }
            });
            mSearchListview = (ListView) v.findViewById(R.id.search_list);
            SearchListAdapter adapter = new SearchListAdapter(this, mCityStateList);
            mSearchListview.setAdapter(adapter);
            mSearchListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The adapter holds the filtered items, so i indexes the filtered list, not
                    // mCityStateList.
                    mSelectedLocation = (String) adapterView.getAdapter().getItem(i);
                    mEditBoxLocation.setText(mSelectedLocation);
                    goBack();
                }
            });
            mLocationSubmit.setOnClickListener(this);
            mEditLocation = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mEditLocation.setContentView(v);
            // Focusable lets the popup's edit box take keyboard input and lets the popup consume
            // touches.
            mEditLocation.setFocusable(true);
        }

        if (!mEditLocation.isShowing()) {
            // Posting to mView delays showing the popup until the layout has run, so
            // mToolbar.getBottom() is measured and the popup sits just below the toolbar.
            mView.post(new Runnable() {
                @Override
                public void run() {
                    mEditLocation.showAtLocation(mView, Gravity.NO_GRAVITY, 0, mToolbar.getBottom());
                    Log.d(".Exampl", "showEditLocation() - shown");
                }
            });

        }
    }

    /**
     * A case-insensitive substring match in the default locale: typing "ton" keeps "Boston" and
     * "Trenton", and an empty query matches every city because contains("") is true.
     */
    private void filter(CharSequence s) {
        ArrayList<String> filteredList = new ArrayList<>();
        for (String city : mCityStateList) {
            if (city.toLowerCase(Locale.getDefault()).contains(s.toString().toLowerCase(Locale.getDefault()))) {
                filteredList.add(city);
            }
        }
        SearchListAdapter adapter = ((SearchListAdapter) mSearchListview.getAdapter());
        adapter.setItems(filteredList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Besides the colour change, the listener is swapped between this activity and null, so a
     * disabled button ignores taps instead of submitting.
     */
    private void enableSubmit(boolean enable) {
        mLocationSubmit.setBackgroundColor(enable ? getResources().getColor(R.color.button_bg_indigo) : getResources().getColor(R.color.bg_disabled));
        mLocationSubmit.setOnClickListener(enable ? this : null);
        mLocationSubmit.refreshDrawableState();
    }

    public void dismissEditLocationScreen() {
        if (mEditLocation != null) {
            mEditLocation.dismiss();
        }
    }

    public boolean isShowingEditLocation() {
        // Null before the first home city tap, so it reports false until the popup has been built.
        return mEditLocation != null && mEditLocation.isShowing();
    }

    /**
     * From the nav menu, the OK button and info text are hidden and the activity finishes on its
     * own after 1200 ms; otherwise it waits for OK. The Handler is created on the main thread, so
     * its runnable already runs there.
     */
    private void showApplicationSent() {
        mView = getLayoutInflater().inflate(R.layout.view_info_tutor_application_sent, null);
        setContentView(mView);
        if (isNav) {
            findViewById(R.id.button_ok).setVisibility(View.GONE);
            findViewById(R.id.info).setVisibility(View.GONE);
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }, 1200);
        } else {
            findViewById(R.id.button_ok).setOnClickListener(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // getChildAt(0) is the first visible child of the adapter view, which is the selected view
        // for a spinner-style widget.
        TextView selectedTextview = (TextView) adapterView.getChildAt(0);
        if (selectedTextview != null) {
            selectedTextview.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Requests up to six addresses and takes the first with a non-blank locality, recording its
     * admin area and its country as mCurrentCountryName. For example, locality " Austin " with
     * admin area "Texas" gives "Austin, Texas". No match or an IOException gives "Not Found!".
     */
    private String getLocationName(double latitude, double longitude) {

        String cityName = null;
        String adminArea = "";
        Geocoder geo = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geo.getFromLocation(latitude, longitude, 6);
            // Geocoder answers null, not an empty list, when its service can't be reached.
            if (addresses == null) addresses = new ArrayList<Address>();
            for (Address address : addresses) {

                cityName = address.getLocality();
                if (cityName != null && !cityName.trim().isEmpty()) {
                    cityName = cityName.trim();
                    adminArea = address.getAdminArea();
                    mCurrentCountryName = address.getCountryName();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (cityName == null || cityName.isEmpty()) ? "Not Found!" : cityName + ", " + adminArea;
    }

    /**
     * Uses only cached fixes, GPS first and then network, and never requests a new one, so a
     * device with no recent fix falls through to 0,0. It runs in the lookup's background thread.
     */
    private String getCurrentLocationName() {
        double latitude = 0;
        double longitude = 0;
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // This explicit check is required before getLastKnownLocation; it returns "" only when
            // neither fine nor coarse permission is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                return getLocationName(latitude, longitude);
            }
        }
        // Reached when permission is missing or neither provider has a cached location.
        return getLocationName(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied and to any @AfterPermissionGranted method for this code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == RC_LOCATION_PERM) {
            lookUpHomeCity();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Only a permanent denial, meaning the system dialog will no longer appear, leads to the
        // app settings dialog; an ordinary denial is just logged.
        if (requestCode == RC_LOCATION_PERM && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null /* click listener */)
                    .setRequestCode(RC_SETTINGS_SCREEN)
                    .build()
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from settings only shows a toast; the home city is not looked up again here.
        if (requestCode == RC_SETTINGS_SCREEN) {
            Toast.makeText(this, R.string.returned_from_app_settings_to_activity,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
