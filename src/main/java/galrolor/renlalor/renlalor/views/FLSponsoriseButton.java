/*
 * Shows one sponsored item as an image with a title and a content line, inflated from
 * view_sponsorise_button. Either constructor inflates the layout through construct. loadDatas then
 * fills the views from an FLSponsorise, with the image fetched through an ImageLoader.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.models.FLSponsorise;

public class FLSponsoriseButton extends LinearLayout {

    private FLMainActivity activity;
    private ImageView sponsoriseButtonImageView;
    private TextView sponsoriseButtonTitleTextView;
    private TextView sponsoriseButtonContentTextView;
    private ImageLoader imageLoader;
    private FLNews news;
    private FLSponsorise sponsorise;

    public FLSponsoriseButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Requires the context to be an FLMainActivity, otherwise the cast throws.
        this.activity = (FLMainActivity) context;

        construct();
    }

    public FLSponsoriseButton(Context context, ImageLoader imageLoader) {
        super(context);

        this.activity = (FLMainActivity) context;

        construct();
    }

    public void construct() {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.view_sponsorise_button , this, true);

        // A loader is created only while the field is still empty.
        if(imageLoader == null) {
            this.imageLoader = new ImageLoader(activity);
        }

        this.sponsoriseButtonImageView = (ImageView)findViewById(R.id.sponsoriseButtonImageView);
        this.sponsoriseButtonTitleTextView = (TextView)findViewById(R.id.sponsoriseButtonTitleTextView);
        this.sponsoriseButtonContentTextView = (TextView)findViewById(R.id.sponsoriseButtonContentTextView);

    }

    public void loadDatas(FLNews news, FLSponsorise sponsorise) {

        this.news = news;
        this.sponsorise = sponsorise;

        // Both arguments are stored even when one is null, but the views are filled only when both
        // are present. Otherwise they keep whatever they showed before.
        if(news != null && sponsorise != null) {

            this.imageLoader.DisplayImage(sponsorise.getImage() , this.sponsoriseButtonImageView, android.R.color.white);
            this.sponsoriseButtonTitleTextView.setText(sponsorise.getTitle());
            this.sponsoriseButtonContentTextView.setText(sponsorise.getContent());

        }

    }
}
