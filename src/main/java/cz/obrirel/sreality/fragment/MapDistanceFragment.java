/*
 * Shows a map overlay where the user picks a search radius, and writes it into the shared search
 * filter. The radius comes from the on-screen width of the distance view, converted to metres with
 * the map's current scale, and is recomputed when the switch is turned on, when the map first
 * renders and after pinch gestures. The map fragment comes from setMapFragment or from the
 * activity in onResume, and onMapRenderCreated runs only once the map reports ready. Confirming
 * stores the radius and the map centre in the filter, notifies RealtyListActivity and pops this
 * fragment.
 */
package cz.obrirel.sreality.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.util.BaseMapInteractionListener;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.stats.StatEvents;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class MapDistanceFragment extends Fragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener
{

  public static final String MODEL_GALAXY_S4_MINI = "GT-I9195";
  private Toolbar mToolBar;
  private RealityMapFragmet mMapFragment;
  private View mMainLayout;
  private TextView mDistanceText;
  /**
   * Last computed radius in kilometres; it stays 0 until setDistance runs with the switch on.
   */
  private double mDisance;
  private SwitchCompat mSwitch;
  /**
   * Optional place the map is moved to when it first renders.
   */
  private AnuLocation mLocation;
  private boolean mDistanceCalc = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflated without a parent, so layout params from the XML root are not applied.
    mMainLayout = inflater.inflate(R.layout.map_mode_distance_layout, null);
    mToolBar = (Toolbar)mMainLayout.findViewById(R.id.toolbar);
    mToolBar.setOnMenuItemClickListener(this);
    mToolBar.setNavigationOnClickListener(this);
    mDistanceText = (TextView)mMainLayout.findViewById(R.id.around_text);
    mToolBar.inflateMenu(R.menu.map_filter_menu);

    mToolBar.setBackgroundColor(getResources().getColor(R.color.seznam_red));
    mToolBar.setNavigationIcon(R.drawable.ic_arrow_back);

    // Top padding equal to the status bar height keeps the toolbar content below the status bar.
    int paddingTop = (int)getResources().getDimension(R.dimen.StatusBarHeigh);
    mToolBar.setPadding(0, paddingTop, 0, 0);
    mSwitch = (SwitchCompat)mMainLayout.findViewById(R.id.switch_distance);
    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked)
        {
          mMainLayout.findViewById(R.id.map_distance_view).setVisibility(View.VISIBLE);
          // Posted so the view is laid out and has a real width before it is measured, and skipped
          // while the map is not ready yet.
          mMainLayout.post(() -> {
            if (mMapFragment != null && mMapFragment.mapReady())
              setDistance();
          });
        } else
        {
          mMainLayout.findViewById(R.id.map_distance_view).setVisibility(View.INVISIBLE);
        }
      }
    });
    // The listener is attached first, so this call already runs it and makes the distance view
    // visible.
    mSwitch.setChecked(true);

    // After 150 ms the opaque background is cleared so the map behind this layout shows through.
    mMainLayout.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        mMainLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
      }
    }, 150);

    return mMainLayout;
  }

  @Override
  public void onClick(View view)
  {
    // Navigation icon: leaves without changing the filter.
    getFragmentManager().popBackStack();
  }


  private void setDistance()
  {

    // Nothing is computed while the switch is off, so mDisance keeps its last value.
    if (mDistanceText != null && mSwitch.isChecked() && getActivity() != null)
    {
      float metersPerPx = mMapFragment.getMapContext().getMapSpaceController().getMapSpaceInfo().getMetersPerPx();
      float densityScale2 = mMapFragment.getMapContext().getMapSpaceController().getMapSpaceInfo().getDensityScale();

      float metersPerPx2 = mMapFragment.getMapContext().getMapSpaceController().getMapSpaceInfo().getMetersPerPx();


      float densityScale3 = mMapFragment.getMapContext().getMapSpaceController().getMapSpaceInfo().getDensityScale();

      RectD mapSpace = mMapFragment.getMapContext().getMapSpaceController().getMapSpaceInfo().getMapSpace();

      double distance = 0.f * metersPerPx / densityScale3;
      AnuLocation location1 = AnuLocation
        .createLocationFromMercator(mapSpace.left + distance, mapSpace.bottom - distance, 0.f);

      double view = mMainLayout.findViewById(R.id.map_distance_view).getWidth();
      // View width in pixels to map units, e.g. 400 px at 10 m/px with density scale 2 gives 2000.
      double distance2 = view * metersPerPx2 / densityScale2;
      AnuLocation location2 = AnuLocation
        .createLocationFromMercator(mapSpace.left + distance2, mapSpace.bottom - distance, 0.f);

      // The view width spans the full circle, so half of the measured distance is the radius in
      // metres.
      double distanceDevine2 = location2.distanceTo(location1) / 2.f;

      String positionText;
      mDisance = distanceDevine2 / 1000;

      // For example, 2345 m becomes "2,3 km" with a comma separator, while 850.7 m is truncated to
      // "850 m" and exactly 1000 m stays "1000 m".
      if (distanceDevine2 > 1000)
      {
        double km = distanceDevine2 / 1000;
        DecimalFormat myFormatter = new DecimalFormat("#.#");
        DecimalFormatSymbols dfs = myFormatter.getDecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        myFormatter.setDecimalFormatSymbols(dfs);
        String output = myFormatter.format(km);
        positionText = output + " km";
      } else
      {
        positionText = String.valueOf((int)distanceDevine2) + " m";
      }
      mDistanceText.setText(getResources().getString(R.string.search_in_distance) + positionText);
    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem)
  {

    switch (menuItem.getItemId())
    {
      case R.id.map_filter_item_done:
        // Two decimals with a dot and no trailing zeros, e.g. 1.5 km gives "1.5" and 2.0 gives
        // "2"; this string goes to the filter, the stats event and the activity.
        DecimalFormat myFormatter = new DecimalFormat("#.##");
        DecimalFormatSymbols dfs = myFormatter.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        myFormatter.setDecimalFormatSymbols(dfs);
        String distanceStr = myFormatter.format(mDisance);

        StatEvents.logSetDistance(distanceStr);

        // The radius is centred on the middle of the visible map area.
        AnuLocation location = AnuLocation
          .createLocationFromMercator(mMapFragment.getMapContext().getMapSpaceController().getMapSpaceInfo()
            .getMapSpace().centerX(), mMapFragment.getMapContext().getMapSpaceController().getMapSpaceInfo()
            .getMapSpace().centerY(), 0.f);

        // With the switch on, distance plus GPS replace any region selection; with it off, only
        // the distance is dropped.
        if (mSwitch.isChecked())
        {
          Filter filter = ((SrealityApplication)getActivity().getApplication()).getFilter();
          filter.addSelectedValues("distance", distanceStr);

          location.getLatitude();
          location.getLongitude();
          filter.addSelectedValues("gps", String.valueOf(location.getLatitude()), String.valueOf(location
            .getLongitude()));
          filter.removeSelectedValues("region");
        } else
        {
          Filter filter = ((SrealityApplication)getActivity().getApplication()).getFilter();
          filter.removeSelectedValues("distance");
        }

        ((RealtyListActivity)getActivity()).onDistanceSelected(location, distanceStr);
        getFragmentManager().popBackStack();
        return true;
    }

    return false;
  }

  /**
   * Can be called before the fragment is shown; onResume falls back to the activity's map fragment
   * if none was set.
   */
  public void setMapFragment(RealityMapFragmet mapFragment, AnuLocation location)
  {
    mMapFragment = mapFragment;
    mLocation = location;
  }

  @Override
  public void onPause()
  {
    // Hides the map whenever this fragment leaves the foreground.
    super.onPause();
    ((RealtyListActivity)getActivity()).hideMap();
  }


  /**
   * Runs once the map can render: switches it to distance mode, moves it to mLocation, computes
   * the first radius and listens for zoom gestures.
   */
  private void onMapRenderCreated()
  {
    RealtyListActivity activity = (RealtyListActivity)getActivity();
    if (activity != null)
    {
      if (mMapFragment != null)
      {
        activity.showMap(RealityMapFragmet.MapMode.MAPMODE_FILTER_DISTANCE, false);
        // The map opens on the place the radius is chosen around.
        if (mLocation != null)
          mMapFragment.getMapContext().getMapSpaceController().setLocation(mLocation);
        // Posted so the distance view has been laid out before its width is read.
        mMainLayout.post(this::setDistance);
        mMapFragment.getMapView().setOnMapInteractionListener(new BaseMapInteractionListener()
        {
          @Override public void onPinch(double dGeoX, double dGeoY, double dX, double dY, double dZoomDelta,
                                        double dRotationDelta)
          {
            // Each pinch event posts its own recalculation 250 ms later; calls are not merged.
            if (!mDistanceCalc)
              mDistanceText.postDelayed(() -> setDistance(), 250);
          }

          @Override
          public void onPinchEnd()
          {
            if (!mDistanceCalc)
              mDistanceText.postDelayed(() -> setDistance(), 100);
          }
        });
      }
    }
  }


  @Override
  public void onResume()
  {
    super.onResume();
    if (mMapFragment == null)
      mMapFragment = ((RealtyListActivity)getActivity()).getMapFragment();
    // If the map is already ready, set up at once; otherwise wait for its controller callback.
    if (mMapFragment.mapReady())
      onMapRenderCreated();
    else
      mMapFragment.setOnMapControllerListener(this::onMapRenderCreated);
  }
}
