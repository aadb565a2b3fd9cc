/*
 * Profile editing screen inside FLMainActivity: it sizes a header and avatar from the shorter
 * screen side and collects a photo, names, a gender label and a birth date. A photo chosen from
 * the camera or the gallery returns through onActivityResult, which centre-crops it to 300 by 300,
 * applies EXIF rotation and shows it on profilPictureButton. The navbar OK title runs okAction,
 * which shows the loader and starts EditTask; the task reads the views, maps labels to codes and
 * calls FLWebservices.editProfil. On status 0 the sent values and the returned image go to the
 * default SharedPreferences. currentDate is shared by the picker, its listener and EditTask.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLSettingsButton;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLProfilFragment extends Fragment
{
	
	// Activity
	private FLMainActivity activity;
	
	
	// Global
	private ImageView profilPictureButton;
	private ImageView profilPictureImageView;
	private EditText profilPrenomEditText;
	private EditText profilNomEditText;
	private TextView profilGenreTextView;
	private TextView profilDateTextView;
	/**
	 * Birth date the picker opens on and EditTask formats; it starts seven years before now and is
	 * replaced on each pick.
	 */
	private Date currentDate;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a camera result from a gallery one.
	 */
	private final int PICK_FROM_CAMERA = 2;
	private final int PICK_FROM_FILE = 3;
	/**
	 * Holds the camera target file URI between pictureAction and onActivityResult; for gallery
	 * results it is replaced by the returned content URI.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Selects which view EditTask uploads: profilPictureImageView when true, profilPictureButton
	 * when false; choosing a photo sets it back to false.
	 */
	private boolean isFacebookAvatar = false;
	
	
	@Override
    public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast requires the host to be FLMainActivity; any other activity makes it throw
		// ClassCastException.
		this.activity = ((FLMainActivity)activity);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflated with no parent, so the layout root gets no layout params from container.
		return inflater.inflate(R.layout.fragment_profil, null);
	}
	
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
        // construct needs getView(), which exists once onCreateView has returned, so it runs here;
        // the default date is set first so the picker has a start value.
        super.onActivityCreated(savedInstanceState);
        
        // init date
        Calendar cal = Calendar.getInstance();
        // Opened in any year Y, the picker first shows the same day in year Y minus 7.
        cal.add(Calendar.YEAR, -7);
        this.currentDate = cal.getTime();
        
        // init up
        this.construct();
        
        // init navbar
        this.initNavbar();
	}
	
	
	public void initNavbar()
	{
		this.activity.setBackButtonHidden(false, false);
        // The right title reads the platform OK string upper-cased with French rules, and tapping
        // it submits through okAction.
        this.activity.setRightTitle(this.getResources().getString(android.R.string.ok).toUpperCase(Locale.FRANCE));
        this.activity.setRightButtonHidden(false);
        this.activity.setShareHidden(true);
        
        this.activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
        
        this.activity.getNavRightTitleTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okAction();
			}
		});
	}
	
	
	
	// Construct
	private void construct()
	{
		// header
		DisplayMetrics metrics = activity.getMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// Header and avatar sizes are scaled from the shorter screen side against a 320-unit base,
		// so they match in both orientations. Example: 1080 by 1920 gives minSize 1080, header 675
		// and parent header 816 after integer division.
		int minSize = Math.min(width, height);
		
		int headerHeight = minSize * 200 / 320;
		ImageView profilHeaderImageView = (ImageView)this.getView().findViewById(R.id.profilHeaderImageView);
		((RelativeLayout.LayoutParams)profilHeaderImageView.getLayoutParams()).height = headerHeight;
		profilHeaderImageView.requestLayout();
		
		int parentHeaderHeight = minSize * 242 / 320;
		RelativeLayout profilParentHeader = (RelativeLayout)this.getView().findViewById(R.id.profilParentHeader);
		profilParentHeader.getLayoutParams().height = parentHeaderHeight;
		profilParentHeader.requestLayout();
		
		
		// picture
		this.profilPictureButton = (ImageView)this.getView().findViewById(R.id.profilPictureButton);
		this.profilPictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pictureAction();
			}
		});
		
		this.profilPictureImageView = (ImageView)this.getView().findViewById(R.id.profilPictureImageView);
		// Both the placeholder button and the image view open the same chooser, whichever of them
		// is visible.
		this.profilPictureImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pictureAction();
			}
		});
		
		// Example with minSize 1080: 1080*42/320 gives 141 and a bottom margin of 70; both avatar
		// views get the same size so either can be shown in place.
		int pictureSize = minSize * 42 / 320;
		((RelativeLayout.LayoutParams)this.profilPictureButton.getLayoutParams()).height = pictureSize;
		((RelativeLayout.LayoutParams)this.profilPictureButton.getLayoutParams()).width = pictureSize;
		((RelativeLayout.LayoutParams)this.profilPictureButton.getLayoutParams()).bottomMargin = pictureSize / 2;
		
		((RelativeLayout.LayoutParams)this.profilPictureImageView.getLayoutParams()).height = pictureSize;
		((RelativeLayout.LayoutParams)this.profilPictureImageView.getLayoutParams()).width = pictureSize;
		((RelativeLayout.LayoutParams)this.profilPictureImageView.getLayoutParams()).bottomMargin = pictureSize / 2;
		
		this.profilPictureButton.requestLayout();
		this.profilPictureImageView.requestLayout();
		
		
		// facebook button
		FLSettingsButton profilFacebookButton = (FLSettingsButton)this.getView().findViewById(R.id.profilFacebookButton);
		profilFacebookButton.init(this.activity, R.drawable.picto_facebook, this.getResources().getString(R.string.utilisez_infos_facebook), FLSettingsButton.FLSettingButtonType.TypeNormal);
		// Taps go to facebookAction; switchAction is required by the listener interface but
		// ignores the switch state.
		profilFacebookButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
			@Override
			public void clickAction(FLSettingsButton button) {
				facebookAction();
			}
			@Override
			public void switchAction(FLSettingsButton button, boolean isOn) {
				// empty
			}
		});
		
		
		// edittexts
		this.profilPrenomEditText = (EditText)this.getView().findViewById(R.id.profilPrenomEditText);
		this.profilNomEditText = (EditText)this.getView().findViewById(R.id.profilNomEditText);
		
		
		// genre
		this.profilGenreTextView = (TextView)this.getView().findViewById(R.id.profilGenreTextView);
		this.profilGenreTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				genreAction();
			}
		});
		
		
		// date
		this.profilDateTextView = (TextView)this.getView().findViewById(R.id.profilDateTextView);
        this.profilDateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateAction();
			}
		});
	}
	
	
	
	////////////////
	// ACTION
	////////////////
	
	private void pictureAction()
	{
		// hide keyboard
		FLUtils.hideKeyboard(this.activity, this.profilNomEditText);
		// Both name fields are asked to hide the keyboard, since either may hold focus; the same
		// pair runs before every dialog.
		FLUtils.hideKeyboard(this.activity, this.profilPrenomEditText);
		
		// camera the avatar
		final CharSequence[] items;
		// Without a camera the list holds only the library item, so index 0 means different
		// actions; onClick therefore compares the chosen label text rather than the index.
		if (FLUtils.isCameraAvailable(this.activity)) 
		{
			items = new CharSequence[] {
					this.getResources().getString(R.string.prendre_nouvelle_photo),
					this.getResources().getString(R.string.choisir_bibliotheque) };
		}
		else 
		{
			items = new CharSequence[] {
					this.getResources().getString(R.string.choisir_bibliotheque) };
		}
		
		
		// the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		
		builder.setTitle(this.getResources().getString(R.string.photo_profil));
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int item) 
			{	
				if(items[item].toString().contentEquals(getResources().getString(R.string.prendre_nouvelle_photo)))
				{
					// take a picture
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Hint extra for the capture app with value 1; the result handling does not
					// depend on it.
					intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
					
					File file = getTmpFile();
					// The URI is kept in a field because the camera result returns no path.
					// onActivityResult reads the file back from this URI; the camera gets a
					// content URI of the same file.
					mImageCaptureUri = Uri.fromFile(file);
					
					try 
					{
						// If building the content URI or launching the camera throws, the user
						// sees the error alert instead of a crash, and mImageCaptureUri keeps the
						// tmp file path.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, FLUtils.getTmpFileUri(activity, file));
						intent.putExtra("return-data", true);
						startActivityForResult(intent, PICK_FROM_CAMERA);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						showAlert(getResources().getString(R.string.photo_profil), getResources().getString(R.string.erreur));
					}
				}
				else
				{
					// from gallery
					Intent intent = new Intent();
					
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					// EXTRA_LOCAL_ONLY asks for images on the device; the chooser result comes
					// back under PICK_FROM_FILE with the image URI in data.
					startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
				}
			}
		}).show();
	}
	
	
	private void okAction()
	{
		// hide keyboard
		FLUtils.hideKeyboard(this.activity, this.profilNomEditText);
		FLUtils.hideKeyboard(this.activity, this.profilPrenomEditText);
		
		// show loader
		this.activity.updateLoader(true);
		
		// start the task
		new EditTask().startTask();
	}
	
	
	private void genreAction()
	{
		// hide keyboard
		FLUtils.hideKeyboard(this.activity, this.profilNomEditText);
		FLUtils.hideKeyboard(this.activity, this.profilPrenomEditText);
		
		
		// items groups
		final CharSequence[] items = {
				this.getResources().getString(R.string.femme),
				this.getResources().getString(R.string.homme),
				this.getResources().getString(R.string.transgenre),
				this.getResources().getString(R.string.non_defini) };
		
		// the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		
		builder.setTitle(this.getResources().getString(R.string.genre));
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The label itself is stored in the text view; EditTask later maps it back to a
				// code by comparing with the same strings, so the two lists must stay in step.
				profilGenreTextView.setText(items[item].toString());
				// Dark gray marks the field as filled once a value is chosen.
				profilGenreTextView.setTextColor(getResources().getColor(R.color.dark_gray));
			}
		})
		.show();
	}
	
	
	private void dateAction()
	{
		// hide keyboard
		FLUtils.hideKeyboard(this.activity, this.profilNomEditText);
		FLUtils.hideKeyboard(this.activity, this.profilPrenomEditText);
		
		Calendar calendar = Calendar.getInstance();
        // Falls back to the current date if no date is set.
        if (this.currentDate != null)
            calendar.setTime(this.currentDate);
		
      
		// show the datepicker dialog
		DatePickerDialog datePickerDialog;
		// API levels below 11 get the default dialog theme; newer ones use the holo light theme.
		if (Build.VERSION.SDK_INT < 11)
		{
			datePickerDialog = new DatePickerDialog(this.activity, mDatesetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		} 
		else
		{
			datePickerDialog = new DatePickerDialog(this.activity, AlertDialog.THEME_HOLO_LIGHT, mDatesetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		
		datePickerDialog.show();
	}
	
	
	private void facebookAction()
	{
		// hide keyboard
		FLUtils.hideKeyboard(this.activity, this.profilNomEditText);
		FLUtils.hideKeyboard(this.activity, this.profilPrenomEditText);
	}
	
	
	
	////////////////////
	// DATE PICKER
	////////////////////

    private DatePickerDialog.OnDateSetListener mDatesetListener = new DatePickerDialog.OnDateSetListener() {
        
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	// Return date
        	String returnYear = String.valueOf(year);
        	String returnMonth = "";
        	String returnDay = "";
        	
        	// monthOfYear is zero-based, hence the +1, and both parts are zero-padded to two
        	// digits for the yyyyMMdd parse. Example: monthOfYear 2 and dayOfMonth 5 give "03" and
        	// "05".
        	if (monthOfYear + 1 < 10)
            	returnMonth = "0" + String.valueOf(monthOfYear + 1);
            else returnMonth = String.valueOf(monthOfYear + 1);
        	
        	if (dayOfMonth < 10)
            	returnDay = "0" + String.valueOf(dayOfMonth);
            else returnDay = String.valueOf(dayOfMonth);
        	
        	
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        	try 
        	{
        		currentDate = dateFormat.parse(returnYear + returnMonth + returnDay);
        	} 
        	catch (Exception e) 
        	{
        		// On a parse failure currentDate falls back to now, so it is not left null.
        		currentDate = new Date();
        	}
        	
        	
        	// Text date
            String textPattern = "dd MMMM yyyy";
            // The display text uses the device default locale for the month name: day, full month
            // name, four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat(textPattern);
            String dateTxt=sdf.format(currentDate);

            profilDateTextView.setText(dateTxt);
            profilDateTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        }
    };
    
    
    
    /////////////////////
    // EDIT TASK
    /////////////////////
    
    private class EditTask extends FLAsyncTask
    {
    	// Web
    	String prenom = "";
    	String nom = "";
    	String genre = "";
    	String birth = "";
    	JSONObject editObject = null;
    	
    	@Override
    	protected Void doInBackground(Void... params) 
    	{
    		try
    		{
    			// picture
    			Bitmap bitmap = null;
    			if (isFacebookAvatar)
				{
    				// The upload bitmap is taken from the displayed view's drawing cache rather
    				// than from the cropped bitmap, so it reflects the view's current content.
    				profilPictureImageView.buildDrawingCache();
    				bitmap = profilPictureImageView.getDrawingCache();
				}
    			else
    			{
    				profilPictureButton.buildDrawingCache();
    				bitmap = profilPictureButton.getDrawingCache();
    			}
    			
    			
    			// name and first name
    			prenom = profilPrenomEditText.getText().toString();
    			nom = profilNomEditText.getText().toString();
    			
    			
    			// genre
    			String mGenre = profilGenreTextView.getText().toString();
    			
    			
    			// Display labels are mapped to the codes sent to the server. "Not defined" and the
    			// untouched placeholder map to an empty string, which is not sent.
    			if (mGenre.contentEquals(getResources().getString(R.string.homme)))
    				mGenre = "H";
    			
    			if (mGenre.contentEquals(getResources().getString(R.string.femme)))
    				mGenre = "F";
    			
    			if (mGenre.contentEquals(getResources().getString(R.string.transgenre)))
    				mGenre = "T";
    			
    			if (mGenre.contentEquals(getResources().getString(R.string.non_defini)))
    				mGenre = "";
    			
    			if (mGenre.contentEquals(getResources().getString(R.string.genre)))
    				mGenre = "";
    			
    			genre = mGenre;
    			
    			// date
    			String myDate = profilDateTextView.getText().toString();
    			
    			// The date is only reformatted to yyyy-MM-dd once the user has picked one. An
    			// empty text or the placeholder label gives an empty birth date, which is not sent.
    			if (myDate.length() > 0 && !myDate.contentEquals(getResources().getString(R.string.date_naissance)))
    			{
	    			// Formats currentDate rather than the displayed text, so the locale-dependent
	    			// label never has to be parsed back.
	    			SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
	    			myDate = mFormat.format(currentDate);
    			}
    			else
    				myDate = "";
    			birth = myDate;
    			
    			
    			// edit profil
    			editObject = FLWebservices.editProfil(activity, nom, prenom, bitmap, genre, birth, null, null);
    			
    		}
    		catch(Exception e){}
    		
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) 
    	{
    		// hide loader
    		activity.updateLoader(false);
    		
    		// parse response
			if (this.editObject != null)
			{
				// -1 stands for a missing or unreadable status; only 0 counts as success, anything
				// else falls through to the error alert.
				int status = -1;
				try 
				{
					if (this.editObject.has("status"))
						status = this.editObject.getInt("status");
				} 
				catch (Exception e) {}
					
				
				if (status == 0)
				{
					// Empty when the reply has no image field, and that empty value is still
					// written to preferences.
					String image = "";
					
					try 
					{
						if (this.editObject.has("image"))
							image = this.editObject.getString("image");
					}
					catch (Exception e) {}
					
					// save all infos
					SharedPreferences.Editor dataEdit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					dataEdit.putString("image", image);
					dataEdit.putString("prenom", this.prenom);
					dataEdit.putString("nom", this.nom);
					dataEdit.putString("genre", this.genre);
					dataEdit.putString("birth", this.birth);
					// commit writes synchronously and runs before the isAdded check.
					dataEdit.commit();
					
					// The profile is kept even when the user left the screen before the reply.
					if (!isAdded())
						return ;
					
					// show alert
					String title = getResources().getString(R.string.profil);
					String message = getResources().getString(R.string.modification_succes);
					
					// Navigates back first and then shows the alert through the activity, so the
					// message appears over the previous screen.
					activity.back(true);
					showAlert(title, message);
						
					return ;
				}
			}
			
			// Reached for a null reply, a missing status or a non-zero status; getResources needs
			// the fragment attached, hence the check.
			if (!isAdded())
				return ;
			
			// show alert
			String title = getResources().getString(R.string.modification_impossible);
			String message = getResources().getString(R.string.erreur);
			showAlert(title, message);
    	}
    }
    
    
    
    //////////////////
    // TOOLS
    //////////////////
    
    private void showAlert(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		
		builder.setTitle(title)
		.setMessage(message)
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
  		    	 // cancel only dismisses the dialog; no other action is tied to the OK button.
  		    	 dialog.cancel();
            }
        })
        .show();
	}
    
    
    /**
     * Returns the DATA column for a content URI, or null when the query gives no cursor, no row or
     * no such column. The result can also be null when that column has no value.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
		return FLUtils.getRealPathFromURI(this.getActivity(), contentUri);
	}
    
    
    private File getTmpFile()
    {
    	
    	// Creates the tmp directory if needed, then reuses the one fixed name tmp.png, so each
    	// capture targets the same path. If createNewFile fails the File is still returned and the
    	// camera launch goes ahead with it.
    	File rdir = new File(FLUtils.TMP_PATH);
    	if(!rdir.exists()){
    		rdir.mkdirs();
    	}
    	
    	
    	File tmpFile = new File(FLUtils.TMP_PATH + "tmp.png");
    	if(!tmpFile.exists()){
    		try {
				tmpFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return tmpFile;
    }
    
    
    
    ////////////////////////
	// ON ACTIVITY RESULT
	////////////////////////
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// only picture requests that bring a picture are handled, not a cancelled camera or gallery
		if ((requestCode != PICK_FROM_CAMERA && requestCode != PICK_FROM_FILE) || resultCode != Activity.RESULT_OK)
			return ;
		
		// for camera
		String filePath = null;
		if (requestCode == PICK_FROM_CAMERA)
		{
			// The camera writes to the file chosen in pictureAction, so its path is read from the
			// stored URI and data is not needed.
			filePath = mImageCaptureUri.getPath();
		}
				
		else // for galery
		{
			if (data == null)
				return ;
			
			mImageCaptureUri = data.getData();
			// Gallery content URIs are resolved to a file path for ExifInterface; when no DATA
			// path comes back, the URI's own path is tried.
			filePath = this.getRealPathFromURI(mImageCaptureUri);
			
			if (filePath == null)
				filePath = mImageCaptureUri.getPath();
		}
        
        // On an empty path nothing is loaded and the tmp cleanup below is skipped.
        if (filePath == null || filePath.length() == 0)
        	return ;
        
        // rotation exif
        int rotate = 0;
        try 
        {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            
            // Only the three rotation tags map to an angle; normal, mirrored and unknown
            // orientations keep 0. An unreadable EXIF block is logged and the image is used
            // unrotated.
            switch (orientation) 
            {
		        case ExifInterface.ORIENTATION_ROTATE_270:
		            rotate = 270;
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_180:
		            rotate = 180;
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_90:
		            rotate = 90;
		            break;
	        }
        } 
        catch (IOException e) 
        {
        	Log.v("FLProfilFragment", "Can't read exif " + e.getMessage());
        }
        
  
        try
        {		        
			ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
			// The crop below runs only when both sides are at least 300; otherwise the loaded
			// bitmap is kept whole.
			Bitmap bitmap = FLUtils.loadResizedBitmap(filePath, 300, 300, false);
			
			int originalHeight = bitmap.getHeight();
			int originalWidth = bitmap.getWidth();
			
			
			if (originalWidth >= 300 && originalHeight >= 300)
			{
		        // crop a landscape
		        if(originalWidth > originalHeight)
		        {
		        	// Landscape example: 400 by 300 gives marginLeft 50 and marginTop 0, so the
		        	// 300 square starts at (50,0).
		        	int marginLeft = ((bitmap.getWidth() - 300) / 2);
		        	int marginTop = (bitmap.getHeight() - 300);
		        	if (marginTop > 0)
		        	{
		        		bitmap = Bitmap.createBitmap(bitmap, marginLeft, marginTop/2, 300, 300, null, false);
		        	} else {
		        		bitmap = Bitmap.createBitmap(bitmap, marginLeft, 0, 300, 300, null, false);
		        	}
		        }
		        
		        // crop a portrait
		        if(originalWidth < originalHeight)
		        {
		        	// Portrait example: 300 by 450 gives marginLeft 0 and marginTop 75, so the
		        	// square starts at (0,75).
		        	int marginLeft = (bitmap.getWidth() - 300);
		        	int marginTop = ((bitmap.getHeight() - 300) / 2);
		        	if (marginLeft > 0)
		        	{
		        		bitmap = Bitmap.createBitmap(bitmap, marginLeft/2, marginTop, 300, 300, null, false);
		        	} else {
		        		bitmap = Bitmap.createBitmap(bitmap, 0, marginTop, 300, 300, null, false);
		        	}
		        }
		        
		        // crop a square
		        if(originalWidth == originalHeight)
		        {
		        	// Square example: 360 by 360 gives margins of 60, halved to 30 each, which
		        	// centres the 300 square.
		        	int marginLeft = (bitmap.getWidth() - 300);
		        	int marginTop = (bitmap.getHeight() - 300);
		        	
		        	if (marginTop > 0)
		        		marginTop = marginTop / 2;
		        	else marginTop = 0;
		        	
		        	if (marginLeft > 0)
		        		marginLeft = marginLeft / 2;
		        	else marginLeft = 0;
		        	
		        	bitmap = Bitmap.createBitmap(bitmap, marginLeft, marginTop, 300, 300, null, false);
		        }
			}
			
	        
	        
	        Matrix matrix = new Matrix();
	        // Rotation runs after the crop, with filtering on; an angle of 0 leaves the pixels
	        // unrotated.
	        matrix.postRotate(rotate);
	        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	        bitmap.compress(Bitmap.CompressFormat.PNG, 90, mByteArrayOutputStream);
	        
	        // set the picture
	        this.profilPictureImageView.setVisibility(View.GONE);
			this.profilPictureButton.setVisibility(View.VISIBLE);
			this.profilPictureButton.setImageBitmap(bitmap);
			this.isFacebookAvatar = false;
        }
        catch (Exception e) 
        {
        	// A decode or crop failure shows the error alert; the tmp directory is still deleted
        	// below.
        	showAlert(getResources().getString(R.string.photo_profil), getResources().getString(R.string.erreur));
        }
        
        
        // Runs after both success and failure once a path was found; the early returns above skip
        // it.
        FLUtils.deleteTmpDirectory();
	}
}
