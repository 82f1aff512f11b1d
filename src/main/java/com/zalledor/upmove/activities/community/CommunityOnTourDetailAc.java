/*
 * Shows the details of one OnTour passed in by intent: a creator label, the user's nickname and
 * star rating, an address, a category, a description and a thumbnail. onCreate first wires the
 * four menu entries to onClick, then reads the extra and closes the screen if it is absent.
 * Missing fields fall back to empty text, a zero rating or a hidden view. onClick opens MainAc,
 * TourAc or MoreAc when the matching entry is tapped.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.MainAc;
import com.zalledor.upmove.activities.MoreAc;
import com.zalledor.upmove.activities.TourAc;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.api.POILocation;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.RatingView;

public class CommunityOnTourDetailAc extends Activity implements View.OnClickListener
{
    // ================================================================================
    // STATIC FIELDS
    // ================================================================================
    
    /**
     * expects {@link OnTour} object
     */
    public static final String ONTOUR_EXTRA = "ONTOUR_EXTRA";

    // ================================================================================
    // FIELDS
    // ================================================================================
    
    private OnTour m_tour = null;
    
    
    /**
     * Menu entries are kept as fields so onClick can match the tapped view by reference.
     */
    private RelativeLayout m_menu_gps;
    private RelativeLayout m_menu_tour;
    private RelativeLayout m_menu_more = null;
    private RelativeLayout m_menu_community;
    
    // ================================================================================
    // METHODS
    // ================================================================================
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);
        setContentView(R.layout.ac_community_tour_detail);
        
        // The menu is wired before the extra is checked, so its listeners are set even on the path
        // that calls finish().
        m_menu_gps = (RelativeLayout) findViewById(R.id.menu_gps);
        m_menu_tour = (RelativeLayout) findViewById(R.id.menu_tour);
        m_menu_more = (RelativeLayout) findViewById(R.id.menu_more);
        m_menu_community = (RelativeLayout) findViewById(R.id.menu_community);
        m_menu_gps.setOnClickListener(this);
        m_menu_tour.setOnClickListener(this);
        m_menu_more.setOnClickListener(this);
        m_menu_community.setOnClickListener(this);
        
        // get tour object from intent
        m_tour = (OnTour) getIntent().getSerializableExtra(ONTOUR_EXTRA);
        // Without the extra no view is filled and the screen closes.
        if (m_tour == null)
        {
            Log.e(getClass().getSimpleName(), "activity was called with missing intent extra " + ONTOUR_EXTRA
                + " -> return to previous activity");
            finish();
        }
        else
        {
            /*
             *  creator
             */
            String name = m_tour.getName();
            // A null name leaves the creator field empty. Otherwise the localized label is
            // prefixed with a space, so a name "Hike" becomes "<label> Hike".
            if (name == null)
            {
                // TODO de-hardcode
                name = "";
            }
            else
            {
                name = getResources().getString(R.string.creator_label) + " " + name;
            }
            ((TextView) findViewById(R.id.creator_title_txt)).setText(name);
            
            /*
             * username
             */
            User creatorUser = m_tour.getUser();
            // Defaults for a tour without a user: an empty nickname and a rating of 0.
            String nickname = "";
            Float rating = (float) 0;
            if (creatorUser != null)
            {
                nickname = creatorUser.getNickName();
                rating = creatorUser.getRating();
                // A user without a rating is also shown with 0, so RatingView always receives a
                // non-null value.
                if (rating == null) rating = (float) 0;
            }
            ((TextView) findViewById(R.id.user_title_txt)).setText(nickname);
            LinearLayout rating_layout = (LinearLayout) findViewById(R.id.rating_lay_ref);
            // RatingView builds the rating display into this layout, and any value it returns is
            // not used.
            RatingView.getRatingView(rating, rating_layout);
            
            /*
             * location address string
             */
            POILocation location = m_tour.getLocation();
            // Street and the postal-code/city line default to empty text when the tour has no
            // location.
            String street = "";
            String cityPostalCode = "";
            if (location != null)
            {
                // Each part is added only if present. Code "12345" and city "Town" give "12345
                // Town", only a city gives "Town", and only a code gives "12345 " with a trailing
                // space.
                if (location.getPostalCode() != null) cityPostalCode += location.getPostalCode() + " ";
                if (location.getCity() != null) cityPostalCode += location.getCity();
                if (location.getStreet() != null) street = location.getStreet();
            }
            ((TextView) findViewById(R.id.tourdetail_street_txt)).setText(street);
            ((TextView) findViewById(R.id.tourdetail_postal_city_txt)).setText(cityPostalCode);
            
            
            /*
             * category
             */
            TextView category_txt = (TextView) findViewById(R.id.tour_category_txt);
            
            // A category id is mapped to a display name through Constants. Tours without an id
            // hide the field instead of showing empty text.
            if (m_tour.getCategoryId() != null)
            {
                Log.i(getClass().getSimpleName(), "categoryID: " + m_tour.getCategoryId());
                String categoryName = Constants.getOnTourCategory(m_tour.getCategoryId());
                category_txt.setText(categoryName);
            }
            else
            {
                category_txt.setVisibility(View.GONE);
            }
            
            String description = m_tour.getDescription();
            // A null description is shown as an empty string.
            if (description == null) description = "";
            ((TextView) findViewById(R.id.tourdetail_description)).setText(description);

            /*
             * thumbnail image
             */
            if (m_tour.getThumbnailUrl() != null)
            {
                // The image view is looked up only when a URL exists. Otherwise it keeps the
                // layout's image.
                ImageView thumb_imgvw = (ImageView) findViewById(R.id.tourdetail_img);
                UpmoveApiGateway.getInstance().downloadImage(m_tour.getThumbnailUrl(), thumb_imgvw, R.drawable.ic_missing, null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Analytics.view("Community On Tour Detail");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View _v)
    {
        // The tapped view is compared by reference with the stored menu fields. Each match starts
        // a new activity and leaves this one open.
        if (_v == m_menu_gps)
        {
            Intent i = new Intent(CommunityOnTourDetailAc.this, MainAc.class);
            startActivity(i);
        }
        else if (_v == m_menu_tour)
        {
            Intent i = new Intent(CommunityOnTourDetailAc.this, TourAc.class);
            startActivity(i);
        }
        else if (_v == m_menu_more)
        {
            Intent i = new Intent(CommunityOnTourDetailAc.this, MoreAc.class);
            startActivity(i);
        }
    }

}
