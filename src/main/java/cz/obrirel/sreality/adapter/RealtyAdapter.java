/*
 * Builds list rows for a mixed list of realty listings, development projects and seller banners,
 * and picks one of three row layouts from each item's runtime class. getView reuses recycled rows
 * through holder objects kept in each row's tag. It fills in text, flags and labels, and asks the
 * shared image loader for a photo URL sized to the screen; the loader then calls back into this
 * adapter to hide the row's progress view. The map button on a realty row sends clicks through one
 * internal listener to the registered OnShowItemOnMapListener, which receives the row and its
 * realty. Note edits that the application object holds are applied to each realty as its row is
 * drawn.
 */
package cz.obrirel.sreality.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.telsavan.imageviewloader.IImageView;
import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.widget.FlowLayout;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.data.BannerSeller;
import cz.obrirel.sreality.data.BaseObject;
import cz.obrirel.sreality.data.Project;
import cz.obrirel.sreality.data.Realty;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.List;

public class RealtyAdapter extends ArrayAdapter<BaseObject> implements ImageViewLoader.ImageViewLoadCallbacks {
	
	public static String IMAGE_SIZE = "w625h450";
	private String mSizeImage;
	private Context mContext;
	/**
	 * Target image width in pixels: 92% of the screen width, capped at 700, computed once in the
	 * constructor.
	 */
	private int mWidth;
	/**
	 * Target image height in pixels, read from a dimension resource in the constructor.
	 */
	private int mHeight;
	/**
	 * Cached views of a banner row, stored as the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	private class BannerSellerHolder {
	    public ImageView photo;
	    public ImageView logo;
	    
	    public TextView title;
	    public TextView subtitle;
	    
	}
	/**
	 * Cached views of a realty row plus the realty currently bound to it; getView overwrites
	 * realty on every bind, so the map listener always reads the row's current item.
	 */
	private class RealtyHolder {
	    public ImageView image;
	    public TextView title;
	    public TextView address;
	    public TextView price;
	    public TextView newrealty;
	    public TextView note;
	    public TextView auctionPrice;
	    public LinearLayout layout;
	    public  ImageView auctionImage;
	    public FlowLayout labelLayout;
	    public Realty realty;
	}
	
	/**
	 * Cached views of a project row, filled once when the row is inflated and reused through the
	 * row's tag.
	 */
	private class ProjectHolder {
		public ImageView image;
	    public TextView title;
	    public TextView address;
	    public TextView price;
	    public TextView dateMove;
	    public TextView dateConstructReconstruction;
	    public TextView dateSale;
	    public TextView annotation;
	}
	
	/**
	 * Receives map-button clicks; while it is null, clicks are ignored.
	 */
	private OnShowItemOnMapListener mListener;
	
	private ImageViewLoader mImageLoader;
	
	/**
	 * One listener instance serves every row; it tells rows apart by the tag of the clicked view.
	 */
	private OnShowMapButtonClickListener mInternalListener = new OnShowMapButtonClickListener();
	
