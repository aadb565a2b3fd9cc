/*
 * Lets the user edit their profile: the fields are filled from the default SharedPreferences, and
 * a picture can be taken with the camera or picked from the gallery, then cropped, rotated and
 * shown on the picture button. On OK, EditTask sends the text fields and the button's drawing
 * cache to FLWebservices.editProfil, writes the same values back to the preferences, and goes
 * back. onAttach must store the host activity before onActivityCreated runs; there, construct must
 * find the views before reloadDatas and the click handlers use them. mImageCaptureUri is the state
 * passed from pictureAction to onActivityResult.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLProfilEditFragment extends Fragment {

	/**
	 * The host is cast to FLMainActivity in onAttach, so this fragment works only inside that
	 * activity, whose navbar, loader and metrics it drives.
	 */
	private FLMainActivity activity;

	private EditText profilEditNomEditText;
	private EditText profilEditPrenomEditText;
	private EditText profilEditPseudoEditText;
	private EditText profilEditEmailEditText;

	private ImageView profilEditPictureButton;

	/**
	 * These request codes tell onActivityResult whether a result came from the camera or from the
	 * gallery.
	 */
	private final int PICK_FROM_CAMERA = 2;
	private final int PICK_FROM_FILE = 3;

	/**
	 * For the camera, this holds the temporary file URI set before launch; for the gallery, it
	 * holds the picked content URI.
	 */
	private Uri mImageCaptureUri;

	private ImageLoader imageLoader;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FLMainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profil_edit, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.imageLoader = new ImageLoader(activity);
		construct();
		initNavbar();
		reloadDatas();
	}

	/**
	 * An empty string is the default for every key, so a first visit shows empty fields and the
	 * image loader gets an empty URL with the button drawable as its placeholder argument.
	 */
	private void reloadDatas() {

		// Get preference
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(activity);

		String userImage     = prefs.getString("image", "");
		String userPrenom    = prefs.getString("prenom", "");
		String userNom       = prefs.getString("nom", "");
		String userPseudo    = prefs.getString("pseudo", "");
		String userEmail     = prefs.getString("email", "");
		
		this.imageLoader.DisplayImage(userImage, profilEditPictureButton, R.drawable.picture_button);
		this.profilEditPrenomEditText.setText(userPrenom);
		this.profilEditNomEditText.setText(userNom);
		this.profilEditPseudoEditText.setText(userPseudo);
		this.profilEditEmailEditText.setText(userEmail);
	}

	/**
	 * The right title becomes the OK action; the system "ok" string is upper-cased with the French
	 * locale.
	 */
	public void initNavbar() {
		this.activity.setBackButtonHidden(false, false);
		this.activity.setRightTitle(getResources().getString(android.R.string.ok).toUpperCase(Locale.FRANCE));
		this.activity.setRightButtonHidden(false);
		this.activity.setShareHidden(true);

		this.activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FLProfilEditFragment.this.activity.back(true);
			}
		});

		this.activity.getNavRightTitleTextView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				okAction();
			}
		});

	}

	/**
	 * Every size scales from the shorter screen side on a 320-pixel base. With a 720-pixel side,
	 * the header is 720*200/320 = 450, the parent header is 720*242/320 = 544 (integer division
	 * drops .5), the button is 94 and its label 47. With a 320-pixel side, the values are 200,
	 * 242, 42 and 21.
	 */
	private void construct() {

		DisplayMetrics metrics = this.activity.getMetrics();

		int minScreenSize = Math.min(metrics.widthPixels, metrics.heightPixels);

		int bgHeaderHeight = (minScreenSize * 200) / 320;
		// getView() is non-null only because this runs from onActivityCreated, after onCreateView
		// returned the inflated layout.
		ImageView bgHeaderImageView = (ImageView) getView().findViewById(R.id.profilEditHeaderImageView);
		RelativeLayout.LayoutParams bgHeaderImageParams = (RelativeLayout.LayoutParams)bgHeaderImageView.getLayoutParams();
		bgHeaderImageParams.height = bgHeaderHeight;
		bgHeaderImageView.requestLayout();

		int parentHeaderHeight = (minScreenSize * 242) / 320;
		RelativeLayout parentHeaderLayout = (RelativeLayout)getView().findViewById(R.id.profilEditParentHeader);
		LinearLayout.LayoutParams parentHeaderParams = (LinearLayout.LayoutParams)parentHeaderLayout.getLayoutParams();
		parentHeaderParams.height = parentHeaderHeight;
		parentHeaderLayout.requestLayout();

		TextView profilEditPictureTextView = (TextView)getView().findViewById(R.id.profilEditPictureTextView);
		profilEditPictureButton = (ImageView)getView().findViewById(R.id.profilEditPictureButton);
		profilEditPictureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pictureAction();
			}
		});

		int sizePictureButton = (minScreenSize * 42) / 320;
		int heightPictureTextView = sizePictureButton / 2;
		((RelativeLayout.LayoutParams)profilEditPictureButton.getLayoutParams()).height = sizePictureButton;
		((RelativeLayout.LayoutParams)profilEditPictureButton.getLayoutParams()).width  = sizePictureButton;
		((RelativeLayout.LayoutParams)this.profilEditPictureButton.getLayoutParams()).bottomMargin = heightPictureTextView;
		this.profilEditPictureButton.requestLayout();

		((RelativeLayout.LayoutParams)profilEditPictureTextView.getLayoutParams()).height = heightPictureTextView;
		profilEditPictureTextView.requestLayout();
		
		this.profilEditNomEditText   = (EditText)getView().findViewById(R.id.profilEditNomEditText);
		this.profilEditPrenomEditText   = (EditText)getView().findViewById(R.id.profilEditPrenomEditText);
		this.profilEditPseudoEditText   = (EditText)getView().findViewById(R.id.profilEditPseudoEditText);
		this.profilEditEmailEditText   = (EditText)getView().findViewById(R.id.profilEditEmailEditText);
	}

	/**
	 * The keyboard is hidden for each field, because any one of them may hold focus.
	 */
	private void hideKeyboards() {
		// Hide keyboards
		FLUtils.hideKeyboard(this.activity, this.profilEditNomEditText);
		FLUtils.hideKeyboard(this.activity, this.profilEditPrenomEditText);
		FLUtils.hideKeyboard(this.activity, this.profilEditPseudoEditText);
		FLUtils.hideKeyboard(this.activity, this.profilEditEmailEditText);
	}
	
	/**
	 * The camera choice is offered only when FLUtils reports a camera, so the list has either two
	 * items or only the gallery item.
	 */
	private void pictureAction(){
		hideKeyboards();
		CharSequence[] items = null;
		if (FLUtils.isCameraAvailable(this.activity)) {
			items = new CharSequence[] { this.getResources().getString(R.string.prendre_nouvelle_photo),
					this.getResources().getString(R.string.choisir_bibliotheque) };
		} else {
			items = new CharSequence[] { this.getResources().getString(R.string.choisir_bibliotheque) };
		}

		final CharSequence[] finalItems = items;
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(this.getResources().getString(R.string.photo_profil));
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				// The chosen item is matched by its text, not its index, because index 0 means
				// camera in the two-item list but gallery in the one-item list.
				if (finalItems[item].toString().contentEquals(FLProfilEditFragment.this.getResources().getString(R.string.prendre_nouvelle_photo))) {
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					// The extra asks for camera facing 1; whether the camera app honours it
					// depends on that app.
					intent.putExtra("android.intent.extras.CAMERA_FACING", 1);

					File file = FLUtils.getTmpFile();
					FLProfilEditFragment.this.mImageCaptureUri = Uri.fromFile(file);

					try {
						// If building the content URI or launching fails, the user sees the
						// generic error alert and no activity starts.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, FLUtils.getTmpFileUri(FLProfilEditFragment.this.activity, file));
						// The file URI is stored before launch because the result handler reads
						// the file path from it; the camera gets a content URI of the same file.
						intent.putExtra("return-data", true);

						FLProfilEditFragment.this.startActivityForResult(intent, FLProfilEditFragment.this.PICK_FROM_CAMERA);
					} catch (Exception e) {
						e.printStackTrace();
						showAlert(FLProfilEditFragment.this.getResources().getString(R.string.photo_profil), FLProfilEditFragment.this.getResources().getString(R.string.erreur));
					}

				} else {
					Intent intent = new Intent();

					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

					// EXTRA_LOCAL_ONLY asks the picker for images already on the device.
					FLProfilEditFragment.this.startActivityForResult(Intent.createChooser(intent, "Complete action using"), FLProfilEditFragment.this.PICK_FROM_FILE);
				}
			}
		}	);

		builder.show();
	}

	/**
	 * Only pseudo and email are required; first and last name may be left empty. The loader is
	 * shown here and hidden again in EditTask.onPostExecute.
	 */
	private void okAction(){
		hideKeyboards();
		String pseudo   = this.profilEditPseudoEditText.getText().toString();
		String email    = this.profilEditEmailEditText.getText().toString();

		if (pseudo.length() == 0 || email.length() == 0) {
			showAlert(this.getResources().getString(R.string.modification_impossible), this.getResources().getString(R.string.email_pseudo_obligatoires));
		} else {
			this.activity.updateLoader(true);
			new EditTask().startTask();
		}
	}

	@SuppressWarnings("deprecation")
    private void showAlert(String title, String message){
		new AlertDialog.Builder(this.activity)
	    .setTitle(title)
	    .setMessage(message)
	    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.cancel();
	    	}
	    })
	    .show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or gallery brings no picture.
		if (((requestCode != PICK_FROM_CAMERA) && (requestCode != PICK_FROM_FILE)) || (resultCode != Activity.RESULT_OK)) {
			return;
		}

		String filePath = "";
		// The camera wrote to the temporary file, so its path comes straight from the stored file
		// URI.
		if (requestCode == PICK_FROM_CAMERA) {
			filePath = this.mImageCaptureUri.getPath();
		} else {
			if (data == null) {
				return;
			}

			// The gallery URI is resolved to a file path; if that yields null, the URI path itself
			// is used, which may not be readable as a file.
			this.mImageCaptureUri = data.getData();
			// Need the real path
			filePath = FLUtils.getRealPathFromURI(activity, this.mImageCaptureUri);

			if (filePath == null) {
				filePath = this.mImageCaptureUri.getPath();    
			}
		}

		if ((filePath != null) && (filePath.length() > 0)) {
			// Rotation stays 0 for normal, unknown or unreadable EXIF, so the picture is then
			// shown as decoded.
			int rotate = 0;
			try {
				ExifInterface exif = new ExifInterface(filePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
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

			} catch (IOException e) {
				Log.v("FLProfilFragment", "Can't read exif " + e.getMessage());
			}

			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int PREVIEW_PICTURE_WIDTH  = 300;
				int PREVIEW_PICTURE_HEIGHT = 300;

				// The decoded bitmap is cropped only when both sides are at least 300; a smaller
				// bitmap is only rotated.
				Bitmap bm = FLUtils.loadResizedBitmap(filePath, 300, 300, false); 

				int bHeight = bm.getHeight();
				int bWidth  = bm.getWidth();

				if (bWidth >= PREVIEW_PICTURE_WIDTH && bHeight >= PREVIEW_PICTURE_HEIGHT) {

					// On a landscape bitmap the crop is centred horizontally. For 400x300,
					// startWidth = (400-300)/2 = 50 and startHeight = 0, which keeps columns 50 to
					// 349.
					if(bWidth > bHeight){
						int startWidth = (bm.getWidth() - PREVIEW_PICTURE_WIDTH)/2;
						int startHeight = bm.getHeight() - PREVIEW_PICTURE_HEIGHT;
						if(startHeight > 0){
							startHeight = startHeight/2;
						} else {
							startHeight = 0;
						}
						bm = Bitmap.createBitmap(bm, startWidth, startHeight, 
								PREVIEW_PICTURE_WIDTH, PREVIEW_PICTURE_HEIGHT,null, false);

					} else if(bWidth < bHeight){
						// On a portrait bitmap the crop is centred vertically. For 300x420,
						// startWidth = 0 and startHeight = (420-300)/2 = 60.
						int startWidth = bm.getWidth() - PREVIEW_PICTURE_WIDTH;
						if(startWidth > 0){
							startWidth = startWidth/2;
						} else {
							startWidth = 0;
						}

						int startHeight = (bm.getHeight() - PREVIEW_PICTURE_HEIGHT)/2;

						bm = Bitmap.createBitmap(bm, startWidth, startHeight, 
								PREVIEW_PICTURE_WIDTH, PREVIEW_PICTURE_HEIGHT,null, false);

					} else if(bWidth == bHeight){
						// On a square bitmap the crop is centred both ways. For 360x360, both
						// offsets are (360-300)/2 = 30.
						int startWidth  = bm.getWidth() - PREVIEW_PICTURE_WIDTH;
						int startHeight = bm.getHeight() - PREVIEW_PICTURE_HEIGHT;

						if(startHeight > 0){
							startHeight = startHeight/2;
						} else {
							startHeight = 0;
						}

						if(startWidth > 0){
							startWidth = startWidth/2;
						} else {
							startWidth = 0;
						}

						bm = Bitmap.createBitmap(bm, startWidth, startHeight, 
								PREVIEW_PICTURE_WIDTH, PREVIEW_PICTURE_HEIGHT,null, false);
					}
				} 

				// create a matrix for the manipulation
				Matrix mat = new Matrix();
				// rotate the bitmap
				mat.postRotate(rotate);

				// Rotation is applied after the crop, so a 300x300 crop stays 300x300 at any
				// multiple of 90 degrees.
				Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);

				// The PNG bytes in bos are not used further; the server later receives the
				// button's drawing cache instead.
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
				this.profilEditPictureButton.setVisibility(View.VISIBLE);
				// The resource is cleared before the bitmap is set, so any image shown earlier is
				// replaced.
				this.profilEditPictureButton.setImageResource(0);
				this.profilEditPictureButton.setImageBitmap(rotatedBitmap);
			} catch (Exception e) {
				showAlert(getResources().getString(R.string.photo_profil), getResources().getString(R.string.erreur));
			}
			// The temporary folder is cleared whether or not decoding succeeded, so a picture
			// that fails to decode leaves no file behind.
			FLUtils.deleteTmpDirectory();
		}
	}

	/**
	 * Captures the field values into its own fields, so onPostExecute saves exactly what was sent
	 * to the server.
	 */
	private class EditTask extends FLAsyncTask{ 

		String prenom = "";
		String nom = "";
		String pseudo = "";
		String email  = "";
		JSONObject editObject = null;

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// The picture is read back from the button's rendered drawing cache, so it is
				// whatever the button currently shows: the picked photo, the loaded profile image,
				// or the placeholder.
				FLProfilEditFragment.this.profilEditPictureButton.buildDrawingCache();
				Bitmap b = FLProfilEditFragment.this.profilEditPictureButton.getDrawingCache();

				prenom       = FLProfilEditFragment.this.profilEditPrenomEditText.getText().toString();
				nom          = FLProfilEditFragment.this.profilEditNomEditText.getText().toString();
				pseudo   	= FLProfilEditFragment.this.profilEditPseudoEditText.getText().toString();
				email   	= FLProfilEditFragment.this.profilEditEmailEditText.getText().toString();
				// Any exception here is swallowed and leaves editObject null, which onPostExecute
				// reports as the generic error.
				this.editObject = FLWebservices.editProfil(FLProfilEditFragment.this.activity, nom, prenom, b, null, null, pseudo, email);
			} catch (Exception e) {}

			return null;
		}

		@SuppressWarnings("deprecation")
        @Override
		protected void onPostExecute(Void param) {

			FLProfilEditFragment.this.activity.updateLoader(false);
			// Check for network error
			if(this.editObject != null){
				// statusCode stays -1 when the reply has no readable "status", and -1 leads to the
				// generic error below.
				int statusCode = -1;
				try{
					if(this.editObject.has("status")){
						statusCode = this.editObject.getInt("status");
					}
				} catch (Exception e){}

				String filePath = "";
				// Status 0 means success. The server's "image" value replaces the stored image,
				// and it becomes an empty string when the reply has none.
				if(statusCode == 0){
					try{
						if(this.editObject.has("image")){
							filePath = this.editObject.getString("image");
						}
					} catch (Exception e){}
					// Edit preference
					SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(FLProfilEditFragment.this.activity);

					final SharedPreferences.Editor editor = prefs.edit();

					editor.putString("image", filePath);
					editor.putString("prenom", this.prenom);
					editor.putString("nom", this.nom);
					editor.putString("pseudo", this.pseudo);
					editor.putString("email", this.email);
					// commit writes the preferences synchronously, so reloadDatas on a later visit
					// reads the new values.
					editor.commit();

					// The new profile is kept even when the user left the screen before the reply.
					if (!isAdded()) {
						return;
					}

					String title = FLProfilEditFragment.this.getResources().getString(R.string.profil);
					String msg   = FLProfilEditFragment.this.getResources().getString(R.string.modification_succes);
					FLProfilEditFragment.this.activity.back(true);  
					showAlert(title, msg);
					return;

				} else if(statusCode == 4 && isAdded()){
					String title = FLProfilEditFragment.this.getResources().getString(R.string.modification_impossible);
					String msg   = FLProfilEditFragment.this.getResources().getString(R.string.email_exist);
					showAlert(title, msg); 
					return;
				}
			}
			// This point is reached for a null reply, any status other than 0 or 4, or status 4
			// after detaching.
			if (!isAdded()) {
				return;
			}
			String title = FLProfilEditFragment.this.getResources().getString(R.string.modification_impossible);
			String msg   = FLProfilEditFragment.this.getResources().getString(R.string.erreur);
			showAlert(title, msg);
		}
	};

}
