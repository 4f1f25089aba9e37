/*
 * Shows one property listing as a list whose header and footer carry all the content: photos,
 * price, description, note editor, parameter tables, seller contacts and a static map image. The
 * detail arrives either handed in through setDetail or restored from saved state, or fetched over
 * HTTP; without a detail URL, an iterator request at position plus one first resolves the listing
 * URL and its neighbours. Layout building runs once per view, guarded by mAlreadyCreated, and is
 * undone in onDestroyView. The hosting pager drives onPageSelected and onPageDeselected, which
 * attach the scroll listener, save the scroll position and start or cancel loading. Listeners
 * report loaded details and neighbour URLs back to the host.
 */
package cz.obrirel.sreality.fragment;

import cz.obrirel.sreality.net.AnucDefine;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import cz.telsavan.imageviewloader.IImageView;
import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.util.Log;
import cz.telsavan.widget.AnuTextView;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.data.RealtyDetail;
import cz.obrirel.sreality.data.Seller;
import cz.obrirel.sreality.filter.DetailItem;
import cz.obrirel.sreality.net.BaseTask;
import cz.obrirel.sreality.net.CustomUrlImageFetcher;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;
import cz.obrirel.sreality.stats.StatEvents;
import cz.obrirel.sreality.widget.CustomFragment;
import cz.obrirel.sreality.widget.CustomShareProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Handles its own toolbar menu clicks and the toolbar navigation click, which onCreateOptionsMenu
 * wires to this instance.
 */
