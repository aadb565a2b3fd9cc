/*
 * Shows a web page in a WebView inside the main activity, with a nav bar for close, reload, back
 * and forward, plus share when an article is supplied. The URL constructors store url and news,
 * then construct inflates the layout, initNavbar finds the nav views and keeps the history buttons
 * in fields, and reloadDatas wires those buttons and loads the page. reloadDatas depends on the
 * fields initNavbar fills, so that call order is required. After each page finishes, the back and
 * forward buttons are enabled and faded to match the WebView's history.
 */
package galrolor.renlalor.renlalor.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLBrowserView extends RelativeLayout
{
	private FLMainActivity activity = null;
	private FLNews news = null;
	private WebView browserWebView;
	private RelativeLayout navReloadButton;
	private RelativeLayout navNextButton;
	private RelativeLayout navPreviousButton;
	private ImageView navPreviousImageView;
	private ImageView navNextImageView;
	private String url = "";
	
	/**
	 * The layout-inflation constructors never call reloadDatas, so no page is loaded and the
	 * reload, back and forward buttons get no listeners.
	 */
	public FLBrowserView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		activity = (FLMainActivity)context;
		construct();
		initNavbar();
	}
	
	public FLBrowserView(Context context)
	{
		super(context);
		
		activity = (FLMainActivity)context;
		construct();
		initNavbar();
	}
	
	public FLBrowserView(Context context, String url)
	{
		super(context);
		
		activity = (FLMainActivity)context;
		this.url = url;
		construct();
		initNavbar();
		reloadDatas();
	}
	
	public FLBrowserView(Context context, String url, FLNews news)
	{
		super(context);
		
		activity = (FLMainActivity)context;
		this.url = url;
		// news is set before initNavbar, which decides from it whether the share button is shown.
		this.news = news;
		construct();
		initNavbar();
		reloadDatas();
	}
	
	private void construct()
	{
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_browser, this, true);
		
		browserWebView = (WebView)findViewById(R.id.browserWebView);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void reloadDatas()
	{
		// The history and reload listeners are attached here, not in initNavbar, so they exist
		// only when a URL constructor ran.
		navPreviousButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				previousAction();
			}
		});
		
		navNextButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nextAction();
			}
		});
		
		navReloadButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				refreshAction();
			}
		});
		
		// Both history buttons start disabled, so their clicks are ignored until onPageFinished
		// enables them.
		navPreviousButton.setEnabled(false);
		navNextButton.setEnabled(false);
		
		// Each icon fades to full opacity when its move is possible and to half opacity otherwise;
		// setFillAfter keeps that final alpha once the animation ends.
		if(browserWebView.canGoBack())
		{
			AlphaAnimation brighten = new AlphaAnimation(0.5f, 1.0f);
			brighten.setFillAfter(true);
			navPreviousImageView.startAnimation(brighten);
		}
		else
		{
			AlphaAnimation dim = new AlphaAnimation(1.0f, 0.5f);
			dim.setFillAfter(true);
			navPreviousImageView.startAnimation(dim);
		}
		
		if(browserWebView.canGoForward())
		{
			AlphaAnimation brighten = new AlphaAnimation(0.5f, 1.0f);
			brighten.setFillAfter(true);
			navNextImageView.startAnimation(brighten);
		}
		else
		{
			AlphaAnimation dim = new AlphaAnimation(1.0f, 0.5f);
			dim.setFillAfter(true);
			navNextImageView.startAnimation(dim);
		}
		
		// JavaScript is turned on before loadUrl so the first page already runs its scripts.
		browserWebView.getSettings().setJavaScriptEnabled(true);
		browserWebView.loadUrl(url);
		browserWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Links load in this same WebView, and returning true marks the request as
				// handled, so navigation stays inside this view and builds its history.
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Runs after every finished page, so the enabled state and fade of both history
				// buttons follow the current history.
				navPreviousButton.setEnabled(browserWebView.canGoBack());
				navNextButton.setEnabled(browserWebView.canGoForward());
				
				if(browserWebView.canGoBack())
				{
					AlphaAnimation brighten = new AlphaAnimation(0.5f, 1.0f);
					brighten.setFillAfter(true);
					navPreviousImageView.startAnimation(brighten);
				}
				else
				{
					AlphaAnimation dim = new AlphaAnimation(1.0f, 0.5f);
					dim.setFillAfter(true);
					navPreviousImageView.startAnimation(dim);
				}
				
				if(browserWebView.canGoForward())
				{
					AlphaAnimation brighten = new AlphaAnimation(0.5f, 1.0f);
					brighten.setFillAfter(true);
					navNextImageView.startAnimation(brighten);
				}
				else
				{
					AlphaAnimation dim = new AlphaAnimation(1.0f, 0.5f);
					dim.setFillAfter(true);
					navNextImageView.startAnimation(dim);
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{}
		});
	}
	
	/**
	 * Hides the logo, reporter, back button and right-hand buttons and title, and shows close,
	 * reload, back and forward. The reload and history views are kept in fields because
	 * reloadDatas and the page callbacks use them.
	 */
	@SuppressLint("NewApi")
	private void initNavbar()
	{
		final RelativeLayout navBackButton = (RelativeLayout)findViewById(R.id.navBackButton);
		final RelativeLayout navCloseButton = (RelativeLayout)findViewById(R.id.navCloseButton);
		final ImageView navBarLogo = (ImageView)findViewById(R.id.navBarLogo);
		final ImageView navBarReporter = (ImageView)findViewById(R.id.navBarReporter);
		LinearLayout navRightButtonsLayout = (LinearLayout)findViewById(R.id.navRightButtonsLayout);
		TextView navRightTitleTextView = (TextView)findViewById(R.id.navRightTitleTextView);
		RelativeLayout navShareButton = (RelativeLayout)findViewById(R.id.navShareButton);
		navReloadButton = (RelativeLayout)findViewById(R.id.navReloadButton);
		navNextButton = (RelativeLayout)findViewById(R.id.navNextButton);
		navPreviousButton = (RelativeLayout)findViewById(R.id.navPreviousButton);
		navPreviousImageView = (ImageView)findViewById(R.id.navPreviousImageView);
		navNextImageView = (ImageView)findViewById(R.id.navNextImageView);
		
		navBackButton.setVisibility(View.GONE);
		navBarLogo.setVisibility(View.GONE);
		navBarReporter.setVisibility(View.GONE);
		navRightButtonsLayout.setVisibility(View.GONE);
		navRightTitleTextView.setVisibility(View.GONE);
		navBackButton.setVisibility(View.GONE);
		
		navBackButton.setVisibility(View.GONE);
		navCloseButton.setVisibility(View.VISIBLE);
		// Sharing needs an article, which only some pages come with.
		navShareButton.setVisibility(news != null ? View.VISIBLE : View.GONE);
		navReloadButton.setVisibility(View.VISIBLE);
		navNextButton.setVisibility(View.VISIBLE);
		navPreviousButton.setVisibility(View.VISIBLE);
		
		navCloseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.showPopupVertically(false, FLBrowserView.this);
			}
		});
		
		navShareButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FLUtils.shareNews(activity, news);
			}
		});
		
		// Drops the share button's right margin and requests a layout so the change is applied.
		LayoutParams layoutParams = (LayoutParams)navShareButton.getLayoutParams();
		layoutParams.rightMargin = 0;
		navShareButton.requestLayout();
	}
	
	/**
	 * Moves forward only when the WebView has forward history, so a click with none does nothing.
	 */
	private void nextAction()
	{
		if(browserWebView.canGoForward())
		{
			browserWebView.goForward();
		}
	}
	
	private void refreshAction()
	{
		browserWebView.reload();
	}
	
	/**
	 * Goes back only when the WebView has back history.
	 */
	private void previousAction()
	{
		if(browserWebView.canGoBack())
		{
			browserWebView.goBack();
		}
	}
}