	private class OnShowMapButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (null != mListener) {
				// getView sets the map button's tag to its row, and the row's tag to its
				// RealtyHolder, so this reaches the realty bound to that row even after recycling.
				View row = (View) view.getTag();
				mListener.onShowItemOnMap(((RealtyHolder) row.getTag()).realty, row);
			}
		}
		
	}
	
	public interface OnShowItemOnMapListener {
		
		public void onShowItemOnMap(BaseObject estate, View view);
	}
	
	/**
	 * When loader is null, realty and project rows skip their image requests.
	 */
	public RealtyAdapter(Context context,int textViewResourceId, List<BaseObject> objects, ImageViewLoader loader) {
		super(context, textViewResourceId, objects);
		mImageLoader = loader;
		mContext = context;
		DisplayMetrics dm =context.getResources().getDisplayMetrics();
		
		// Example: a 1080-px-wide screen is capped to 700, giving mWidth 644; a 480-px screen
		// gives 441.
		int width = dm.widthPixels>700? 700 : dm.widthPixels;
		
		mWidth = (int) (width*0.92f);
		// getDimension returns pixels for the current density; the cast drops the fraction.
		mHeight = (int) mContext.getResources().getDimension(R.dimen.RealtyImageListHeight);
		
	}
	
	/**
	 * Only one listener is kept; a new call replaces it and null turns click forwarding off.
	 */
	public void setOnShowItemOnMapListener(OnShowItemOnMapListener listener) {
		mListener = listener;
	}

	
	

	
	/**
	 * Casting convertView's tag to a holder relies on the list recycling rows only within one view
	 * type, which getViewTypeCount and getItemViewType describe. Each branch resets every optional
	 * view because a recycled row still shows the previous item's state. For an item type that no
	 * case matches, convertView is returned unchanged.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		final BaseObject baseObject = getItem(position);
		
		switch (getItemViewType(position)) {
		case 0: {
	        final RealtyHolder realtyHolder;
	        final Realty realty = (Realty) baseObject;
	        if (null != rowView) {
	            // view already defined, retrieve view holder
	        	realtyHolder = (RealtyHolder) convertView.getTag();
	        } else {
	            // inflate new view and setup view holder
	            rowView = View.inflate(getContext(), R.layout.list_realty_item, null);
	            realtyHolder = new RealtyHolder();
	            realtyHolder.image = (ImageView) rowView.findViewById(R.id.realty_image);
	            realtyHolder.title = (TextView) rowView.findViewById(R.id.realty_title);
	            realtyHolder.address = (TextView) rowView.findViewById(R.id.realty_address);
	            realtyHolder.price = (TextView) rowView.findViewById(R.id.realty_price);
	            realtyHolder.layout = (LinearLayout) rowView.findViewById(R.id.show_map_btn);
	            realtyHolder.newrealty=(TextView) rowView.findViewById(R.id.realty_new_flag);
	            realtyHolder.note=(TextView) rowView.findViewById(R.id.realty_note);
	            realtyHolder.auctionPrice=(TextView) rowView.findViewById(R.id.realty_auction_price);
	            realtyHolder.auctionImage=(ImageView) rowView.findViewById(R.id.realty_auction_image);
	            realtyHolder.labelLayout = (FlowLayout) rowView.findViewById(R.id.label_layout); 
	            rowView.setTag(realtyHolder);
	        }
	        // The map button's tag is the row view, so the listener receives that row and its estate.
	        realtyHolder.layout.setOnClickListener(mInternalListener);
	        realtyHolder.layout.setTag(rowView);
	        // Stored on every bind, not only on inflation, because the row may now show a
	        // different realty.
	        realtyHolder.realty = realty;
	        
	        //rozetka je viditelna pouze pokud existuje poznamka
	        String note=((SrealityApplication)mContext.getApplicationContext()).getTempNote(realty.getId());
	        
	        // The application keeps pending notes by realty id. Null means no pending change, and
	        // the realty keeps its own note. An empty string means the note was deleted, so the
	        // realty's note is cleared and the pending entry is dropped. Any other text replaces
	        // the realty's note.
	        if(note!=null){
	        	if(note.isEmpty()){
	        		realty.setNote(null);
	        		((SrealityApplication)mContext.getApplicationContext()).removeTempNote(realty.getId());
	        	}else{
	        		realty.setNote(note);
	        	}
	        }

	        // Both branches set the background explicitly, so a recycled row that had a note loses
	        // the alternate background.
	        if(realty.getNote()!=null&&!realty.getNote().isEmpty()){
	        	LinearLayout layout=(LinearLayout)rowView.findViewById(R.id.realty_item_layout);
	        	layout.setBackgroundResource(R.drawable.bg_list_shadow2);
	        	realtyHolder.note.setVisibility(View.VISIBLE);
	        	realtyHolder.note.setText(realty.getNote());
	        }else{
	        	
	        	LinearLayout layout=(LinearLayout)rowView.findViewById(R.id.realty_item_layout);
	        	layout.setBackgroundResource(R.drawable.bg_list_shadow);
	        	realtyHolder.note.setVisibility(View.GONE);
	        }
	        
		
			// Cleared first because a recycled row still holds the previous item's chips.
			realtyHolder.labelLayout.removeAllViews();
			// hasLabels gates all chips: when it is false, no floor-plan or panorama chip is
			// shown, even if those flags are set.
			if (realty.hasLabels()) {
				realtyHolder.labelLayout.setVisibility(View.VISIBLE);
				//tyto labels krouzkuju
				if (realty.getLabels() != null) {
					// Each text label becomes a bold chip with the gray background; the floor-plan
					// and panorama chips below use label_background and are not set to bold.
					for (String label : realty.getLabels()) {
						View labelView = View.inflate(getContext(),
								R.layout.label_item, null);
						((TextView) labelView).setTextColor(getContext()
								.getResources()
								.getColor(R.color.label_item_text));
						((TextView) labelView).setTypeface(null,Typeface.BOLD);
						labelView.setBackgroundResource(R.drawable.label_gray_backgroud);
						((TextView) labelView).setText(label);
						realtyHolder.labelLayout.addView(labelView);
					}
				}
				
				if (realty.hasFloorPlan()) {
					View labelView = View.inflate(getContext(),
							R.layout.label_item, null);
					((TextView) labelView).setTextColor(getContext()
							.getResources()
							.getColor(R.color.label_item_text));
					labelView.setBackgroundResource(R.drawable.label_background);
					((TextView) labelView).setText(getContext()
							.getResources().getString(
									R.string.label_title_floorplan));
					realtyHolder.labelLayout.addView(labelView);
				}
				
				
				
				
				if (realty.hasPanorama()) {
					View labelView = View.inflate(getContext(),
							R.layout.label_item, null);
					((TextView) labelView).setTextColor(getContext()
							.getResources()
							.getColor(R.color.label_item_text));
					labelView.setBackgroundResource(R.drawable.label_background);
					((TextView) labelView).setText(getContext()
							.getResources().getString(
									R.string.label_title_panorama));
					realtyHolder.labelLayout.addView(labelView);
				}
				
				
			} else {
				realtyHolder.labelLayout.setVisibility(View.GONE);
			}

	        View v = rowView.findViewById(R.id.realty_tip_flag);
	        // A region tip of 0 hides the tip flag; any other value shows it.
	        int tip_visible_flag = realty.getRegionTip() == 0 ? View.GONE : View.VISIBLE;
	        v.setVisibility(tip_visible_flag);
	        realty.getRegionTip();
	        if (realty.getName().length() > 0) {
	        	realtyHolder.title.setText(realty.getName());	
	        } else {
	        	realtyHolder.title.setText("");
	        }
	        // Only positive prices are shown. A price of exactly 1 shows the price_info_txt string
	        // instead of a number.
	        if (realty.getPrice() > 0) {
	        	DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	        	symbols.setGroupingSeparator(' ');
	            String priceText = "";
	            if (realty.getPrice().longValue() == 1) {
	                priceText = getContext().getResources().getString(R.string.price_info_txt);
	            } else {
	                // The "###,###" pattern groups by thousands with the space separator and shows
	                // no decimals; for example 2500000 becomes "2 500 000 Kč".
	                Format formatter = new DecimalFormat("###,###", symbols);
	                priceText = formatter.format(realty.getPrice()) + " Kč";
	            }
	            
	            realtyHolder.price.setText(priceText);
	        } else {
	        	realtyHolder.price.setText("");
	        }
	        // The auction price uses the same grouping and is substituted into the auction_price
	        // format string; the auction icon and price are hidden again for rows that are not
	        // auctions.
	        if (realty.isAuction()) {
	        	realtyHolder.auctionImage.setVisibility(View.VISIBLE);
	        	DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	        	symbols.setGroupingSeparator(' ');
            	String priceText = "";
            	Format formatter = new DecimalFormat("###,###",symbols);
            	priceText = formatter.format(realty.getAuctionPrice()) ;
            	String str = String.format(mContext.getResources().getString(R.string.auction_price), priceText);
            	realtyHolder.auctionPrice.setText(str);
            	realtyHolder.auctionPrice.setVisibility(View.VISIBLE);
            	
	        } else {
	        	realtyHolder.auctionImage.setVisibility(View.GONE);
	        	realtyHolder.auctionPrice.setVisibility(View.GONE);
	        }
	        
	        if (realty.getAddress().length() > 0) {
	        	realtyHolder.address.setText(realty.getAddress());
	        } else {
	        	realtyHolder.address.setText("");
	        }
	        
	        int visibility = realty.isNew() ? View.VISIBLE : View.GONE;
	        realtyHolder.newrealty.setVisibility(visibility);
	        
            String url = null;
            // image size rounded up to whole hundreds
            int h =  mHeight;
            // Rounds up to the next hundred: mHeight 250 becomes 200 and then 300, while 300 stays
            // 300; mWidth 644 becomes 700 and 441 becomes 500.
            h = h/100*100;
            if (h < mHeight) {
            	h += 100;
            }
            
            int w = mWidth;
            w = w/100*100;
            if (w < mWidth)
            	w += 100;
            String sw= String.valueOf(w)+","+String.valueOf(h);
            	
            String[] imageUrls;
            // Widths above 500 take the "up" URL list, otherwise the "down" list; with mWidth 441
            // the rounded 500 selects the down list.
            if (w > 500) {
            	imageUrls =  realty.getDynamicUpImageUrls();
            } else {
            	imageUrls =  realty.getDynamicDownImageUrls();
            }
            if (imageUrls != null && imageUrls.length > 0) {
                String s = imageUrls[0];
                if (s != null && mImageLoader != null) {
                	// Only the first URL is used, and its "{width},{height}" placeholder gets the
                	// rounded size, for example "700,300".
                	url = s.replace("{width},{height}", sw);
                    final ViewGroup v2 = (ViewGroup) realtyHolder.image.getParent();
                    // The progress view is a sibling of the image in the same parent;
                    // onImageViewLoaded or onImageViewLoadFailed hides it again.
                    v2.findViewById(R.id.progress).setVisibility(View.VISIBLE);

                    ImageViewLoader.ImageViewAttributes attrs = new ImageViewLoader.ImageViewAttributes();
                    attrs.failPlaceholderResId = R.drawable.placeholder_velky;
                    attrs.placeholderScaleType = ImageView.ScaleType.CENTER_INSIDE;
                    attrs.bitmapScaleType = ImageView.ScaleType.CENTER_CROP;
                    // This adapter is passed as the callback, so the ImageView overloads below run
                    // when the load ends.
                    mImageLoader.loadImageAtUrl(url,realtyHolder.image, attrs, null, this);
                }
            }

			break;
		}
		case 1: {
			// Project rows: unlike realty prices, a price of 1 gets no special text here.
			ProjectHolder projectHolder = null;
			Project project = (Project) baseObject;
			if (convertView != null) {
				projectHolder = (ProjectHolder) convertView.getTag();
			} else {
				rowView = View.inflate(getContext(), R.layout.list_project_item,
						null);
				projectHolder = new ProjectHolder();
				projectHolder.image=(ImageView) rowView.findViewById(R.id.project_image);
				projectHolder.title = (TextView) rowView
						.findViewById(R.id.project_title);
				projectHolder.address = (TextView) rowView
						.findViewById(R.id.project_address);
				projectHolder.dateMove = (TextView) rowView
						.findViewById(R.id.project_ready_to_move);
				projectHolder.dateConstructReconstruction = (TextView) rowView
						.findViewById(R.id.project_end_building);
				projectHolder.dateSale = (TextView) rowView
						.findViewById(R.id.project_begin_sale);
				projectHolder.annotation = (TextView) rowView
						.findViewById(R.id.project_annotatin);
				projectHolder.price = (TextView) rowView.findViewById(R.id.project_price);

				rowView.setTag(projectHolder);
			}
			if (project != null && project.getName().length() > 0) {
				projectHolder.title.setText(project.getName());
			} else {
				projectHolder.title.setText("");
			}
			if (project != null && project.getPrice() > 0) {
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setGroupingSeparator(' ');
                Format formatter = new DecimalFormat("###,###", symbols);
                String priceText = formatter.format(project.getPrice());
				projectHolder.price.setText(priceText + " Kč");
			} else {
				projectHolder.price.setText("");
			}

			 int tip_visible_flag = project.getRegionTip() == 0 ? View.GONE : View.VISIBLE;
			 View v = rowView.findViewById(R.id.project_tip_flag);
		        v.setVisibility(tip_visible_flag);
			if (project.getAddress().length() > 0) {
				projectHolder.address.setText(project.getAddress());
			} else {
				projectHolder.address.setText("");
			}

	        String url = null;
	        // image size rounded down to whole hundreds
	        int w =  mWidth;
	        int h =  mHeight;
	        // Projects round down instead of up: mWidth 644 becomes 600 and mHeight 250 becomes
	        // 200, so a project image is requested smaller than a realty image on the same screen.
	        w = w/100*100;
	        h = h/100*100;

	        String sw= String.valueOf(w)+","+String.valueOf(h);
	        	
	        String[] s2;
	        if (w > 500) {
	        	s2 =  project.getDynamicUpImageUrls();
	        } else {
	        	s2 =  project.getDynamicDownImageUrls();
	        }
	        String s;
	        if (s2 != null && s2.length > 0) {
	        	s =  s2[0];
		    	if (s!= null && mImageLoader != null) {
		        	url = s.replace("{width},{height}", sw);
		            final ViewGroup v2 = (ViewGroup) projectHolder.image.getParent();
		            v2.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		
		            ImageViewLoader.ImageViewAttributes attrs = new ImageViewLoader.ImageViewAttributes();
		            attrs.failPlaceholderResId = R.drawable.placeholder_velky;
		            attrs.placeholderScaleType = ImageView.ScaleType.CENTER_INSIDE;
		            attrs.bitmapScaleType = ImageView.ScaleType.CENTER_CROP;
		            mImageLoader.loadImageAtUrl(url,projectHolder.image, attrs, null, this);
		        }	
	        }
	        
	        

			// Each date row is shown only with non-empty text; otherwise its whole layout, label
			// included, is hidden.
			if (project != null && project.getDateMove() != null && project.getDateMove().length() > 0) {
				projectHolder.dateMove.setText(project.getDateMove());
				rowView.findViewById(R.id.project_ready_to_move_layout).setVisibility(View.VISIBLE);
			} else {
				rowView.findViewById(R.id.project_ready_to_move_layout).setVisibility(View.GONE);							
			}

			if (project != null && project.getDateSale() != null && project.getDateSale().length() > 0) {
				projectHolder.dateSale.setText(project.getDateSale());
				rowView.findViewById(R.id.project_begin_sale_layout).setVisibility(View.VISIBLE);
			} else {
				rowView.findViewById(R.id.project_begin_sale_layout).setVisibility(View.GONE);							
			}

			if (project != null && project.getDateConstructCompletion() != null && project.getDateConstructCompletion().length() > 0) {
				projectHolder.dateConstructReconstruction.setText(project.getDateConstructCompletion());
				rowView.findViewById(R.id.project_end_building_layout).setVisibility(View.VISIBLE);
			} else {
				rowView.findViewById(R.id.project_end_building_layout).setVisibility(View.GONE);							
			}
			// The annotation is hidden when it is null or empty, so a recycled row does not keep
			// stale text.
			if (project != null && project.getAnnotation() != null && !project.getAnnotation().isEmpty()) {
				projectHolder.annotation.setVisibility(View.VISIBLE);
				projectHolder.annotation.setText(project.getAnnotation());
			} else {
				projectHolder.annotation.setVisibility(View.GONE);
			}
			break;
		}
		case 2:
		    // Banner rows load images without attributes or callbacks, so they have no progress
		    // view to manage; a null URL clears the image, so a recycled row does not show the
		    // previous banner's picture.
		    final BannerSeller bannerSeller = (BannerSeller) baseObject;
		    final BannerSellerHolder bannerSellerHolder;
		    if (null != convertView) {
		        bannerSellerHolder = (BannerSellerHolder) convertView.getTag();	        
		    } else {
                rowView = View.inflate(getContext(), R.layout.list_item_banner_seller, null);
                bannerSellerHolder = new BannerSellerHolder();
                bannerSellerHolder.photo = (ImageView) rowView.findViewById(R.id.banner_seller_photo);
                bannerSellerHolder.logo = (ImageView) rowView.findViewById(R.id.banner_seller_logo);
                bannerSellerHolder.title = (TextView) rowView.findViewById(R.id.banner_seller_title);
                bannerSellerHolder.subtitle = (TextView) rowView.findViewById(R.id.banner_seller_subtitle);
                rowView.setTag(bannerSellerHolder);
		    }
            if (null != bannerSeller.mSellerPhoto) {
                mImageLoader.loadImageAtUrl(bannerSeller.mSellerPhoto, bannerSellerHolder.photo);
            } else {
                bannerSellerHolder.photo.setImageDrawable(null);
            }
            if (null != bannerSeller.mLogoSmall) {
                mImageLoader.loadImageAtUrl(bannerSeller.mLogoSmall, bannerSellerHolder.logo);
            } else {
                bannerSellerHolder.logo.setImageDrawable(null);
            }
            bannerSellerHolder.title.setText(bannerSeller.mTitle);
            bannerSellerHolder.subtitle.setText(bannerSeller.mSubtitle);
		    break;
		}
		return rowView;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct values getItemViewType returns for the list, 0 to 2,
		// so recycled rows are sorted into the right pools.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		BaseObject baseObject = getItem(position);
		if (baseObject instanceof Realty) {
			return 0;
		} else if (baseObject instanceof Project) {
			return 1;
		} else if (baseObject instanceof BannerSeller) {
			return 2;
		}
		// Other item classes get -1, which falls through every case in getView.
		return -1;
	}

	@Override
	public void onImageViewLoaded(String url, String id, ImageView imageView, boolean immediately) {
        imageView.setVisibility(View.VISIBLE);
        final ViewGroup v = (ViewGroup) imageView.getParent();
        v.findViewById(R.id.progress).setVisibility(View.GONE);
	}

	@Override
	public void onImageViewLoadFailed(String url, String id, ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        final ViewGroup v = (ViewGroup) imageView.getParent();
        v.findViewById(R.id.progress).setVisibility(View.GONE);
	}

    /**
     * The IImageView callbacks are left empty; only the ImageView overloads above handle row
     * loads.
     */
    @Override
    public void onImageViewLoaded(String s, String s2, IImageView iImageView, boolean b) {
    }

    @Override
    public void onImageViewLoadFailed(String s, String s2, IImageView iImageView) {
    }
}
