/*
 * Edits the project search filter: a project-name field, a multi-choice category and chips for the
 * chosen localities, all stored in the ProjectFilter's last search map. Every change asks the
 * server for the number of matching projects and shows it on the search button. Searching through
 * the button or the toolbar item starts only when that count is above zero, and otherwise a toast
 * is shown. Locality picking lives on page 1 of the shared ViewPager; on returning here,
 * onPageSelected rebuilds the chips and refreshes the count.
 */
package cz.obrirel.sreality.fragment;

import cz.obrirel.sreality.net.AnucDefine;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.data.ProjectFilter;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.filter.FilterValue;
import cz.obrirel.sreality.filter.MultiChoice;
import cz.obrirel.sreality.filter.OnFilterItemClickListener;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;
import cz.obrirel.sreality.widget.CustomFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectFilterFragment extends CustomFragment implements Toolbar.OnMenuItemClickListener,
  View.OnClickListener, OnFilterItemClickListener
{

  private View mMainLayout;
  private ViewPager mPager;
  private ProjectFilter mFilter;
  /**
   * With mGetCountPending, makes overlapping count requests collapse into one follow-up request.
   */
  private boolean mGetCountRunnig = false;
  private boolean mGetCountPending = false;
  /**
   * Latest project count from the server; search is allowed only when it is above zero.
   */
  private long mCount;
  private Button mSearchBtn;

  ProjectFilterFragment(ProjectFilter filter, ViewPager pager)
  {
    mPager = pager;
    mFilter = filter;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    mMainLayout = inflater.inflate(R.layout.project_filter_layout, null);
    MultiChoice category = mMainLayout.findViewById(R.id.project_category_type);

    EditText name = mMainLayout.findViewById(R.id.project_filter_name);

    name.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
      {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
      {
        // The map is updated only when the text differs from the stored first value, so re-setting
        // the same text does not trigger another count request.
        Map<String, String[]> searchMap = mFilter.getLastSearchMap();
        String[] name = searchMap.get("project_name");

        if (name == null || !name[0].equals(charSequence.toString()))
        {
          searchMap.put("project_name", new String[] {charSequence.toString()});
          mFilter.setLastSearchMap(searchMap);
          getCount();
        }
      }

      @Override
      public void afterTextChanged(Editable editable)
      {
      }
    });
    // Stored category values are restored into the control only when the filter defines that item;
    // the click listener is attached either way.
    String[] categoryFilterValues = mFilter.getLastSearchMap().get("category_main_cb");
    FilterItem categoryFilter = mFilter.getFilterItem("category_main_cb");
    if (categoryFilter != null)
    {
      category.setFilterItem(categoryFilter, categoryFilterValues);
    }
    category.setOnFilterItemClickListener(this);
    mSearchBtn = mMainLayout.findViewById(R.id.show_projects);
    mSearchBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        hideSoftKeyboard();
        if (mCount > 0)
          ((RealtyListActivity)getActivity()).searchNewProjects(mFilter);
        else
          showNoEstatesToast();
      }
    });

    View localityButton = mMainLayout.findViewById(R.id.project_filter_locality_button);
    localityButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Page 1 of the pager holds the locality picker.
        mPager.setCurrentItem(1);
      }
    });

    createLocalityLayout();
    getCount();

    return mMainLayout;
  }

  /**
   * Rebuilds the locality chips from the search map on each call, so earlier chips are removed
   * first; there is one chip for a region plus radius, one for a country, and one per parent
   * region for its selected districts.
   */
  private void createLocalityLayout()
  {
    View link;
    final LinearLayout localityLayout = mMainLayout.findViewById(R.id.selected_locality_layout);
    if (localityLayout.getChildCount() > 0)
      localityLayout.removeAllViews();
    Map<String, String[]> lastSearchMap = mFilter.getLastSearchMap();

    localityLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        onLocalityItemmClick();
      }

    });

    // Region & distance
    String[] regionEntryIds = lastSearchMap.get("region");

    if (regionEntryIds != null)
    {
      final View regionItem = View.inflate(getActivity(), R.layout.selected_location_filter_item_layout, null);
      regionItem.findViewById(R.id.btn_clear_selected_locality).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          localityLayout.removeView(regionItem);
          removeRegion();
          getCount();
        }
      });
      // Only the first region value is shown, URL-decoded and cut at the first '&', e.g. "Praha&x"
      // shows "Praha".
      String region = regionEntryIds[0];
      try
      {
        region = URLDecoder.decode(region, "UTF-8");
      } catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
      ((TextView)regionItem.findViewById(R.id.region)).setText(region.split("&")[0]);
      String[] distanceValues = lastSearchMap.get("distance");
      String localityArea;
      if (distanceValues != null && distanceValues.length > 0)
        localityArea = "v okolí " + distanceValues[0] + "km";
      else
        localityArea = "v okolí ";
      ((TextView)regionItem.findViewById(R.id.location)).setText(localityArea);
      localityLayout.addView(regionItem);
    }
    // Country
    lastSearchMap = mFilter.getLastSearchMap();
    String[] localityCountryIds = mFilter.getLastSearchMap().get("locality_country_id");

    if (localityCountryIds != null)
    {
      // findViewById also matches the view itself, so this is the same localityLayout.
      final LinearLayout layout = localityLayout.findViewById(R.id.selected_locality_layout);

      link = View.inflate(getActivity(), R.layout.selected_location_filter_item_layout, null);
      final View regionItem = link;
      regionItem.findViewById(R.id.btn_clear_selected_locality).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          layout.removeView(regionItem);
          removeRegionSelection();
          getCount();
        }
      });
      // The country name comes from the linked filter item's value for the first selected id.
      String region = mFilter.getLinkedFilterItem("locality_country_id").getValue(localityCountryIds[0]).getName();
      try
      {
        region = URLDecoder.decode(region, "UTF-8");
      } catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
      ((TextView)regionItem.findViewById(R.id.region)).setText(region);
      ((TextView)regionItem.findViewById(R.id.location)).setText("");

      layout.addView(regionItem);
    }

    // District
    Map<String, View> locations = new HashMap<>();
    if (lastSearchMap != null)
    {
      // Districts are grouped by their show-condition value, the parent region, so several
      // districts share one chip: ids 1 and 2 under region 10 give one chip "A, B" whose tag holds
      // {showConditionKey: "10", locality_district_id: "1,2"}.
      String[] localityIdValues = lastSearchMap.get("locality_district_id");
      if (localityIdValues != null)
      {
        final LinearLayout layout = localityLayout.findViewById(R.id.selected_locality_layout);
        for (int i = 0; i < localityIdValues.length; i++)
        {
          String id = localityIdValues[i];
          FilterValue district = mFilter.getFilterItem("locality_district_id").getValue(id);
          View item = locations.get(district.getShowConditionValue());

          if (item == null)
          {
            final View district1 = View.inflate(getActivity(), R.layout.selected_location_filter_item_layout, null);
            item = district1;

            layout.addView(item);

            // Region name
            FilterValue region = mFilter.getFilterItem(district.getShowConditionKey()).getValue(district.getShowConditionValue());
            ((TextView)item.findViewById(R.id.region)).setText(region.getName());

            // Create location bundle and add to list
            locations.put(district.getShowConditionValue(), item);
            Bundle tag = new Bundle();
            tag.putString(district.getShowConditionKey(), district.getShowConditionValue());
            item.setTag(tag);
          }

          // Append location name to list
          String localityList = ((TextView)item.findViewById(R.id.location)).getText().toString();
          if ("".equals(localityList))
            localityList = district.getName();
          else
            localityList += ", " + district.getName();
          ((TextView)item.findViewById(R.id.location)).setText(localityList);

          // Append location id to bundle
          Bundle tag1 = (Bundle)item.getTag();
          // The comma-joined id list built here is what removeLocality later splits.
          String location = tag1.getString("locality_district_id");
          if (location == null)
            location = district.getValue();
          else
            location += "," + district.getValue();
          tag1.putString("locality_district_id", location);

          final View item2 = item;
          // Set again for each district, so the last listener holds the chip with the complete id
          // list.
          item.findViewById(R.id.btn_clear_selected_locality).setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              Bundle tag = (Bundle)item2.getTag();
              removeLocality(tag);
              layout.removeView(item2);
              getCount();
            }
          });
        }
      }
    }
  }

  @Override
  public void onPageSelected()
  {
    // Another page may have changed the filter, so the count and the chips are refreshed.
    super.onPageSelected();
    getCount();
    createLocalityLayout();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);

    // The toolbar belongs to the parent fragment; its menu is cleared before inflating so items do
    // not pile up when pages switch.
    getFragment().getToolBar().setTitle(R.string.txt_screen_title_choose_project);

    getFragment().getToolBar().getMenu().clear();
    getFragment().getToolBar().inflateMenu(R.menu.filter_menu);
    getFragment().getToolBar().setOnMenuItemClickListener(this);
    getFragment().getToolBar().setNavigationOnClickListener(this);
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem)
  {
    switch (menuItem.getItemId())
    {
      case R.id.action_read_filter: {
        hideSoftKeyboard();
        if (mCount > 0)
          ((RealtyListActivity)getActivity()).searchNewProjects(mFilter);
        else
          showNoEstatesToast();
        return true;
      }
    }
    // Items other than the search action fall through to the default options handling.
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onClick(View view)
  {
    getActivity().onBackPressed();
  }

  private void showNoEstatesToast()
  {
    Toast.makeText(getActivity(), "Zadanému filtru neodpovídá žádný projekt.", Toast.LENGTH_SHORT).show();
  }

  /**
   * While a request is in flight, later calls only set the pending flag; when it ends, doFinally
   * clears the running flag and runs one more request, so a burst of edits costs at most one extra
   * call. Without an activity or filter it returns without marking anything pending.
   */
  public void getCount()
  {
    if (mGetCountRunnig)
    {
      mGetCountPending = true;
      return;
    }
    if (getActivity() == null || mFilter == null)
      return;
    mGetCountRunnig = true;

    String url = AnucDefine.URL + "/cs/v2/projects/count" + mFilter.selectedValuesToString();
    // The HTTP call and JSON parsing run on the IO scheduler, and the result and cleanup run on
    // the main thread; a non-200 status fails through the error handler.
    OkHttpRx.get(getSrealityApplication().getAuthorizedHttpClient(), url).map(
      OkHttpRxExtensions.checkHttpStatus200()).map(OkHttpRx.asJsonObject()).map(JsonAnucStruct::fromJsonObject)
      .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
      mGetCountRunnig = false;
      if (mGetCountPending)
      {
        mGetCountPending = false;
        getCount();
      }
    }).subscribe(struct -> {
      // Missing counts default to "0". Parse or network errors show a toast, and the button keeps
      // its previous text.
      String count = struct.getString("result_size", "0");
      String auction = struct.getString("result_size_auction", "0");
      setCount(Long.valueOf(count), Long.valueOf(auction));
    }, e -> {
      if (getActivity() != null)
        Toast.makeText(getActivity(), "Nepodařilo se načíst počet projektů.", Toast.LENGTH_SHORT).show();
    });
  }


  /**
   * The count is cast to int both to pick the plural form and to fill it in; the button text is
   * skipped if the view or activity is gone.
   */
  public void setCount(long count, long auction)
  {
    mCount = count;
    if (mSearchBtn != null && getActivity() != null)
    {
      Resources res = getActivity().getResources();
      String text = res.getQuantityString(R.plurals.estates_count_show, (int)mCount, (int)mCount);
      mSearchBtn.setText(text);
    }
  }


  @Override
  public void onFilterItemClick(FilterItem category, FilterValue value, String categoryKey, String valueKey, int
    itemId, boolean boolValue)
  {
    Map<String, String[]> lastSearchMap = mFilter.getLastSearchMap();
    String[] valuesArray = lastSearchMap.get(categoryKey);

    // A working copy of the stored values for this key, empty if none.
    List<String> values = (valuesArray == null) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(valuesArray));

    // Only multi-choice items change the list: checking adds the value once, unchecking removes
    // it, and any change clears "region".
    if (FilterItem.FilterItemId.FII_MULTICHOICE.key.equals(category.getType()))
    {
      lastSearchMap.remove("region");
      if (boolValue)
      {
        if (!values.contains(valueKey))
        {
          values.add(valueKey);
        }
      } else if (values.contains(valueKey))
      {
        values.remove(valueKey);
      }
    }

    // An empty selection removes the key rather than storing an empty array.
    if (values.size() == 0)
      lastSearchMap.remove(categoryKey);
    else
      lastSearchMap.put(categoryKey, values.toArray(new String[values.size()]));

    mFilter.setLastSearchMap(lastSearchMap);
    getCount();
  }

  @Override
  public void selectRegion(FilterItem region, FilterValue regionValue)
  {

  }

  @Override
  public void setLocalityRegion(FilterItem localityRegionRow, FilterValue localityRegionValue)
  {

  }

  @Override
  public void onLocalityItemmClick()
  {

  }


  @Override
  public void onGetCout()
  {
    getCount();
  }

  public void removeRegion()
  {
    // Drops the region and its entity id and type; callers refresh the count afterwards.
    Map<String, String[]> searchMap = mFilter.getLastSearchMap();
    searchMap.remove("region");
    searchMap.remove("region_entity_id");
    searchMap.remove("region_entity_type");
  }

  public void removeRegionSelection()
  {
    Map<String, String[]> searchMap = mFilter.getLastSearchMap();
    searchMap.remove("locality_country_id");
  }

  private void removeLocality(Bundle locality)
  {
    // Reads the parent key only when the chip's show-condition key is "locality_region_id"; every
    // district chip has "locality_district_id" set, so the split below has input.
    String locationRegionIdsSingle = locality.getString("locality_region_id");
    String[] locationDistrictIds = locality.getString("locality_district_id").split(",");

    mFilter.removeSelectedValue("locality_region_id", locationRegionIdsSingle);
    for (String locationDistrictId : locationDistrictIds)
      mFilter.removeSelectedValue("locality_district_id", locationDistrictId);
  }

  @Override
  public String getTitle()
  {
    return null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  private void hideSoftKeyboard()
  {
    // Does nothing unless some view in the activity currently has focus.
    if (getActivity() != null)
    {
      View view = getActivity().getCurrentFocus();
      if (view != null)
      {
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }
}
