/*
 * Shows one news article inside the main activity, with a nav bar that offers only close and
 * share. The article comes either as an FLNews object or as an id. For an id, the local article
 * store is read first; only on a miss does LoadNewsTask fetch from the web service, save the
 * result and read it back, then either render it or show an error and go back. construct must run
 * before anything touches articleScrollView or articleLoadLayout.
 */
package galrolor.renlalor.renlalor.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLArticleView extends RelativeLayout
{
	private FLMainActivity activity = null;
	private FLNews news = null;
	private int idArticle;
	private FLTimelineFragment fragment = null;
	/**
	 * Passed to the scroll view when rendering. The FLNews constructor fixes it to one enum value,
	 * and the layout constructors leave it null.
	 */
	private FLUtils.FLArticleViewSource source;
	
	private FLNewsScrollView articleScrollView;
	private RelativeLayout articleLoadLayout;
	
	public FLArticleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		activity = (FLMainActivity)context;
		construct();
		initNavbar();
	}
	
	public FLArticleView(Context context)
	{
		super(context);
		
		activity = (FLMainActivity)context;
		construct();
		initNavbar();
	}
	
	public FLArticleView(Context context, FLNews news, FLTimelineFragment fragment)
	{
		super(context);
		
		activity = (FLMainActivity)context;
		this.news = news;
		// The fragment is stored before construct because construct hands it to the scroll view.
		// In the layout constructors it is still null at that point.
		this.fragment = fragment;
		this.source = FLUtils.FLArticleViewSource.FLArticleViewSourceALireEgalement;
		construct();
		initNavbar();
		reloadDatas();
	}
	
	public FLArticleView(Context context, int idArticle, FLTimelineFragment fragment, FLUtils.FLArticleViewSource source)
	{
		super(context);
		
		activity = (FLMainActivity)context;
		this.idArticle = idArticle;
		this.fragment = fragment;
		this.source = source;
		construct();
		
		// The local lookup comes first: a hit renders at once and makes no network request.
		ArrayList<FLNews> newsArray = FLArticleDAO.newsWithIdCategory(context, idArticle, 0, "", 1, 0);
		
		if(newsArray != null && newsArray.size() > 0)
		{
			news = newsArray.get(0);
			reloadDatas();
		}
		else
		{
			// On a miss, the loading overlay stays visible until LoadNewsTask's onPostExecute
			// hides it, whatever the outcome.
			articleLoadLayout.setVisibility(View.VISIBLE);
			new LoadNewsTask().startTask();
		}
		
		initNavbar();
	}
	
	private void construct()
	{
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_article, this, true);
		
		articleScrollView = (FLNewsScrollView)findViewById(R.id.articleScrollView);
		articleScrollView.setTimelineFragment(fragment);
		
		articleLoadLayout = (RelativeLayout)findViewById(R.id.articleLoadLayout);
		articleLoadLayout.setVisibility(View.GONE);
	}
	
	private void reloadDatas()
	{
		articleScrollView.loadWithNews(activity, news, -1, false, false, source, null);
	}
	
	private void initNavbar()
	{
		final RelativeLayout navBackButton = (RelativeLayout)findViewById(R.id.navBackButton);
		final RelativeLayout navCloseButton = (RelativeLayout)findViewById(R.id.navCloseButton);
		final ImageView navBarLogo = (ImageView)findViewById(R.id.navBarLogo);
		final ImageView navBarReporter = (ImageView)findViewById(R.id.navBarReporter);
		LinearLayout navRightButtonsLayout = (LinearLayout)findViewById(R.id.navRightButtonsLayout);
		TextView navRightTitleTextView = (TextView)findViewById(R.id.navRightTitleTextView);
		RelativeLayout navShareButton = (RelativeLayout)findViewById(R.id.navShareButton);
		
		// Hides the back button, the reporter image and the right-hand buttons and title, and
		// shows the logo, so close and share are the only actions left.
		navBackButton.setVisibility(View.GONE);
		navBarLogo.setVisibility(View.VISIBLE);
		navBarReporter.setVisibility(View.GONE);
		navRightButtonsLayout.setVisibility(View.GONE);
		navRightTitleTextView.setVisibility(View.GONE);
		navBackButton.setVisibility(View.GONE);
		
		navBackButton.setVisibility(View.GONE);
		navCloseButton.setVisibility(View.VISIBLE);
		navShareButton.setVisibility(View.VISIBLE);
		
		navShareButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// news is read at click time, so an article that LoadNewsTask fills in after
				// initNavbar ran is still the one shared.
				FLUtils.shareNews(activity, news);
			}
		});
		
		navCloseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.showPopupVertically(false, FLArticleView.this);
			}
		});
		
		// Drops the share button's right margin and requests a layout so the change takes effect;
		// the logo is then centred in its parent.
		LayoutParams layoutParams = (LayoutParams)navShareButton.getLayoutParams();
		layoutParams.rightMargin = 0;
		navShareButton.requestLayout();
		
		LayoutParams logoLayoutParams = (LayoutParams)navBarLogo.getLayoutParams();
		logoLayoutParams.addRule(CENTER_IN_PARENT);
	}
	
	/**
	 * Fetches the article on a background thread and keeps the result in newsArray, which
	 * onPostExecute reads back on the UI thread.
	 */
	private class LoadNewsTask extends FLAsyncTask
	{
		ArrayList<FLNews> newsArray = null;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// Any exception from the fetch or the save is swallowed and leaves newsArray null,
			// which leads to the error dialog.
			try
			{
				JSONArray array = FLWebservices.getNews(activity, idArticle, -1, null, FLUtils.NEWS_LIMIT, 0);
				
				if(array != null && array.length() > 0)
				{
					// The JSON is saved first and the article is then read back from the store, so
					// what gets rendered has the same form as a local hit.
					FLArticleDAO.saveNews(activity, array);
					newsArray = FLArticleDAO.newsWithIdCategory(activity, idArticle, -1, null, FLUtils.NEWS_LIMIT, 0);
				}
			}
			catch(Exception exception)
			{}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			articleLoadLayout.setVisibility(View.GONE);
			
			if(newsArray != null && newsArray.size() > 0)
			{
				news = newsArray.get(0);
				reloadDatas();
			}
			else
			{
				// With no article, an error dialog is shown; its OK button closes it and calls
				// activity.back(true) to leave this view.
				new AlertDialog.Builder(activity)
				.setMessage(getResources().getString(R.string.erreur))
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						activity.back(true);
					}
				})
				.show();
			}
		}
	}
}
