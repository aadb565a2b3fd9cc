/*
 * Opens a page in a WebView by POSTing the post string to url, both set by the caller before the
 * activity-created callback. Taps on links are intercepted. mailto: links open an email chooser
 * filled with the address, subject and body parsed from the link, and tel: links open the dialer
 * with spaces removed. http and https links go to FLUtils.webAction. shouldOverrideUrlLoading
 * returns true on every path, so the WebView never follows a tapped link itself. The navbar shows
 * only the back button, wired to activity.back(true).
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLWebviewFragment extends Fragment {

	private FLMainActivity activity;
	private String url;
	/**
	 * Request body sent with the initial POST to url.
	 */
	private String post;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FLMainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_webview, null);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		construct();
		initNavbar();
	}		

	public void initNavbar(){
		this.activity.setBackButtonHidden(false, true);
		this.activity.setRightButtonHidden(true);
		this.activity.setShareHidden(true);

		this.activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				activity.back(true);
			}
		});	
	}
	
	private void construct(){
		WebView webView = (WebView) this.getView().findViewById(R.id.webView);
		
		// The layer type is only set on API 11 and above.
		if(Build.VERSION.SDK_INT >= 11) webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		webView.postUrl(url, EncodingUtils.getBytes(post, "BASE64"));
		webView.setWebViewClient(new WebViewClient() {


			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				if (url.startsWith("mailto:")) {

					String email = "";
					String subject = "";
					String body = "";

					// Parse "mailto:address?subject=...&body=..."
					String value = url.replace("mailto:", "").trim();
					String []params = value.split("\\?");

					if (params != null && params.length > 1){

						email = params[0];
						String [] settings = params[1].split("\\&");

						for (String setting : settings) {
							String []data = setting.split("\\=");
							// Only exact key=value pairs are used, so a value that itself contains
							// "=" is dropped; keys other than subject and body are ignored.
							if (data != null && data.length == 2){
								// Keys are lowercased first, so "Subject" and "SUBJECT" also
								// match.
								if (data[0].toLowerCase(Locale.FRANCE).contentEquals("subject"))
									try {
										subject = URLDecoder.decode(data[1], "utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								else if (data[0].toLowerCase(Locale.FRANCE).contentEquals("body"))
									try {
										body = URLDecoder.decode(data[1], "utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
							}
						}
					}
					else if (params != null && params.length == 1){
						// With no query part the whole value is the address and the subject and
						// body stay empty.
						email = params[0];
					}


					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					// The email message MIME type is set on the send intent offered in the
					// chooser.
					emailIntent.setType("message/rfc822");       
					startActivity(Intent.createChooser(emailIntent, "Email"));
				     
					return true;
				}
				else if (url.startsWith("tel:")) {

					// "tel:01 23 45" becomes "tel:012345" before the dialer is opened.
					String value = "tel:" + url.replace("tel:", "").replace(" ", "");

					Intent phonecall = new Intent(Intent.ACTION_DIAL, Uri.parse(value));
					startActivity(phonecall); 
					
					return true;
				}
				else if (url.startsWith("http://") || url.startsWith("https://")) {
					// Web links are handed to FLUtils.webAction rather than loaded here.
					FLUtils.webAction(activity, url); 
				}
		        // Links with any other scheme also land here, so they are consumed with no action.
		        return true;
			}
		});
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPost() {
		return post;
	}

	public void setPost(String post) {
		this.post = post;
	}
	
	
}