public class RealtyDetailFragment extends CustomFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

	private ViewGroup mMainLayout;
	private ViewGroup mHeaderLayout;
	private LayoutInflater mInflater;
	private ListView mListView;
	private MenuItem mFavouriteMenuItem;
	private Toolbar mToolBar;
	private ViewGroup mFooterView;
	/**
	 * Page index of this fragment, passed back in every OnLoadDetailListener callback; plus one,
	 * it forms the 1-based iterator URL.
	 */
	public int position;
	private RealtyDetail mDetail;
	private ImageViewLoader loader = null;
	/**
	 * True while a request started by either loadDetail overload is in flight; onPageSelected will
	 * not start another load while it is set.
	 */
	private boolean mLoading = false;
	/**
	 * Set once the header and footer are attached to the list, so createDetailLayout never adds
	 * them twice; showErrorLayout and onCreateView reset it.
	 */
	private boolean mAlreadyCreated = false;
	private Menu mMenu;
	private Activity mActivity;
	/**
	 * First visible list position and its pixel offset, saved on deselect or in
	 * onSaveInstanceState and restored by setSelectionFromTop after layout.
	 */
	private int mIndex, mTop;

	private OnLoadDetailListener mOnLoadDetailListener;
	/**
	 * Host comes from a system property with a default; the format takes longitude, latitude,
	 * width, height, scale and zoom in that order.
	 */
	private static final String DETAIL_MAP_URL = System.getProperty("sreality.staticmap.host", "https://mapserver.mapy.cz")
			+ "/compose?cx=%f&cy=%f&w=%d&h=%d&scale=%f&z=%d";

	private String mUrl;
	/**
	 * Makes logLoadDetail report the statistics event only once per fragment instance.
	 */
	private boolean mIsLoged;
	/**
	 * Relative iterator path built by loadDetail(); estateIterate reuses it after each detail load
	 * to fetch neighbour links.
	 */
	private String mIteratorUrl;
	private int mWidth, mHeight;
	private View mDescriptionLayout;
	private DetailFragment.DT_TYPE mType;
	private ImageView mImageView;
	private Parcelable mState;
	private CustomShareProvider mProvider;
	static int startColor = 0;
	static TransitionDrawable tr;
	private Drawable[] mBackGroud = new Drawable[2];
	/**
	 * Tracks whether the note editor is shown, so the note menu item does not inflate a second
	 * one.
	 */
	private boolean mNoteVisible = false;
	/**
	 * Holds only the iterator request, so onPageDeselected can cancel it; doFinally clears it when
	 * the request ends.
	 */
	private Disposable mDisposable;

	public View getView() {
		return mMainLayout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Banner height is 450 px on screens wider than 700 px, otherwise width / 1.7; for example
		// a 600 px width gives 352 px.
		mActivity = getFragment().getActivity();
		int widthX = getFragment().getResources().getDisplayMetrics().widthPixels;

		mWidth = widthX;

		if (widthX > 700) {
			mHeight = 450;
		} else {
			mHeight = (int) ((widthX) / 1.7f);
		}

		mAlreadyCreated = false;
		mInflater = inflater;
		// Header and footer are inflated without a parent; createDetailLayout attaches them to the
		// list later as header and footer views.
		mMainLayout = (ViewGroup) inflater.inflate(R.layout.fragment_realty_detail_list_layout, null);
		mListView = (ListView) mMainLayout.findViewById(R.id.detail_list);
		mHeaderLayout = (ViewGroup) inflater.inflate(R.layout.list_realty_detail_header, null);
		mFooterView = (ViewGroup) inflater.inflate(R.layout.list_realty_detail_footer, null);

		// Restored state brings back the URL, the parsed detail and the scroll position, so the
		// detail can be rebuilt without a network request.
		if (savedInstanceState != null) {
			this.mUrl = savedInstanceState.getString("url");
			this.mDetail = savedInstanceState.getParcelable("detail");
			mIndex = savedInstanceState.getInt("index", 0);
			mTop = savedInstanceState.getInt("top", 0);
			mState = savedInstanceState.getParcelable("state");
		}


		mDescriptionLayout = mHeaderLayout.findViewById(R.id.detail_description);

		// Tapping the main image opens the video when the listing has one, otherwise the photo
		// gallery.
		mHeaderLayout.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDetail != null) {
					if (mDetail.video == null) {
						((RealtyListActivity) getActivity()).showGallery(mDetail.imageGalleryItems, true);
					} else {
						((RealtyListActivity) getActivity()).showVideo(mDetail.video);
					}

				}
			}
		});

		mHeaderLayout.findViewById(R.id.layout_small_images).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDetail != null) {
					((RealtyListActivity) getActivity()).showGallery(mDetail.imageGalleryItems, false);
				}
			}
		});

		// Opens the contact screen with the numeric listing id and the mobile number, falling back
		// to the landline. Any exception here, for example NumberFormatException from a
		// non-numeric id, is ignored and nothing opens.
		mHeaderLayout.findViewById(R.id.btn_send_email).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (mDetail.id != null) {
						long id = Long.valueOf(mDetail.id);

						String tel = null;
						if (mDetail.seller.mob == null) {
							tel = mDetail.seller.phone;
						} else {
							tel = mDetail.seller.mob;
						}

						((RealtyListActivity) getActivity()).showContactActivity(id, tel);
					}
				} catch (Exception ex) {

				}

			}
		});

		// A restored detail is drawn at once; otherwise loadDetail() fetches it by URL, or first
		// resolves the URL through the iterator.
		if (mDetail != null) {
			createDetailLayout();
		} else {
			loadDetail();
		}
		return mMainLayout;
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * l is the top of the first list child, which goes negative as the header scrolls up. Below
	 * -200 the toolbar turns to the red color and above -200 it turns transparent; exactly -200
	 * leaves it unchanged. Nothing happens before the layout is built.
	 */
	public void onScrollChanged(int l) {

		if (!mAlreadyCreated) {
			return;
		}
		if (l < -200) {
			setToolbarBackGround(R.color.seznam_red);
		}

		if (l > -200) {
			setToolbarBackGround(R.color.seznam_transparent);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Uses the parent fragment's toolbar and clears its menu before inflating, so repeated
		// calls don't stack duplicate items. The favourite icon reflects the current detail,
		// unselected when none is loaded yet.
		mToolBar = getFragment().getToolBar();
		mToolBar.setOnMenuItemClickListener(this);
		mToolBar.setNavigationOnClickListener(this);
		mToolBar.getMenu().clear();
		mToolBar.inflateMenu(R.menu.realty_detail_menu);
		mMenu = mToolBar.getMenu();
		mFavouriteMenuItem = mMenu.findItem(R.id.action_add_favourite);
		if (mFavouriteMenuItem != null) {
			boolean isFavouriteItem = mDetail != null ? mDetail.isFavourite : false;
			mFavouriteMenuItem.setIcon(isFavouriteItem ? getResources().getDrawable(R.drawable.action_bar_favourite_selected) : getResources().getDrawable(R.drawable.action_bar_favourite));
		}

	}

	private Intent getShareIntent() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT,"'");
		return sendIntent;
	}

	/**
	 * Favourite and note actions are consumed here; share runs and then still falls through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_favourite:
			addToFavourite();
			return true;
		case R.id.action_add_note:
			// The note editor sits in the list header, so the list scrolls back to the top first.
			mListView.smoothScrollToPosition(0);
			showNote();
			return true;
		case R.id.menu_share:
			share();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-shows a note the detail already holds each time the fragment resumes.
		if (mDetail != null && mDetail.note != null) {
			setNote(mDetail.note);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", mUrl);
		outState.putParcelable("detail", mDetail);
		// Besides the list's own state, the first visible index and its offset are saved, because
		// createDetailLayout restores the position with setSelectionFromTop.
		if (mListView != null) {
			Parcelable state = mListView.onSaveInstanceState();
			int vposition = mListView.getFirstVisiblePosition();
			View firstItem = mListView.getChildAt(0);
			int top = 0;
			if (firstItem != null) {
				// The offset is relative to the top padding; a first child at top -150 with
				// padding 0 saves -150.
				top = firstItem.getTop() - mListView.getPaddingTop();
			}
			outState.putInt("top", top);
			outState.putInt("index", vposition);
			outState.putParcelable("state", state);

		}

	}

	/**
	 * Shares "name, price, link" as plain text through a chooser; a missing share link becomes an
	 * empty string, and nothing happens before a detail is loaded.
	 */
	private void share() {
		if (mDetail == null) {
			return;
		}

		Intent txtIntent = new Intent();
		String shareLink = mDetail.shareLink;
		if (shareLink == null) {
			shareLink = "";
		}

		// For example a name "Flat 2+1", price "3 500 000 Kč" and no link give "Flat 2+1, 3 500
		// 000 Kč, ".
		String shareStr = mDetail != null ? mDetail.name + ", " + mDetail.priceValue + ", " + shareLink : "";
		txtIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
		String subject = mDetail != null ? mDetail.name : "";
		txtIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		txtIntent.addCategory(Intent.CATEGORY_DEFAULT);
		txtIntent.setType("text/*");
		txtIntent.setAction(Intent.ACTION_SEND);
		Intent chooser = Intent.createChooser(txtIntent, "Sdílet přes");
		// The chooser is started with a new-task flag, so it can launch without relying on an
		// activity task of its own.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getFragment().startActivity(chooser);
		StatEvents.logShare("");
	}

	/**
	 * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
	 */
	private boolean checkActivityForIntent(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	@Override
	public void onStart() {
		super.onStart();
		mActivity = getFragment().getActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mProvider = null;

		mActivity = null;
	}

	/**
	 * Detaches the header and footer from the list and drops all view references. Posted runnables
	 * check mInflater and mListView for null, so they do nothing after this runs.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		if (mListView != null) {
			mListView.removeHeaderView(mHeaderLayout);
			mListView.removeFooterView(mFooterView);
			mListView = null;
		}
		mBackGroud = null;
		mFooterView = null;
		mHeaderLayout = null;
		mImageView = null;
		mInflater = null;
		mFavouriteMenuItem = null;
		mDescriptionLayout = null;
		mToolBar = null;
	}

	public RealtyDetail getDetail() {
		return mDetail;
	}

	public int getPosition() {
		return position;
	}

	public void setToolBar(Toolbar toolBar) {
		mToolBar = toolBar;
	}

	private void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * Stores the listing and its page position. Before onCreateView has built the header this only
	 * records the values, and onCreateView later builds or loads from them.
	 */
	public void setDetail(String url, RealtyDetail detail, int position, DetailFragment.DT_TYPE type) {
		mDetail = detail;
		this.position = position;
		mUrl = url;
		mType = type;
		if (mHeaderLayout == null) {
			return;
		}

		if (detail != null) {
			createDetailLayout();
		} else {
			loadDetail(url);
		}
	}

	/**
	 * Fills the header and footer from mDetail, attaches them to the list and restores the scroll
	 * position. It needs a detail, an activity, the layouts and the list, and it runs at most once
	 * until mAlreadyCreated is reset.
	 */
	private void createDetailLayout() {
		if (mDetail == null || mActivity == null) {
			return;
		}
		if (mAlreadyCreated) {
			return;
		}

		if (mMainLayout == null || mListView == null) {
			return;
		}

		if (mMainLayout != null) {
			// The list stays invisible until the posted runnable at the end has restored the
			// scroll position, so the header never flashes at the wrong offset.
			mMainLayout.findViewById(R.id.detail_list).setVisibility(View.INVISIBLE);
			// Hides whichever error view exists: the inflated error layout once present, otherwise
			// its stub.
			if (mMainLayout.findViewById(R.id.realtyDetailError) != null) {
				mMainLayout.findViewById(R.id.realtyDetailError).setVisibility(View.GONE);
			} else {
				mMainLayout.findViewById(R.id.realtyDetailErrorStub).setVisibility(View.GONE);
			}
			mMainLayout.findViewById(R.id.estate_detail_loading_progress).setVisibility(View.GONE);
		}
		Log.d("RealtyDetail", "create detail %s", toString());
		final LinearLayout noteContainer = (LinearLayout) mHeaderLayout.findViewById(R.id.realty_detail_note_container);

		// A saved, non-empty note shows the editor with its text. Its add and cancel buttons save
		// or delete the note on the server.
		if (mDetail.note != null && mDetail.note.length() > 0) {
			View note = mInflater.inflate(R.layout.note_detail_layout, null);
			final TextView noteTxt = (TextView) note.findViewById(R.id.realty_detail_note);
			noteTxt.setText(mDetail.note);
			noteContainer.addView(note);
			noteContainer.findViewById(R.id.note_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String note = ((EditText) noteContainer.findViewById(R.id.realty_detail_note)).getText().toString();
					if (note != null && note.length() > 0) {
						mDetail.note = note;
						sendNote(mDetail.noteUrl, mDetail.note, noteContainer);
					}
				}
			});

			// The container's findViewById matches the container itself by id, so cancel empties
			// it and then deletes the server note.
			noteContainer.findViewById(R.id.note_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((LinearLayout) noteContainer.findViewById(R.id.realty_detail_note_container)).removeAllViews();
					removeNote(mDetail.noteUrl);
				}
			});
		}

		if (mFavouriteMenuItem != null) {
			mFavouriteMenuItem.setIcon(mDetail.isFavourite ? mActivity.getResources().getDrawable(R.drawable.action_bar_favourite_selected) : mActivity.getResources().getDrawable(R.drawable.action_bar_favourite));
		}
		// The width is rounded up to the next hundred, e.g. 1080 becomes 1100, so image URLs use a
		// small set of sizes.
		int width = ((mWidth + 99) / 100) * 100;

		// 220 dp converted to pixels and rounded up to a hundred; at density 2.625 that is 578,
		// which becomes 600.
		int height = (int) (220 * getResources().getDisplayMetrics().density + 0.5f);
		height = ((height + 99) / 100) * 100;

		String url = null;
		// Widths above 500 use the first "up" image URL, smaller ones the first "down" URL.
		if (width > 500) {
			if (mDetail.dynamicUpImageUrls != null && mDetail.dynamicUpImageUrls.length > 0) {
				url = mDetail.dynamicUpImageUrls[0];
			}
		} else {
			if (mDetail.dynamicDownImageUrls != null && mDetail.dynamicDownImageUrls.length > 0) {
				url = mDetail.dynamicDownImageUrls[0];
			}
		}

		if (url != null) {
			// The URL template gets the size in place of its placeholder, for example
			// "{width},{height}" becomes "1100,600".
			String newUrl = url.replace("{width},{height}", String.valueOf(width) + "," + String.valueOf(height));
			mImageView = (ImageView) mHeaderLayout.findViewById(R.id.image);

			if (loader != null) {

				ImageViewLoader.ImageViewAttributes attr = new ImageViewLoader.ImageViewAttributes();
				attr.failPlaceholderResId = (R.drawable.placeholder_velky);
				attr.placeholderScaleType = ImageView.ScaleType.CENTER_INSIDE;
				attr.failPlaceholderResId = (R.drawable.placeholder_velky);
				attr.bitmapScaleType = ImageView.ScaleType.CENTER_CROP;
				// Images load only when an image loader was injected through setImageLoader; a
				// successful load fades the plain ImageView from transparent to opaque over 350
				// ms.
				loader.loadImage(newUrl, mImageView, new CustomUrlImageFetcher(), attr, null,
						new ImageViewLoader.ImageViewLoadCallbacks() {

							@Override
							public void onImageViewLoadFailed(String url,
															  String path, ImageView view) {

							}

							@Override
							public void onImageViewLoadFailed(String url,
															  String path, IImageView view) {

							}

							@Override
							public void onImageViewLoaded(String url, String path,
														  IImageView view, boolean fromMemory) {

							}

							@Override
							public void onImageViewLoaded(String url, String path,
														  final ImageView view, boolean fromMemory) {
								// fade the loaded image in
								Animator anim = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
								anim.setDuration(350);
								anim.start();
							}
						});
			}
		}

		// The overlay badge shows for a video, or with the panorama icon when the first gallery
		// item has kind 1, and is hidden otherwise.
		if (mDetail.video != null) {
			mHeaderLayout.findViewById(R.id.has_video).setVisibility(View.VISIBLE);
		} else {
			if (mDetail.imageGalleryItems != null && mDetail.imageGalleryItems[0].getKind() == 1) {
				((ImageView) mHeaderLayout.findViewById(R.id.has_video)).setImageResource(R.drawable.panorama_g);
				mHeaderLayout.findViewById(R.id.has_video).setVisibility(View.VISIBLE);
			} else {
				mHeaderLayout.findViewById(R.id.has_video).setVisibility(View.GONE);
			}
		}
		String urlSmall = null;
		// Indexes 1 and 2 of the down-image URLs feed the two thumbnails; a missing one leaves its
		// slot invisible, keeping its space.
		if (mDetail.dynamicDownImageUrls != null && mDetail.dynamicDownImageUrls.length > 1) {
			urlSmall = mDetail.dynamicDownImageUrls[1];
		}

		ImageViewLoader.ImageViewAttributes attrSmall = new ImageViewLoader.ImageViewAttributes();
		attrSmall.failPlaceholderResId = (R.drawable.placeholder_maly);
		attrSmall.placeholderScaleType = ImageView.ScaleType.CENTER_INSIDE;
		attrSmall.bitmapScaleType = ImageView.ScaleType.CENTER_CROP;
		if (urlSmall != null) {
			String newUrl = urlSmall.replace("{width},{height}", RealtyListActivity.IMAGE_SMALL_SIZE);
			ImageView smallImage = (ImageView) mHeaderLayout.findViewById(R.id.second_detail_image);
			mHeaderLayout.findViewById(R.id.second_detail_image).setVisibility(View.VISIBLE);
			if (loader != null) {

				loader.loadImage(newUrl, smallImage, new CustomUrlImageFetcher(), attrSmall, null, null);
			}

		} else {
			mHeaderLayout.findViewById(R.id.second_detail_image).setVisibility(View.INVISIBLE);
		}

		String urlSmall2 = null;
		if (mDetail.dynamicDownImageUrls != null && mDetail.dynamicDownImageUrls.length > 2) {
			urlSmall2 = mDetail.dynamicDownImageUrls[2];
		}

		if (urlSmall2 != null) {
			String newUrl2 = urlSmall2.replace("{width},{height}", RealtyListActivity.IMAGE_SMALL_SIZE);
			ImageView smallImage2 = (ImageView) mHeaderLayout.findViewById(R.id.third_detail_image);
			mHeaderLayout.findViewById(R.id.third_detail_image).setVisibility(View.VISIBLE);
			if (loader != null) {
				loader.loadImage(newUrl2, smallImage2, new CustomUrlImageFetcher(), attrSmall, null, null);
			}

		} else {
			mHeaderLayout.findViewById(R.id.third_detail_image).setVisibility(View.INVISIBLE);
		}

		Resources res = mActivity.getResources();
		// The gallery length, or 0 without a gallery, picks both the plural form and the shown
		// count.
		int photoCount = mDetail.imageGalleryItems != null ? mDetail.imageGalleryItems.length : 0;
		String photos = res.getQuantityString(R.plurals.detail_photos_count, photoCount, photoCount);
		((TextView) mHeaderLayout.findViewById(R.id.detail_show_photos)).setText(photos);
		((TextView) mHeaderLayout.findViewById(R.id.realty_detail_price)).setText(mDetail.priceValue.isEmpty() ? this.getResources().getString(R.string.price_info_txt) : mDetail.priceValue);
		((TextView) mHeaderLayout.findViewById(R.id.realty_detail_title)).setText(mDetail.name);
		((TextView) mHeaderLayout.findViewById(R.id.realty_detail_address)).setText(mDetail.address);
		// The top-listing marker shows only when isTopToday is set.
		mHeaderLayout.findViewById(R.id.realty_detail_is_top).setVisibility(mDetail.isTopToday ? View.VISIBLE : View.GONE);
		AnuTextView info = (AnuTextView) mHeaderLayout.findViewById(R.id.realty_detail_info);
		// The listener decides after layout whether the description gets a tap-to-expand handler
		// or loses its expand icon. The HTML description is shown as plain text.
		info.setOnEllipsizedListener(new DescriptionEllipsizedListener());
		info.setText(Html.fromHtml(mDetail.description).toString());

		if (mDetail.items != null && mDetail.items.length > 0) {
			final TableLayout infoLayout = (TableLayout) mFooterView.findViewById(R.id.detail_info_table);
			// Rows are added in a posted runnable. The empty-table check prevents duplicate rows
			// when the layout is rebuilt, and the null checks skip the work once the view has been
			// destroyed.
			infoLayout.post(new Runnable() {
				@Override
				public void run() {
					if (infoLayout.getChildCount() == 0 && mDetail != null && mDetail.items != null && mInflater != null) {
						for (int i = 0; i < mDetail.items.length; i++) {
							DetailItem item = mDetail.items[i];
							// Items of unknown type get no row.
							if (item.getType() != DetailItem.DetailItemType.DIT_UNKNOWN) {
								TableRow row = (TableRow) mInflater.inflate(R.layout.detail_table_row_layout, null, false);
								((TextView) row.findViewById(R.id.table_row_name)).setText(item.getName());
								final TextView textVal = ((TextView) row.findViewById(R.id.table_row_value));
								// URL-type items with a "url" in their bundle become a clickable
								// link via LinkMovementMethod; without one, the plain value is
								// shown.
								if (DetailItem.DetailItemType.DIT_EMERGY_EFFICIENTY_ATTACHMENT.equals(item.getType()) || DetailItem.DetailItemType.DIT_URL.equals(item.getType())) {
									String url = null;
									if (item.getBundle() != null && item.getBundle().getString("url") != null) {
										url = item.getBundle().getString("url");
									}
									if (url != null) {
										final String urlF = url;
										textVal.setText(Html.fromHtml( "<a href=\"" + urlF + "\">" + item.getSpanableValue() + "</a>"));
										textVal.setMovementMethod(LinkMovementMethod.getInstance());
									} else {
										textVal.setText(item.getSpanableValue());
									}

								} else {
									textVal.setText(item.getSpanableValue());
								}
								infoLayout.addView(row);
							}

						}
					}
				}
			});
		} else {
			mFooterView.findViewById(R.id.detail_info_table).setVisibility(View.GONE);
		}
		// Each nearby point of interest becomes a row: its name, then its description followed by
		// the grey distance, e.g. distance 350 shows " (350m) ".
		if (mDetail.pois != null && mDetail.pois.length > 0) {
			final TableLayout poiLayout = (TableLayout) mFooterView.findViewById(R.id.detail_around_table);
			poiLayout.post(new Runnable() {
				@Override
				public void run() {
					if (mDetail != null && mDetail.pois != null && mInflater != null) {
						if (poiLayout.getChildCount() == 0) {
							for (int i = 0; i < mDetail.pois.length; i++) {
								String poisName = mDetail.pois[i].name;
								String poisValue = mDetail.pois[i].description;
								int distance = mDetail.pois[i].distance;
								TableRow row = (TableRow) mInflater.inflate(R.layout.detail_table_row_layout, null, false);
								((TextView) row.findViewById(R.id.table_row_name)).setText(poisName);
								((TextView) row.findViewById(R.id.table_row_value)).setText(Html.fromHtml(poisValue + "<font color='#999999'> (" + distance + "m) </>"));
								poiLayout.addView(row);
							}
						}
					}
				}
			});
		} else {
			mFooterView.findViewById(R.id.detail_around_table_layout).setVisibility(View.GONE);
		}
		// Email, mobile and landline rows are shown only when their value exists, each opening
		// mail or a call. Address and company lines are hidden when null.
		if (mDetail.seller != null) {
			Seller seller = mDetail.seller;
			((TextView) mFooterView.findViewById(R.id.seller_name)).setText(seller.name);

			if (seller.email != null) {
				final View sellerEmail = mFooterView.findViewById(R.id.seller_email_layout);
				sellerEmail.setVisibility(View.VISIBLE);
				TextView sellerEmailTxt = (TextView) mFooterView.findViewById(R.id.seller_email);
				final String emailTxt = seller.email;
				sellerEmailTxt.setText(emailTxt);
				sellerEmail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((RealtyListActivity) getActivity()).sendEmail(emailTxt, mDetail.subject, null);
					}
				});
			}
			if (seller.mob != null) {
				final View sellerMob = mFooterView.findViewById(R.id.seller_mob_layout);
				sellerMob.setVisibility(View.VISIBLE);
				TextView sellerMobTxt = (TextView) mFooterView.findViewById(R.id.seller_mob);
				final String mobTxt = seller.mob;
				sellerMobTxt.setText(formatPhoneNumber(mobTxt));
				sellerMob.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((RealtyListActivity) getActivity()).call(mobTxt);

					}
				});
			}
			if (seller.phone != null) {
				final View sellerPhone = mFooterView.findViewById(R.id.seller_tel_layout);
				sellerPhone.setVisibility(View.VISIBLE);
				TextView sellerPhoneTxt = (TextView) mFooterView.findViewById(R.id.seller_tel);
				final String phoneTxt = seller.phone;
				sellerPhoneTxt.setText(formatPhoneNumber(phoneTxt));
				sellerPhone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((RealtyListActivity) getActivity()).call(phoneTxt);
					}
				});
			}

			((TextView) mFooterView.findViewById(R.id.seller_address)).setText(seller.premiseAddress);
			mFooterView.findViewById(R.id.seller_address).setVisibility(seller.premiseAddress == null ? View.GONE : View.VISIBLE);
			((TextView) mFooterView.findViewById(R.id.seller_company)).setText(seller.companyName);
			mFooterView.findViewById(R.id.seller_company).setVisibility(seller.companyName == null ? View.GONE : View.VISIBLE);
		}

		final ImageView mapView = (ImageView) mHeaderLayout.findViewById(R.id.realty_detail_map);
		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() != null) {
					((RealtyListActivity) getActivity()).showMapDetailFragment(mDetail);
				}
				StatEvents.logShowMapFromDetail();

			}
		});
		// The static map is 80% of the display width with a 4:3 aspect; a 1080 px display asks for
		// 864×648.
		if (mDetail.mapLocation != null && getActivity() != null && getActivity().getWindowManager() != null) {

			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			size.x = display.getWidth();
			size.y = display.getHeight();

			int mapWidth = (int) (size.x * 0.8);
			// Locale.US keeps a dot as the decimal separator in the coordinates and scale,
			// whatever the device locale.
			String mapUrl = String.format(Locale.US, DETAIL_MAP_URL, mDetail.mapLocation.getLongitude(), mDetail.mapLocation.getLatitude(), mapWidth, (int) (mapWidth / 4.0 * 3.0), 1.0, mDetail.mapZoom);
			// The map image is requested only when both coordinates are non-zero.
			if (mDetail.mapLocation.getLongitude() != 0 && mDetail.mapLocation.getLatitude() != 0) {
				if (loader != null) {
					loader.loadImage(mapUrl, mapView, new CustomUrlImageFetcher());
				}
			}

		}
		// Setting the flag before attaching blocks a second attachment of the header and footer if
		// this method is entered again.
		mAlreadyCreated = true;
		mListView.addHeaderView(mHeaderLayout);
		mListView.addFooterView(mFooterView);
		// The list has no data rows: header and footer carry everything, and a null adapter still
		// lets the list show them.
		mListView.setAdapter(null);

		// Runs after layout, so the saved index and offset apply to measured views; then the list
		// is revealed.
		mListView.post(new Runnable() {

			@Override
			public void run() {
				if (mListView != null) {
					mListView.setSelectionFromTop(mIndex, mTop);
					mListView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * With a known URL the detail loads directly. Otherwise the iterator at position plus one is
	 * requested, from favourites for the favourite type or from search results with the current
	 * filter's selected values. Its "prev" entry gives the URL of this page's listing, which is
	 * then loaded.
	 */
	private void loadDetail() {
		if (mDetail == null && mUrl != null) {
			loadDetail(mUrl);
			return;
		}
		if (getActivity() == null) {
			return;
		}
		final SrealityApplication srealityApplication = getSrealityApplication();
		// For example position 4 in favourites gives "/cs/v2/favourite-iterator/5".
		if (mType == DetailFragment.DT_TYPE.DT_FAVOURITE) {
			mIteratorUrl = "/cs/v2/favourite-iterator/" + String.valueOf(getPosition() + 1);
		} else {
			if (srealityApplication.getFilter() != null) {
				mIteratorUrl = "/cs/v2/estate-iterator/" + String.valueOf(getPosition() + 1) + srealityApplication.getFilter().selectedValuesToString();
			}

		}

		String url = AnucDefine.URL + mIteratorUrl;

		// The status check, JSON parsing and struct conversion run on an IO thread and the result
		// is delivered on the main thread. mDisposable is kept only for this request, so page
		// deselection can cancel it.
		mDisposable = OkHttpRx.get(srealityApplication.getAuthorizedHttpClient(), url)
				.map(OkHttpRxExtensions.checkHttpStatus())
				.map(OkHttpRx.asJsonObject())
				.map(JsonAnucStruct::fromJsonObject)
				.doOnSubscribe(disposable -> mLoading = true)
				.doFinally(() -> mDisposable = null)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(jsonAnucStruct -> {

			// A response lacking "_embedded" or "_links" is dropped without resetting mLoading.
			AnucStruct embedded = jsonAnucStruct.getStruct("_embedded", null);
			if (embedded == null) {
				return;
			}

			AnucStruct links = jsonAnucStruct.getStruct("_links", null);
			if (links == null) {
				return;
			}

			String next = detailUrl("next", embedded);
			String prev = detailUrl("prev", embedded);
			String nextIter = iteratorUrl("next", links);
			String prevIter = iteratorUrl("prev", links);

			if (mOnLoadDetailListener != null) {
				mOnLoadDetailListener.onLoadIteratorSuccess(position, prev, next, nextIter, prevIter);
			}
			// The prev link is stored as mUrl, so a later reload or retry goes straight to the
			// detail.
			mUrl = prev;
			loadDetail(prev);

		}, error -> {
			// HTTP status failures pass their code, so 410 can show the removed-listing message;
			// other errors pass -1.
			mLoading = false;
			int errorCode = error instanceof OkHttpRxExtensions.HttpStatusException
					? ((OkHttpRxExtensions.HttpStatusException) error).status
					: -1;
			showErrorLayout(errorCode);
		});
	}

	/**
	 * Fetches and parses a detail from a relative URL. Nothing happens before the header view
	 * exists, when a detail is already loaded, for a null URL or without an activity.
	 */
	private void loadDetail(String url) {
		if (mHeaderLayout == null || mDetail != null) {
			return;
		}

		if (url == null) {
			return;
		}

		// "include_url=1" is appended as the only query parameter, so the URL passed in must not
		// carry a query.
		url += "?include_url=1";

		if (getActivity() == null) {
			return;
		}
		// The list hides and the progress indicator shows until createDetailLayout or
		// showErrorLayout swaps them.
		if (mMainLayout != null) {
			mMainLayout.findViewById(R.id.detail_list).setVisibility(View.GONE);
			mMainLayout.findViewById(R.id.estate_detail_loading_progress).setVisibility(View.VISIBLE);
		}
		Log.d("RealtyDetail", "load detail %s", toString());
		OkHttpRx.get(getSrealityApplication().getAuthorizedHttpClient(), AnucDefine.URL + url)
				.map(OkHttpRxExtensions.checkHttpStatus200())
				.map(OkHttpRx.asJsonObject())
				.map(JsonAnucStruct::fromJsonObject)
				.map(RealtyDetail::getDetailFromStruct)
				.doOnSubscribe(disposable -> mLoading = true)
				.doFinally(() -> mLoading = false)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(detail -> {
					// After the layout is built, the host is notified, the detail view is logged
					// once, and the neighbour links are fetched.
					mDetail = detail;
					createDetailLayout();
					if (mOnLoadDetailListener != null) {
						mOnLoadDetailListener.onLoadSuccess(position, detail);
					}

					logLoadDetail();
					estateIterate();

				}, error -> {
					int errorCode = error instanceof OkHttpRxExtensions.HttpStatusException
							? ((OkHttpRxExtensions.HttpStatusException) error).status
							: -1;
					showErrorLayout(errorCode);
					// Neighbour links are fetched even after a failed load, so the host can still
					// page on.
					estateIterate();
				});
	}

	/**
	 * Without a signed-in account, login is started instead. Otherwise the activity gets the
	 * current state, the icon switches to the opposite state and the flag flips: not a favourite
	 * gives the selected icon and isFavourite becomes true.
	 */
	private void addToFavourite() {
		if (mDetail == null) {
			return;
		}
		if (((RealtyListActivity) getActivity()).getAccount() == null) {
			((RealtyListActivity) mActivity).login();
		} else {
			if (getActivity() != null) {
				((RealtyListActivity) getActivity()).addToFavourite(mDetail.id, mDetail.favouriteLink, mDetail.isFavourite);
			}
			if (mFavouriteMenuItem != null) {
				mFavouriteMenuItem.setIcon(mDetail.isFavourite ? getActivity().getResources().getDrawable(R.drawable.action_bar_favourite) :
						getActivity().getResources().getDrawable(R.drawable.action_bar_favourite_selected));
			}
			mDetail.isFavourite = !mDetail.isFavourite;
		}
	}

	/**
	 * Opens an empty note editor in the header. The editor is added only when the container is
	 * empty, while the add and cancel handlers are rebound on every call.
	 */
	private void showNote() {

		if (mDetail == null) {
			return;
		}
		final View note = mInflater.inflate(R.layout.note_detail_layout, null);
		final LinearLayout noteContainer = (LinearLayout) mHeaderLayout.findViewById(R.id.realty_detail_note_container);
		if (noteContainer.getChildCount() == 0) {
			// The container's layout transition animates the editor in over 300 ms.
			noteContainer.getLayoutTransition().setDuration(300);
			noteContainer.addView(note);
		}

		// Only non-empty text is stored in the detail and sent; empty text does nothing.
		noteContainer.findViewById(R.id.note_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String note = ((EditText) noteContainer.findViewById(R.id.realty_detail_note)).getText().toString();
				if (note != null && note.length() > 0) {
					mDetail.note = note;
					sendNote(mDetail.noteUrl, mDetail.note, noteContainer);
				}
			}
		});

		// Cancel clears the container, which matches its own id, deletes any saved note and marks
		// the editor hidden.
		noteContainer.findViewById(R.id.note_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LinearLayout) noteContainer.findViewById(R.id.realty_detail_note_container)).removeAllViews();
				removeNote(mDetail.noteUrl);
				mNoteVisible = false;
			}
		});

		mNoteVisible = true;
	}

	/**
	 * Shows a note in the header editor, inflating the editor when the container is empty or
	 * updating its text otherwise. Without a built header only mDetail.note is updated.
	 */
	public void setNote(String note) {

		if (mHeaderLayout != null) {
			mNoteVisible = true;
			final LinearLayout noteContainer = (LinearLayout) mHeaderLayout.findViewById(R.id.realty_detail_note_container);
			if (note != null && note.length() > 0) {

				if (noteContainer.getChildCount() == 0) {
					View noteView = mInflater.inflate(R.layout.note_detail_layout, null);
					final TextView noteTxt = (TextView) noteView.findViewById(R.id.realty_detail_note);
					noteTxt.setText(note);
					((LinearLayout) mHeaderLayout.findViewById(R.id.realty_detail_note_container)).addView(noteView);
				} else {
					final TextView noteTxt = (TextView) noteContainer.findViewById(R.id.realty_detail_note);
					noteTxt.setText(note);
				}

			}
			noteContainer.findViewById(R.id.note_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String note = ((EditText) noteContainer.findViewById(R.id.realty_detail_note)).getText().toString();
					if (note != null && note.length() > 0) {
						mDetail.note = note;
						sendNote(mDetail.noteUrl, mDetail.note, noteContainer);
					}
				}
			});

			noteContainer.findViewById(R.id.note_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((LinearLayout) noteContainer.findViewById(R.id.realty_detail_note_container)).removeAllViews();
					removeNote(mDetail.noteUrl);
					mNoteVisible = false;
				}
			});
		}

		// The detail keeps the note even when no header exists yet, so a later layout build can
		// show it.
		if (mDetail != null) {
			mDetail.note = note;
		}
	}

	public void setImageLoader(ImageViewLoader loader) {
		this.loader = loader;
	}

	public void setOnLoadDetailListener(OnLoadDetailListener listener) {
		this.mOnLoadDetailListener = listener;
	}

	/**
	 * The toolbar path: favourite toggles as in onOptionsItemSelected, share runs and falls
	 * through to the superclass.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_favourite:
			addToFavourite();
			return true;
		case R.id.action_add_note:

			int vposition = mListView.getFirstVisiblePosition();
			View firstItem = mListView.getChildAt(0);
			int top = 0;
			if (firstItem != null) {
				top = firstItem.getTop() - mListView.getPaddingTop();
			}
			// The list scrolls back only when actually scrolled, meaning a later first position or
			// a header pushed above the top.
			if (vposition > 0 || top < 0) {
				mListView.smoothScrollToPosition(0);
			}

			// mNoteVisible prevents rebuilding an editor that is already showing.
			if (!mNoteVisible) {
				showNote();
			}
			return true;
		case R.id.menu_share:
			share();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Host callbacks: the loaded detail for a page, and the neighbour detail and iterator URLs
	 * found for it.
	 */
	public interface OnLoadDetailListener {
		void onLoadSuccess(int index, RealtyDetail detail);

		void onLoadIteratorSuccess(int index, String prevUrl, String nextUrl, String nextIteratorUrl, String prevIteratorUrl);
	}

	/**
	 * Forwards the header's top offset to onScrollChanged only while position 0 is the first
	 * visible item and a scroll is in progress, not when idle. Installed in onPageSelected and
	 * removed in onPageDeselected.
	 */
	private class CustomOnScrollListener implements AbsListView.OnScrollListener {

		private int mScrollState = SCROLL_STATE_IDLE;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			mScrollState = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {

			if (firstVisibleItem == 0 && view != null && view.getChildAt(0) != null) {
				int top = view.getChildAt(0).getTop();
				if (mScrollState != SCROLL_STATE_IDLE) {
					onScrollChanged(top);
				}
			}

		}

	}

	/**
	 * Toolbar navigation click, set in onCreateOptionsMenu, acts as Back.
	 */
	@Override
	public void onClick(View v) {
		getActivity().onBackPressed();

	}

	private void showProgress() {
		mHeaderLayout.findViewById(R.id.detail_estate_layout).setVisibility(View.GONE);
		mHeaderLayout.findViewById(R.id.estate_detail_loading_progress).setVisibility(View.VISIBLE);

	}

	private void hideProgress() {
		mHeaderLayout.findViewById(R.id.detail_estate_layout).setVisibility(View.VISIBLE);
		mHeaderLayout.findViewById(R.id.estate_detail_loading_progress).setVisibility(View.GONE);
	}

	/**
	 * Shows the error view and allows a later rebuild by resetting mAlreadyCreated. Status 410
	 * hides the retry button and shows the removed-listing text. Other codes offer a retry that
	 * rebuilds from a held detail or loads again.
	 */
	private void showErrorLayout(int error) {
		mAlreadyCreated = false;
		if (mMainLayout == null) {
			return;
		}

		mMainLayout.findViewById(R.id.estate_detail_loading_progress).setVisibility(View.GONE);
		if (mMainLayout.findViewById(R.id.realtyDetailError) == null) {
			mMainLayout.findViewById(R.id.realtyDetailErrorStub).setVisibility(View.VISIBLE);
		} else {
			mMainLayout.findViewById(R.id.realtyDetailError).setVisibility(View.VISIBLE);
		}

		View btnError = mMainLayout.findViewById(R.id.btn_error);
		if (error != 410) {
			btnError.setVisibility(View.VISIBLE);
			btnError.findViewById(R.id.btn_error).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMainLayout.findViewById(R.id.realtyDetailError) == null) {
						mMainLayout.findViewById(R.id.realtyDetailErrorStub).setVisibility(View.VISIBLE);
					} else {
						mMainLayout.findViewById(R.id.realtyDetailError).setVisibility(View.VISIBLE);
					}
					mAlreadyCreated = false;
					if (mDetail != null) {
						createDetailLayout();
					} else {
						loadDetail();
					}
				}
			});
		} else {
			btnError.setVisibility(View.GONE);
		}

		if (getActivity() != null) {
			String message;
			// Message priority: no connectivity first, then 410, then the generic error.
			if (!((RealtyListActivity) mActivity).getConnectivity().isConnected()) {
				message = getResources().getString(R.string.error_message_no_connection);
			} else if (error == 410) {
				message = getResources().getString(R.string.error_remove_message);
			} else {
				message = getResources().getString(R.string.error_message);
			}
			((TextView) mMainLayout.findViewById(R.id.error_message_text)).setText(message);
		}
	}

	/**
	 * Expands the ellipsized description and animates the views below it. The pre-draw listener is
	 * registered before the line limit is lifted, so it sees the new height on the next frame.
	 */
	public void openDescription() {

		final AnuTextView textView = (AnuTextView) mHeaderLayout.findViewById(R.id.realty_detail_info);
		final int oldHeight = textView.getHeight();
		final ViewGroup estateLayout = (ViewGroup) mHeaderLayout.findViewById(R.id.detail_linear_layout);

		final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Growth in height; with 120 px before and 300 px after, the following siblings
				// start 180 px up and slide to 0 over 250 ms, so they appear to move down
				// smoothly.
				final int lineHeight = textView.getHeight() - oldHeight;
				final int startIndex = estateLayout.indexOfChild(mDescriptionLayout) + 1;
				final int endIndex = estateLayout.getChildCount();

				// slide the views below the description down by the height it grew
				for (int i = startIndex; i < endIndex; ++i) {
					ObjectAnimator animator = ObjectAnimator.ofFloat(estateLayout.getChildAt(i),
							"translationY", -lineHeight, 0f);
					animator.setDuration(250);
					animator.start();
				}
				// Removing itself makes the animation run only for the first frame after
				// expansion.
				mHeaderLayout.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		};
		mHeaderLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		textView.setMaxLines(Integer.MAX_VALUE);
		textView.setEllipsize(null);

	}

	/**
	 * Ellipsized text makes the description tappable to expand; text that fits hides the expand
	 * icon.
	 */
	private class DescriptionEllipsizedListener implements AnuTextView.OnEllipsizedListener {

		@Override
		public void onEllipsized(AnuTextView textView) {
			mDescriptionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openDescription();
				}
			});
		}

		@Override
		public void onNoEllipsized(AnuTextView textView) {
			final View expandIcon = mDescriptionLayout.findViewById(R.id.detailDescriptionExpandIcon);
			expandIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Only strings of 9 to 13 characters, digits, "-" or "+", are spaced. Nine characters are
	 * grouped 3-3-3, e.g. "123456789" becomes "123 456 789". Longer ones get spaces at 4, 8 and
	 * 12, e.g. "+420123456789" becomes "+420 123 456 789". Anything else is returned unchanged.
	 */
	private String formatPhoneNumber(String phoneNumber) {
		if (phoneNumber.matches("^[0-9-+]{9,13}$")) {
			StringBuffer buffer = new StringBuffer(phoneNumber);
			if (phoneNumber.length() == 9) {
				buffer.insert(3, " ").insert(7, " ");
			} else {
				buffer.insert(4, " ").insert(8, " ").insert(12, " ");
			}
			phoneNumber = buffer.toString();
		}
		return phoneNumber;
	}

	/**
	 * Saves a note by POST to the note endpoint, first hiding the keyboard and sending to login
	 * when no account is signed in. The add button is swapped for a progress indicator during the
	 * request and restored when it ends.
	 */
	private void sendNote(String endpointUrl, String note, final View view) {
		hidekeyboard();
		RealtyListActivity activity = (RealtyListActivity) getActivity();
		if (activity.getAccount() == null) {
			activity.login();
			return;
		}

		StatEvents.logAddNote();

		// JSONObject.quote escapes and wraps the text, so a note say "hi" gives the body
		// {"note":"say \"hi\""}.
		String noteValue = JSONObject.quote(note);
		noteValue = ":" + noteValue;

		String body = "{\"note\"" + noteValue + "}";
		String urlSrv = AnucDefine.URL;
		urlSrv += endpointUrl;

		Request request = new Request.Builder()
				.url(urlSrv)
				.post(RequestBody.create(OkHttpRxExtensions.MEDIA_TYPE_JSON, body))
				.build();

		OkHttpRx.from(getSrealityApplication().getAuthorizedHttpClient(), request)
				.map(OkHttpRxExtensions.checkHttpStatus200())
				.map(OkHttpRx.asJsonObject())
				.map(JsonAnucStruct::fromJsonObject)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(disposable -> {
					if (view != null) {
						view.findViewById(R.id.note_add).setVisibility(View.GONE);
						view.findViewById(R.id.note_add_progress).setVisibility(View.VISIBLE);
					}
				})
				.doFinally(() -> {
					if (view != null) {
						view.findViewById(R.id.note_add).setVisibility(View.VISIBLE);
						view.findViewById(R.id.note_add_progress).setVisibility(View.GONE);
					}
				})
				.subscribe(struct -> {
					// On success the note is also stored in the application's temporary note store
					// under the listing id.
					Toast.makeText(mActivity, "Poznámka byla uložena", Toast.LENGTH_SHORT).show();
					getSrealityApplication().setTempNote(mDetail.id, note);
				}, error -> Toast.makeText(mActivity,
						"Je nám líto, poznámku se nepodařilo odeslat. Akci prosím opakujte.",
						Toast.LENGTH_SHORT).show());
	}

	/**
	 * Deletes the saved note with an HTTP DELETE. Nothing is sent when the detail holds no note,
	 * and with no account it goes to login instead.
	 */
	private void removeNote(String endpointUrl) {
		hidekeyboard();
		if (mDetail.note == null || mDetail.note.length() == 0) {
			return;
		}
		RealtyListActivity activity = (RealtyListActivity) getActivity();
		if (activity.getAccount() == null) {
			activity.login();
			return;
		}

		String urlSrv = AnucDefine.URL;

		urlSrv += endpointUrl;

		Request request = new Request.Builder().url(urlSrv).delete().build();

		OkHttpRx.from(getSrealityApplication().getAuthorizedHttpClient(), request)
				.map(OkHttpRxExtensions.checkHttpStatus())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(response -> {
					Toast.makeText(mActivity, "Poznámka byla odstraněna", Toast.LENGTH_SHORT).show();
					// On success the detail's note is cleared and the temporary note for the
					// listing is set to an empty string.
					mDetail.note = null;
					getSrealityApplication().setTempNote(mDetail.id, "");
		}, error -> Toast.makeText(mActivity,
				"Je nám líto, poznámku se nepodařilo odstranit. Akci prosím opakujte.",
				Toast.LENGTH_SHORT).show());
	}

	/**
	 * Re-requests the iterator to report neighbour detail and iterator URLs to the host without
	 * loading anything. It does nothing when no iterator path was built, and failures are silently
	 * ignored.
	 */
	private void estateIterate() {
		if (mIteratorUrl == null) {
			return;
		}
		BaseTask task = new BaseTask(AnucDefine.URL + mIteratorUrl);

		task.setOnTaskListener(new BaseTask.OnTaskListener() {

			@Override
			public void onTaskSuccess(AnucStruct responseStructure) {
				AnucStruct embedded = responseStructure.getStruct("_embedded", null);
				if (embedded == null) {
					return;
				}

				AnucStruct links = responseStructure.getStruct("_links", null);

				String next = detailUrl("next", embedded);
				String prev = detailUrl("prev", embedded);
				String nextIter = iteratorUrl("next", links);
				String prevIter = iteratorUrl("prev", links);

				if (mOnLoadDetailListener != null) {
					mOnLoadDetailListener.onLoadIteratorSuccess(position, prev, next, nextIter, prevIter);
				}
			}

			@Override
			public void onTaskFail() {
				// nothing
			}
		});
		// BaseTask runs the request with the shared client configuration and calls back through
		// the listener above.
		task.execute(AnucDefine.getConfig());
	}

	/**
	 * Follows embedded[attr]._links.self.href; a missing level at any step gives null.
	 */
	private String detailUrl(String attr, AnucStruct embedded) {
		AnucStruct attrStruct = embedded.getStruct(attr, null);
		if (attrStruct == null) {
			return null;
		}
		AnucStruct linksRealty = attrStruct.getStruct("_links", null);
		if (linksRealty == null) {
			return null;
		}
		AnucStruct linksRealtySelf = linksRealty.getStruct("self", null);
		if (linksRealtySelf == null) {
			return null;
		}
		return linksRealtySelf.getString("href", null);
	}

	/**
	 * Reads links[attr].href, or null when that link is absent.
	 */
	private String iteratorUrl(String attr, AnucStruct links) {
		AnucStruct linksRealty = links.getStruct(attr, null);
		if (linksRealty == null) {
			return null;
		}
		return linksRealty.getString("href", null);
	}

	private void setToolbarBackGround(int res) {
		((DetailFragment) getFragment()).setToolbarBackGround(res);
	}

	/**
	 * Cancels a running iterator request and clears the loading flag so reselecting can retry. It
	 * detaches the scroll listener and saves the scroll position for the posted restore in
	 * createDetailLayout.
	 */
	@Override
	public void onPageDeselected() {
		super.onPageDeselected();
		if (mDisposable != null) {
			mDisposable.dispose();
			mDisposable = null;
			mLoading = false;
		}
		if (mListView != null) {
			mListView.setOnScrollListener(null);
			mIndex = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			// The offset is relative to the list padding and is 0 when the list has no children.
			mTop = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
		}
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Reattaches the scroll listener and sets the toolbar color from the saved offset when
	 * scrolled up, otherwise from the current first child. It starts a load only when no detail
	 * exists and nothing is in flight.
	 */
	@Override
	public void onPageSelected() {
		super.onPageSelected();

		if (mListView != null) {
			mListView.setOnScrollListener(new CustomOnScrollListener());

			if (mTop < 0) {
				onScrollChanged(mTop);
			} else {
				if (mListView.getChildAt(0) != null) {
					onScrollChanged(mListView.getChildAt(0).getTop());
				}
			}
		}

		if (mDisposable == null && !mLoading && mDetail == null) {
			loadDetail();
		}
	}

	@Override
	public String getTitle() {
		return null;
	}

	/**
	 * Hides the soft keyboard for whichever view currently holds focus; nothing happens without an
	 * activity or a focused view.
	 */
	private void hidekeyboard() {
		if (getActivity() != null) {
			View view = getActivity().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}

	}

	/**
	 * Logs the detail view once, with the main, type and sub category codes from the current
	 * filter plus the address and id. It is skipped without an activity, filter or detail, but the
	 * once-flag is set anyway.
	 */
	private void logLoadDetail() {
		if (!mIsLoged) {
			mIsLoged = true;
			if (getActivity() != null) {
				Filter f = ((SrealityApplication) getActivity().getApplication()).getFilter();
				if (f != null && mDetail != null) {
					String mainCatCode = f.getValuesToLog("category_main_cb");
					String typeCatCode = f.getValuesToLog("category_type_cb");
					StatEvents.logShowDetail(mainCatCode,
							typeCatCode, mDetail.address, mDetail.id,
							f.getValuesToLog("category_sub_cb", mDetail.kategory));
				}

			}
		}
	}

}
