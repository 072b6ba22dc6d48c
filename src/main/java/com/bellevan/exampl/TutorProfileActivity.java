/*
 * Shows one user's profile, loaded by the "userID" intent extra, and lets the signed-in owner edit
 * it in place. A details request fills either a tutor layout (name, counts, city, degree, school,
 * bio, experience, rating) or a plain-user layout (name, counts), chosen by the response's
 * "is_tutor". The edit button's label, "Edit" or "Save", is the mode flag. Entering edit mode
 * snapshots six field values into oldEditTextValues; Save snapshots them again and sends an update
 * only when the two lists differ; Cancel restores from the snapshot. A new picture goes through a
 * chooser of gallery and camera apps, is cropped and written to a file, then uploaded. City
 * editing opens a searchable popup built from a bundled country-to-cities JSON asset, and its
 * submit copies the choice back into the city field.
 */
package com.bellevan.exampl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevan.exampl.adapters.SearchListAdapter;
import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.util.AnnotationUtils;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.util.Util;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks on the skills button, picture button, picker fields and popup submit all come to the
 * single onClick below, which dispatches on view id.
 */
public class TutorProfileActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "TutorApplicationActivity";
    /**
     * onActivityResult matches on this code to pick out the chooser opened by updateProfilePic.
     */
    private static final int REQUEST_CODE_PROFILE_PIC = 250;
    /**
     * The bio EditText's original KeyListener, kept so enableEditing can restore typing after
     * disablebtnclick has set it to null.
     */
    KeyListener listner;
    /**
     * fullName's background as inflated, captured before any setBackgroundResource call; used to
     * reset every field's look when leaving edit mode and in showErr.
     */
    Drawable OriginalBG;
	String userOldFullName;
	TextView answersPosted;
	TextView city;
	EditText fullName;
	boolean isSaved = false;
	TextView qualification;
	TextView experience;
	EditText school;
	CircleImageView photo;
	TextView questionsAsked;
	EditText tutorBio;
	Button cancelBtn;
	Button editbtn;
	TextView tutor_bio_TV;
	private boolean isNav;

	/**
	 * Snapshot of the six tutor fields in the fixed order written by loadEditBtnValues: full name,
	 * city, qualification, school, bio, experience. Cancel reads its first six entries in that
	 * order.
	 */
	ArrayList oldEditTextValues;
	/**
	 * Filled in the same order on Save, then compared with oldEditTextValues element by element.
	 */
	ArrayList newEditTextValues;
	private TextView mExperience;
	private TextView mDegree;
	private EditText mSchool;
	private EditText mAboutmeEditText;
	private TextView mRemCount;
	/**
	 * Location popup, built lazily on the first showEditLocation call and reused afterwards; null
	 * means it has not been built yet.
	 */
	private PopupWindow mEditLocation;
	private Button mLocationSubmit;
	private EditText mEditBoxLocation;
	private ListView mSearchListview;
	/**
	 * Key into the cities JSON; filled from the default locale's display country the first time
	 * the popup is built.
	 */
	private String mCurrentCountryName;
	/**
	 * Current city choice. A city tap seeds it from the city field, list taps and submit change
	 * it, and goBack copies it into the city field when it is not empty.
	 */
	private String mSelectedLocation;
	/**
	 * Full, unfiltered city list; filter searches this and hands only the matches to the adapter.
	 */
	private List<String> mCityStateList;
	private TextView mHomeCity;
	RatingBar tutorRating;
	RelativeLayout tutorProfileRelativeLayout;
	RelativeLayout userProfileRelativeLayout;
	TextView userQuestionsAsked;
	TextView userAnswersPosted;
	EditText userFullNameEdit;
	ImageView upImgBtn;
	/**
	 * File Uri given to every camera app as EXTRA_OUTPUT. onActivityResult reads a captured
	 * picture from it, and its path is also where the cropped result is written for both camera
	 * and gallery picks.
	 */
	private Uri mCameraStore;
    private User currentUser;
    private Button updateTutoringSkillsBtn;
    ImageView updatePicture;
    private View mToolbar;

    @Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
        // The inflated root is kept in mView because showEditLocation posts to it and anchors the
        // popup on it.
        mView = getLayoutInflater().inflate(R.layout.view_start_session, null);
		setContentView(mView);
        // Hidden until the details request succeeds; the error callback only dismisses progress,
        // so on failure the screen stays hidden.
        findViewById(R.id.start_session_screen).setVisibility(View.GONE);
		oldEditTextValues = new ArrayList();
    	newEditTextValues = new ArrayList();
		
    	userQuestionsAsked = (TextView)findViewById(R.id.user_questionsAsked);
    	userAnswersPosted = (TextView)findViewById(R.id.user_answeresPosted);
    	userFullNameEdit = (EditText)findViewById(R.id.user_fullname);
    	
    	userProfileRelativeLayout = (RelativeLayout)findViewById(R.id.user_profile_relativeLayout);
    	cancelBtn = (Button)findViewById(R.id.cancelBtn);
    	tutorProfileRelativeLayout = (RelativeLayout)findViewById(R.id.tutor_profile_relative_layout);
		fullName = (EditText)findViewById(R.id.fullname);
		questionsAsked = (TextView)findViewById(R.id.questionsAsked);
		answersPosted = (TextView)findViewById(R.id.answeresPosted);
		school = (EditText)findViewById(R.id.school);
		experience = (TextView)findViewById(R.id.experience);
		qualification = (TextView)findViewById(R.id.qualification);
		city = (TextView)findViewById(R.id.city);
		tutorBio = (EditText)findViewById(R.id.tutor_bio);
		tutor_bio_TV = (TextView) findViewById(R.id.tutor_bio_TV);
		editbtn = (Button)findViewById(R.id.edit_btn);
		photo = (CircleImageView)findViewById(R.id.photo);
		upImgBtn = (ImageView)findViewById(R.id.up);
		updateTutoringSkillsBtn = (Button) findViewById(R.id.button_update_tutoring_skills);
		updatePicture = (ImageView) findViewById(R.id.update_profile_pic);
		tutorRating = (RatingBar) findViewById(R.id.rating);

        // These three views route to this activity's onClick.
        updateTutoringSkillsBtn.setOnClickListener(this);
        findViewById(R.id.up).setOnClickListener(this);
        updatePicture.setOnClickListener(this);

		// Must be read before the disablebtnclick call further down nulls the listener.
		listner = tutorBio.getKeyListener();
		OriginalBG = fullName.getBackground();
        // Defaults to 0 when the extra is missing; compared with the signed-in user's id at the
        // end of this method.
        int userID =  getIntent().getIntExtra("userID", 0);
        final UserApi userApi = new UserApi(this);
        showProgress("");
        userApi.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                try {
                    // Any missing key throws here or below, which skips the remaining field fills;
                    // progress is still dismissed and the screen shown because those steps sit
                    // after the catch.
                    final JSONObject userObj = ((JSONObject)obj).getJSONObject("user");;
                    ((TextView) findViewById(R.id.name)).setText(userObj.getString("username"));
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
					// With an avatar the image loads and a tap opens it full size; without one
					// nothing will load, so the spinner is hidden directly.
					if(!Util.isEmpty(userObj.getString("avatar"))){
						ImageLoaderUtil.displayImage((ImageView)findViewById(R.id.photo), progressBar, userObj.getString("avatar"));
						findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
									Util.showImage(TutorProfileActivity.this, userObj.getString("avatar"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}else{
						progressBar.setVisibility(View.GONE);
					}

                    // The loaded profile's own flag decides which of the two layouts is visible.
                    if(userObj.getBoolean("is_tutor")) {
                        tutorRating.setVisibility(View.VISIBLE);
                        userProfileRelativeLayout.setVisibility(View.GONE);
                        tutorProfileRelativeLayout.setVisibility(View.VISIBLE);
                        fullName.setText(userObj.getString("full_name"));
                        questionsAsked.setText(userObj.getString("questions_count"));
                        answersPosted.setText(userObj.getString("answers_count"));

                        JSONObject tutorObj = ((JSONObject)obj).getJSONObject("user").getJSONObject("tutor_application");
                        city.setText(tutorObj.getString("home_city"));
                        experience.setText(tutorObj.getString("experience"));
                        qualification.setText(tutorObj.getString("highest_degree"));
                        school.setText(tutorObj.getString("school_attended"));
                        tutorBio.setText(tutorObj.getString("bio"));
                        // The bio is shown read-only through tutor_bio_TV; the EditText stays
                        // hidden until enableEditing swaps the two.
                        tutorBio.setVisibility(View.GONE);

                        tutor_bio_TV.setText(tutorBio.getText().toString());
                        tutor_bio_TV.setVisibility(View.VISIBLE);
                        // The rating arrives as a double and RatingBar takes a float.
                        tutorRating.setRating((float)userObj.getDouble("rating"));

                    } else {
                        tutorProfileRelativeLayout.setVisibility(View.GONE);
                        userProfileRelativeLayout.setVisibility(View.VISIBLE);
                        userFullNameEdit.setText(userObj.getString("full_name"));
                        userQuestionsAsked.setText(userObj.getString("questions_count"));
                        userAnswersPosted.setText(userObj.getString("answers_count"));
                        // Kept so a plain user's Save can skip the request when the name is
                        // unchanged and Cancel can restore it. It is only set for non-tutor
                        // profiles.
                        userOldFullName = userObj.getString("full_name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissProgress();
                findViewById(R.id.start_session_screen).setVisibility(View.VISIBLE);
            }
        });
        userApi.setErrorCallback(new RestErrorCallback() {

            @Override
            public void error(String message) {
                dismissProgress();
            }
        });
		// Sent after both callbacks are set so the response has handlers.
		userApi.getDetails(userID);

		// A view holds one click listener, so this replaces the one set on the same view above.
		// Taps do nothing while the label is "Save". When opened with the "isfromprofileactivity"
		// extra set, a fresh ProfileActivity is started with that flag false; otherwise the screen
		// simply finishes.
		findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!editbtn.getText().toString().equals("Save"))
				{
					Boolean isFromProfileActivity = getIntent().getExtras().getBoolean("isfromprofileactivity");
					if (isFromProfileActivity)
					{
						Intent intent = new Intent(TutorProfileActivity.this, ProfileActivity.class);
						intent.putExtra("isfromprofileactivity", false);
						TutorProfileActivity.this.startActivity(intent);

					}
					else
					 finish();
				}
			}
		});
		// Restores the snapshot taken when Edit was pressed. disablebtnclick runs while the label
		// still reads "Save", because it only resets backgrounds in that state; the label becomes
		// "Edit" afterwards.
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fullName.setText(oldEditTextValues.get(0).toString());
				city.setText(oldEditTextValues.get(1).toString());
				qualification.setText(oldEditTextValues.get(2).toString());
				school.setText(oldEditTextValues.get(3).toString());
				tutorBio.setText(oldEditTextValues.get(4).toString());
				experience.setText(oldEditTextValues.get(5).toString());
				userFullNameEdit.setText(userOldFullName);
				disablebtnclick();
				upImgBtn.setVisibility(View.VISIBLE);
				cancelBtn.setVisibility(View.INVISIBLE);
				editbtn.setText("Edit");
			}
		});
		// Keeps the keyboard from opening on entry, since the fields start read-only.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		disablebtnclick();
		// The button's label drives a two-state flow: "Edit" snapshots the fields and enters edit
		// mode, "Save" validates, sends changes and returns to read-only.
		editbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(editbtn.getText().equals("Edit"))
				{
					loadEditBtnValues(oldEditTextValues);
					cancelBtn.setVisibility(View.VISIBLE);
					upImgBtn.setVisibility(View.INVISIBLE);
					enableEditing();

				}
				else if(editbtn.getText().equals("Save"))
				{
                    // Chosen by the signed-in user's tutor flag, not by the loaded profile's
                    // "is_tutor".
                    if(User.getCurrent(getApplicationContext()).isTutor()){
                        final UserApi userApi = new UserApi(TutorProfileActivity.this);
                        // On success the returned "user" object is stored into the current User;
                        // no error callback is set for this request.
                        userApi.setCallback(new RestCallback() {

                            @Override
                            public void success(Object obj) {
                                JSONObject data = (JSONObject) obj;
                                User u = User.getCurrent(TutorProfileActivity.this);
                                u.saveDetails(data.optJSONObject("user"));
                            }
                        });

                        // A fresh User that carries only the values set on it below.
                        User uu = new User(getApplicationContext());

                        loadEditBtnValues(newEditTextValues);
                        // All six tutor fields must be non-blank after trimming; otherwise showErr
                        // marks the blank ones and edit mode stays on.
                        if (isFullNameValid() && isQualificationvalid() && istutBioValid() && isExperienceValid()
                                && isCityValid() && isSchoolValid()) {
                            // List equality compares index by index; for example, if only the bio
                            // changed, index 4 differs and the update is sent.
                            if ((!oldEditTextValues.equals(newEditTextValues))) {//user has changed something, then save to server

                                uu.setFullName(fullName.getText().toString());
                                uu.getTutorApplication().setHighestDegree(qualification.getText().toString());
                                uu.getTutorApplication().setAboutMe(tutorBio.getText().toString());
                                uu.getTutorApplication().setExperience(experience.getText().toString());
                                uu.getTutorApplication().setHomeCity(city.getText().toString());
                                uu.getTutorApplication().setSchool(school.getText().toString());
                                userApi.updateUserFullname(uu);

                                // The read-only bio view is updated at once instead of waiting for
                                // the response.
                                tutor_bio_TV.setText(tutorBio.getText().toString());
                            }
                            // As in Cancel, the label is still "Save" here so disablebtnclick
                            // restores the normal backgrounds before the label changes.
                            disablebtnclick();
                            upImgBtn.setVisibility(View.VISIBLE);
                            cancelBtn.setVisibility(View.INVISIBLE);
                            editbtn.setText("Edit");
                            // Both lists are emptied and the old list is refilled with the values
                            // just saved.
                            oldEditTextValues.clear();
                            newEditTextValues.clear();
                            loadEditBtnValues(oldEditTextValues);
                        } else {
                            showErr();
                        }
                    } else {
                        // Plain-user branch: only the name field is validated and sent.
                        final UserApi userApi = new UserApi(TutorProfileActivity.this);
                        userApi.setCallback(new RestCallback() {
                            @Override
                            public void success(Object obj) {
                                JSONObject data = (JSONObject) obj;
                                User u = User.getCurrent(TutorProfileActivity.this);
                                u.saveDetails(data.optJSONObject("user"));
                            }
                        });
                        User uu = new User(getApplicationContext());
                        uu.setFullName(userFullNameEdit.getText().toString());
                        // A blank or all-space name keeps edit mode on and is marked by showErr.
                        if (isUserFullNameValid()) {
                            String userNewName = userFullNameEdit.getText().toString();
                            // Sends the request only when the name actually changed compared with
                            // the loaded or last saved value.
                            if (!userOldFullName.equals(userNewName)) {
                                userApi.updateUserFullname(userFullNameEdit.getText().toString());
                                userOldFullName = userNewName;
                            }
                            disablebtnclick();
                            upImgBtn.setVisibility(View.VISIBLE);
                            cancelBtn.setVisibility(View.INVISIBLE);
                            editbtn.setText("Edit");
                        } else {
                            showErr();
                        }
                    }

				}
			}
		});

        // Edit, picture and skills controls appear only on the signed-in user's own profile. The
        // skills button's first visibility is overridden by the tutor check that follows, and this
        // block also overrides what disablebtnclick set earlier.
        if(User.getCurrent(getApplicationContext()).getId() == userID) {
            updateTutoringSkillsBtn.setVisibility(View.VISIBLE);
            editbtn.setVisibility(View.VISIBLE);
            updatePicture.setVisibility(View.VISIBLE);
            updateTutoringSkillsBtn.setVisibility(User.getCurrent(getApplicationContext()).isTutor()? View.VISIBLE: View.GONE);
        } else {
            updateTutoringSkillsBtn.setVisibility(View.GONE);
            editbtn.setVisibility(View.GONE);
            updatePicture.setVisibility(View.GONE);
        }

	}

	/**
	 * Same routing as the up button, but it runs after the default back handling and without the
	 * edit-mode check.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Boolean isFromProfileActivity = getIntent().getExtras().getBoolean("isfromprofileactivity");
		if (isFromProfileActivity)
		{
			Intent intent = new Intent(TutorProfileActivity.this, ProfileActivity.class);
			intent.putExtra("isfromprofileactivity", false);
			TutorProfileActivity.this.startActivity(intent);

		}
		else
			finish();
	}

	/**
	 * Appends the six values in the fixed order; it never clears the list, so callers clear it
	 * first when they need a fresh snapshot.
	 */
	public void loadEditBtnValues(ArrayList<String> list)
	{
		list.add(fullName.getText().toString());
		list.add(city.getText().toString());
		list.add(qualification.getText().toString());
		list.add(school.getText().toString());
		list.add(tutorBio.getText().toString());
		list.add(experience.getText().toString());
		
	}

	
	/**
	 * Puts the screen in read-only mode: fields disabled, bio typing blocked, the bio TextView
	 * shown instead of the EditText, and the skills button shown for tutors.
	 */
	public void disablebtnclick()
	{
		fullName.setEnabled(false);
		city.setEnabled(false);
		qualification.setEnabled(false);
		school.setEnabled(false);
		// The bio is blocked by dropping its KeyListener rather than disabling it; enableEditing
		// puts back the listener saved in onCreate.
		tutorBio.setKeyListener(null);
		experience.setEnabled(false);
		answersPosted.setEnabled(false);
		questionsAsked.setEnabled(false);
		userFullNameEdit.setEnabled(false);
		tutor_bio_TV.setVisibility(View.VISIBLE);
		tutorBio.setVisibility(View.GONE);
		// Uses the signed-in user's tutor flag; on someone else's profile the ownership check in
		// onCreate hides the button again afterwards.
		updateTutoringSkillsBtn.setVisibility(User.getCurrent(this).isTutor() ? View.VISIBLE : View.GONE);
		// Backgrounds are reset only when leaving edit mode, which is why callers change the label
		// only after calling this.
		if(editbtn.getText().equals("Save"))
		{
			fullName.setBackground(OriginalBG);
			city.setBackground(OriginalBG);
			qualification.setBackground(OriginalBG);
			school.setBackground(OriginalBG);
			tutorBio.setBackground(OriginalBG);
			experience.setBackground(OriginalBG);
			photo.setBackground(OriginalBG);
			userFullNameEdit.setBackground(OriginalBG);
		}

	}
	/**
	 * The label is set to "Save" first, which both marks edit mode and lets a later
	 * disablebtnclick restore backgrounds.
	 */
	public void enableEditing()
	{
		editbtn.setText("Save");
		photo.setEnabled(true);;
		fullName.setEnabled(true);
		city.setEnabled(true);
		qualification.setEnabled(true);
		school.setEnabled(true);
		tutorBio.setKeyListener(listner);
		experience .setEnabled(true);
		userFullNameEdit.setEnabled(true);
		fullName.setBackgroundResource(R.drawable.bg_edit_text_tutprofile);
		city.setBackgroundResource(R.drawable.bg_edit_text_tutprofile);
		qualification.setBackgroundResource(R.drawable.bg_edit_text_tutprofile);
		school.setBackgroundResource(R.drawable.bg_edit_text_tutprofile);
		tutorBio.setBackgroundResource(R.drawable.bg_edit_text_tutprofile);
		experience.setBackgroundResource(R.drawable.bg_edit_text_tutprofile);
		userFullNameEdit.setBackgroundResource(R.drawable.bg_edit_text_tutprofile);
		updateTutoringSkillsBtn.setVisibility(View.INVISIBLE);
		photo.setOnClickListener(this);
		// These read-only TextViews open pickers or the city popup through onClick instead of
		// taking typed text; disablebtnclick disables them again, so their taps act only while
		// editing.
		qualification.setOnClickListener(this);
		experience.setOnClickListener(this);
		city.setOnClickListener(this);
		tutor_bio_TV.setVisibility(View.GONE);
		tutorBio.setVisibility(View.VISIBLE);
	}

	private void updateProfilePic()
	{
        final File file = new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_PROFILE_PIC);
        // Removing an earlier capture means a camera that writes nothing leaves no file, so the
        // later decode gives null instead of the old picture.
        if (file.exists())
            file.delete();

        // Determine Uri of camera image to  save.
        mCameraStore = Uri.fromFile(file);

        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for(ResolveInfo res : listCam) {
            final Intent intent = new Intent(captureIntent);
            // An explicit component makes each camera app appear as its own entry in the chooser.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraStore);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);


        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Picture From");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        startActivityForResult(chooserIntent, REQUEST_CODE_PROFILE_PIC);
	}

    /**
     * isCamera starts true. A null result intent counts as camera; an intent whose action is
     * ACTION_IMAGE_CAPTURE is camera; an intent with no action but a data Uri, as a gallery pick
     * returns, is not.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PROFILE_PIC:
                if (resultCode == Activity.RESULT_OK) {
                    boolean isCamera = true;
                    if (data != null ) {
                        String action = data.getAction();
                        if (action != null) {
                            isCamera = data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        } else if (data.getData() != null) {
                            isCamera = false;
                        }
                    }

                    Uri selectedImageUri;
                    if (isCamera) {
                        selectedImageUri = mCameraStore;
                    } else if (data != null) selectedImageUri = data.getData();
					else selectedImageUri = null;

                    // Camera pictures are decoded from the capture file and gallery picks from
                    // their content Uri; either way the processed image is written to the capture
                    // path.
                    File f = getImageFile(mCameraStore.getPath(), isCamera ? BitmapFactory.decodeFile(mCameraStore.getPath()) : getBitmapFromUri(selectedImageUri), isCamera);
                    uploadToServer(User.getCurrent(this), f);
                }
                break;
        }
        // Forwarded for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Decodes through a read-only file descriptor on the content Uri; returns null when the Uri
	 * cannot be opened or the data is not a decodable image.
	 */
	private Bitmap getBitmapFromUri(Uri selectedImageUri) {
		ParcelFileDescriptor parcelFileDescriptor = null;
		Bitmap image = null;
		try {
			parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImageUri, "r");
			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
			image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
			parcelFileDescriptor.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Crops to a square, rotates camera images if needed, writes the result to path and recycles
	 * every bitmap involved. result may be the same object as cropped, hence the isRecycled
	 * checks. A picture that could not be read (a null bitmap) gives no file, so nothing is uploaded.
	 */
	private File getImageFile(String path, Bitmap bitmap, boolean isCapturedImage) {
		if (bitmap == null) return null;
		// Crop the bitmap to a square shape.
		Bitmap cropped = Util.cropToSquare(bitmap);
		Bitmap result = cropped;

		// Rotate the cropped image if the original camera image is in landscape.
		if(isCapturedImage) {
			// Orientation is judged from the uncropped bitmap's shape, not from image metadata: a
			// 4000x3000 capture gets a 90-degree turn, a 3000x4000 one does not.
			Matrix matrix = getOrientationMatrix(bitmap);
			if (matrix != null) {
				result = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), matrix, true);
			}
		}

		File f = new File(path);
		if(f.exists()){
			f.delete();
		}

		Util.saveBitmapToFile(result, f, false);

		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}
		if (!cropped.isRecycled()) {
			cropped.recycle();
		}
		if (result != null && !result.isRecycled()) {
			result.recycle();
		}

		return f;
	}

	/**
	 * Returns a 90-degree rotation only when the bitmap is wider than tall; a portrait or square
	 * bitmap, or null, gives null, meaning no rotation.
	 */
	private Matrix getOrientationMatrix(Bitmap bitmap) {
		if(bitmap != null){
			Log.d(".Exampl", "Bitmap w = " + bitmap.getWidth());
			Log.d(".Exampl", "Bitmap h = " + bitmap.getHeight());
			if(bitmap.getWidth() > bitmap.getHeight()){
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				return matrix;
			}
		}

		return null;
	}

	/**
	 * On success the returned user is stored into the given User, the header image reloads from
	 * the stored avatar, and the drawer list is refreshed; no error callback is set.
	 */
	private void uploadToServer(final User current, File f) {
		final UserApi api = new UserApi(TutorProfileActivity.this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				JSONObject data = (JSONObject) obj;
				current.saveDetails(data.optJSONObject("user"));
				setProfileHeader();
				refreshDrawerList(current);
			}
		});
		api.updateAvatar(current, f);
	}

	/**
	 * Reads the avatar from the stored current user, so it reflects whatever saveDetails just
	 * wrote; with no avatar the image and spinner are left as they are.
	 */
	private void setProfileHeader() {
		User current = User.getCurrent(this);
		ImageView profileImageview = (ImageView) findViewById(R.id.photo);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

		if(!Util.isEmpty(current.getAvatar())){
			ImageLoaderUtil.displayImage(profileImageview, progressBar, current.getAvatar());
		}
	}
	/**
	 * Checks all seven fields whatever the profile type: a blank field gets a red hint and the
	 * error background, a filled one gets the original background back. Since a blank field shows
	 * its hint, the red hint is what the user sees.
	 */
	private void showErr() {
		if(!isUserFullNameValid())
		{
			userFullNameEdit.setHint("Enter Userame");
			userFullNameEdit.setHintTextColor(Color.RED);
			userFullNameEdit.setBackgroundResource(R.drawable.bg_editbox_err);
		}else userFullNameEdit.setBackground(OriginalBG);
		
		if (!isFullNameValid())
		{
			fullName.setHint("Enter Userame");
			fullName.setHintTextColor(Color.RED);
			fullName.setBackgroundResource(R.drawable.bg_editbox_err);
		}else fullName.setBackground(OriginalBG);
		if(!isQualificationvalid())
		{
			qualification.setHint("Enter Qualification");
			qualification.setHintTextColor(Color.RED);
			qualification.setBackgroundResource(R.drawable.bg_editbox_err);
		
		}else qualification.setBackground(OriginalBG);
		if(!istutBioValid())
		{
			tutorBio.setHint("Enter Bio");
			tutorBio.setHintTextColor(Color.RED);
			tutorBio.setBackgroundResource(R.drawable.bg_editbox_err);
		}else tutorBio.setBackground(OriginalBG);
		if(!isSchoolValid())
		{
			school.setHint("Enter School");
			school.setHintTextColor(Color.RED);
			school.setBackgroundResource(R.drawable.bg_editbox_err);
		}else school.setBackground(OriginalBG);
		
		if(!isExperienceValid())
		{
			experience.setHint("Enter Experience");
			experience.setHintTextColor(Color.RED);
			experience.setBackgroundResource(R.drawable.bg_editbox_err);
		}else experience.setBackground(OriginalBG);
		if(!isCityValid())
		{
			city.setHint("Enter City");
			city.setHintTextColor(Color.RED);
			city.setBackgroundResource(R.drawable.bg_editbox_err);
		}else city.setBackground(OriginalBG);
		
	}
	/**
	 * Each validator accepts text that is non-empty after trimming: "  " fails, " a " passes.
	 */
	private boolean isUserFullNameValid() {
		return !(TextUtils.isEmpty(userFullNameEdit.getText().toString().trim()));
	}
	private boolean isExperienceValid() {
		return !(TextUtils.isEmpty(experience.getText().toString().trim()));
	}
	private boolean istutBioValid() {
		return !(TextUtils.isEmpty(tutorBio.getText().toString().trim()));
	}
	private boolean isFullNameValid() {
		return !(TextUtils.isEmpty(fullName.getText().toString().trim()));
	}
	private boolean isQualificationvalid() {
		return !(TextUtils.isEmpty(qualification.getText().toString().trim()));
	}
	private boolean isSchoolValid() {
		return !(TextUtils.isEmpty(school.getText().toString().trim()));
	}
	public boolean isCityValid() {
		return !(TextUtils.isEmpty(city.getText().toString().trim()));
	}
    /**
     * Reads and parses the asset off the main thread with progress shown meanwhile, then builds or
     * reshows the popup on the main thread in onPostExecute.
     */
    private void loadCities() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("Loading Cities...");
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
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
     * Toggles both the colour and the listener; with a null listener a tap on submit does nothing.
     */
    private void enableSubmit(boolean enable) {
        mLocationSubmit.setBackgroundColor(enable? getResources().getColor(R.color.button_bg_indigo): getResources().getColor(R.color.bg_disabled));
        mLocationSubmit.setOnClickListener(enable? this: null);
        mLocationSubmit.refreshDrawableState();
    }

    /**
     * The popup is built only once per activity; later calls just show it again, and its search
     * box keeps its earlier text rather than the newly seeded selection.
     */
    private void showEditLocation(JSONObject json) {
        Log.d(".Exampl", "showEditLocation()");

        if (mEditLocation == null) {
            if (mCurrentCountryName == null) mCurrentCountryName = Locale.getDefault().getDisplayCountry();
            JSONArray array;
            try {
                // json is never null here because loadCitiesList falls back to an empty object; a
                // missing country key then gives an empty list.
                array = json.getJSONArray(mCurrentCountryName);
            } catch (JSONException e) {
                e.printStackTrace();
                array = new JSONArray();
            }

            // The city list is cached in DataHolder, so the asset's contents and the first seeded
            // selection are reused on later builds.
            if(DataHolder.getInstance().getCitiesList() == null) {
                mCityStateList = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    mCityStateList.add(array.optString(i));
                }

                // mSelectedLocation is at least "" here because the city tap, the only path into
                // loadCities, always sets it.
                if(!mSelectedLocation.isEmpty()){
                    mCityStateList.add(mSelectedLocation);
                }

                DataHolder.getInstance().setCitiesList(mCityStateList);
            } else {
                mCityStateList = DataHolder.getInstance().getCitiesList();
            }

            View v = getLayoutInflater().inflate(R.layout.view_location_edit, null);
            mLocationSubmit = (Button) v.findViewById(R.id.submit);
            mEditBoxLocation = (EditText) v.findViewById(R.id.edit_location);
            mEditBoxLocation.setText(mSelectedLocation);
            // The watcher is attached after the initial text is set, so filtering and submit
            // toggling start with the user's first edit; until then submit keeps the listener set
            // below.
            mEditBoxLocation.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filter(s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty search box turns submit off, so goBack never receives an empty
                    // typed value from it.
                    enableSubmit(s != null && !s.toString().isEmpty());
                }
            });
            mSearchListview = (ListView) v.findViewById(R.id.search_list);
            SearchListAdapter adapter = new SearchListAdapter(this, mCityStateList);
            mSearchListview.setAdapter(adapter);
            mSearchListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is taken from the adapter, which holds the filtered list, so the
                    // position matches what is shown. Setting the text also fires the watcher,
                    // which narrows the list to that name.
                    mSelectedLocation = (String) parent.getAdapter().getItem(position);
                    mEditBoxLocation.setText(mSelectedLocation);
                }
            });

            mLocationSubmit.setOnClickListener(this);

            // Full-screen and focusable so the search box can take keyboard input.
            mEditLocation = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mEditLocation.setContentView(v);
            mEditLocation.setFocusable(true);
        }

        if (!mEditLocation.isShowing()) {
            // Shown through a post on the root view, which is also the anchor whose window the
            // popup attaches to.
            this.mView.post(new Runnable() {
                @Override
                public void run() {
                    mEditLocation.showAtLocation(TutorProfileActivity.this.mView, Gravity.NO_GRAVITY, 0, 0);
                    Log.d(".Exampl", "showEditLocation() - shown");
                }
            });
        }
    }

    /**
     * Case-insensitive substring match in the default locale: "san" keeps both "San Jose" and
     * "Pleasanton". mCityStateList is untouched, and an empty query matches every entry, so
     * clearing the box shows all cities again.
     */
    private void filter(CharSequence s) {
        ArrayList<String> tempCityStateList = new ArrayList<String>();
        for(String cityState: mCityStateList){
            if(cityState.toLowerCase(Locale.getDefault()).contains(s.toString().toLowerCase(Locale.getDefault()))){
                tempCityStateList.add(cityState);
            }
        }

        SearchListAdapter adapter = (SearchListAdapter) mSearchListview.getAdapter();
        adapter.setItems(tempCityStateList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the whole asset into a buffer sized by available(), decodes it as UTF-8 and parses it;
     * on an IO or JSON error it returns an empty object, which leads to an empty city list.
     */
    private JSONObject loadCitiesList() {
        InputStream is = null;
        try {
            is = getAssets().open("country_cities.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String jsonText = new String(buffer, "UTF-8");
            return new JSONObject(jsonText);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return new JSONObject();
    }

    @Override
	public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.experience:
                final String[] experience_list = getResources().getStringArray(R.array.demo_experience_list);
                Util.showPickerDialog(this, "Years of Tutoring", experience_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        experience.setText(experience_list[i]);
                        dialogInterface.dismiss();
                    }
                });
                break;
            // Takes whatever is in the search box, so typed text not in the list is accepted too,
            // then goBack closes the popup.
            case R.id.submit:
                if(mEditBoxLocation != null) mSelectedLocation = mEditBoxLocation.getText().toString();
                goBack();
                break;
            // Passes the current field values, edited or not, to the skills screen, with "from"
            // set to "editTutoring".
            case R.id.button_update_tutoring_skills:
                Intent intent = new Intent(this, SelectSkillsActivity.class);
                intent.putExtra("homeCity", city.getText().toString());
                intent.putExtra("aboutMe", tutorBio.getText().toString());
                intent.putExtra("experience", experience.getText().toString());
                intent.putExtra("highestDegree", qualification.getText().toString());
                intent.putExtra("school", school.getText().toString());
                intent.putExtra("from", "editTutoring");
                startActivity(intent);
                break;
			case R.id.update_profile_pic:
				updateProfilePic();
				break;
            case R.id.qualification:
                final String[] degree_list = getResources().getStringArray(R.array.demo_degree_list);
                Util.showPickerDialog(this, "Highest Level Of Education", degree_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        qualification.setText(degree_list[i]);
                        dialogInterface.dismiss();
                    }
                });
                break;
			// A blank city or the text "Not Found!" seeds an empty selection, so it is neither
			// shown in the search box nor added to the city list.
			case R.id.city:
                mSelectedLocation = city.getText().toString();
                if(mSelectedLocation == null || mSelectedLocation.isEmpty() || mSelectedLocation.equals("Not Found!")) mSelectedLocation = "";
                loadCities();
                break;
        }
	}

    public void dismissEditLocationScreen() {
        if (mEditLocation != null) mEditLocation.dismiss();
    }

    public boolean isShowingEditLocation() {
        return mEditLocation != null && mEditLocation.isShowing();
    }

    /**
     * With the popup showing it is closed and a non-empty selection is copied to the city field;
     * an empty selection leaves the field unchanged. With no popup showing the screen finishes.
     */
    private void goBack() {
        if(isShowingEditLocation()){
            dismissEditLocationScreen();
            if (!mSelectedLocation.isEmpty()) city.setText(mSelectedLocation);
        } else {
            finish();
        }
    }
}
