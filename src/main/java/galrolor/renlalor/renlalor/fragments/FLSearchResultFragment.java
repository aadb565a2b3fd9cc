/*
 * Shows a list of news search results and opens a tapped item in an article fragment pushed onto
 * the search container. The caller must call setNews and setMainFragment before the
 * activity-created callback, because initNavbar calls into mainFragment and reloadDatas reads
 * news. A tap marks the item read, both on the object and through FLArticleDAO. It then hands a
 * copy of the list to a new FLArticleFragment and swaps the close and back buttons. It also starts
 * a delayed task that refreshes this list and asks any timeline fragment in the activity history
 * to reload the read item.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.adapters.FLTimelineAdapter;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;

public class FLSearchResultFragment extends ListFragment {

	private FLMainActivity activity;
	private FLTimelineAdapter adapter;
	/**
	 * Object-typed copy of news given to the adapter; onListItemClick indexes it by list position,
	 * so it must match the adapter's order.
	 */
	private ArrayList<Object> datas;
	ArrayList<FLNews> news;
	/**
	 * Last tapped item, read later by RefreshTask to reload it in the timeline.
	 */
	private FLNews readedNews;
	private FLMainSearchFragment mainFragment;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException unless the host is an FLMainActivity.
		this.activity = (FLMainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_search_result, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initNavbar();
		construct();
		reloadDatas();
	}		

	public void initNavbar(){
		// Result state shows close and hides back; onListItemClick inverts both once an article is
		// pushed.
		mainFragment.hideCloseButton(false);
		mainFragment.hideBackButton(true);
	}
	
	private void construct(){
				
	}
	
	private void reloadDatas(){
		
		// With null or empty news the adapter is cleared and datas is not assigned, so the guard
		// in onListItemClick ignores taps.
		if (news != null && news.size() > 0){
			
			datas = new ArrayList<Object>();
			datas.addAll(news);

			adapter = new FLTimelineAdapter(activity, R.layout.adapter_news, datas, this, false);
			setListAdapter(adapter);
			
		} 
		else{
			setListAdapter(null);
		}
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// position indexes datas directly, which holds because the adapter was built from this
		// same list.
		if (datas != null && datas.size() != 0){

			Object obj = datas.get(position);
			
			if (obj instanceof FLNews){


				FLNews selectedNews = (FLNews) obj;

				selectedNews.setRead(true);
				FLArticleDAO.readNewsWithId(activity, selectedNews.getIdNews());
				
				readedNews = selectedNews;
				
				if (news != null && news.size() != 0){

					// Stays 0 when no id matches, so the article then opens at the first item.
					int selected = 0;

					// Find the index of the first news with the same id
					for (int i = 0; i < news.size();i++){


						if (news.get(i).getIdNews() == selectedNews.getIdNews()){

							selected = i;

							// Setting i to the size ends the loop at the first match; ids [5, 8,
							// 8] with a tapped 8 give selected = 1.
							i = news.size();
						}
					}

					// A new list, so adding or removing items in either fragment leaves the
					// other's list alone; the FLNews objects are shared.
					ArrayList<FLNews> allNews = new ArrayList<FLNews>();
					allNews.addAll(news);

					FLArticleFragment afrag = new FLArticleFragment();
					afrag.setIndex(selected);
					// May be null when no timeline fragment is in the activity history.
					afrag.setFragment(getTimelineFragment());
					afrag.setNews(allNews);
							
					mainFragment.pushFragment(afrag, true);
					mainFragment.hideCloseButton(true);
					mainFragment.hideBackButton(false);
					
					new RefreshTask().startTask();
					
					// getEditor() is dereferenced here, so every tapped item needs an editor or
					// this throws.
					FLTracking.trackEvent(activity, "Article_read", String.valueOf(selectedNews.getIdNews()), selectedNews.getEditor().getName(), 0L);
				}

			}
		}     
	}	

	public ArrayList<FLNews> getNews() {
		return news;
	}

	public void setNews(ArrayList<FLNews> news) {
		this.news = news;
	}

	private FLTimelineFragment getTimelineFragment(){

		// Returns the first FLTimelineFragment found in the activity history, or null if there is
		// none or the history is empty.
		if (activity.getHistoryFragment() != null && activity.getHistoryFragment().size() > 0)
			for (Fragment fragment : activity.getHistoryFragment()) 
				if (fragment instanceof FLTimelineFragment)
					return (FLTimelineFragment) fragment;

		return null;
	}
	
	private class RefreshTask extends FLAsyncTask {
		@Override
		protected Void doInBackground(Void... voids) {
			// Waits 700 ms off the UI thread before onPostExecute refreshes the views.
			SystemClock.sleep(700);
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {

			// adapter is only set when news was non-empty at load time.
			if (adapter != null)				
				adapter.notifyDataSetChanged();

			FLTimelineFragment timelineFragment = getTimelineFragment();
			
			if (timelineFragment != null && readedNews != null)
				timelineFragment.reloadList(readedNews);
			
		}
	}

	public FLMainSearchFragment getMainFragment() {
		return mainFragment;
	}

	public void setMainFragment(FLMainSearchFragment mainFragment) {
		this.mainFragment = mainFragment;
	}
	
}
