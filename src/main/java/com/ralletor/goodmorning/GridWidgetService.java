/*
 * Supplies the rows of a home-screen collection widget. Android asks onGetViewFactory for a
 * factory, which loads a routine list from the "DATA" shared preferences in onCreate and again in
 * onDataSetChanged and keeps it in data. getViewAt turns each entry into a list_item view whose
 * click carries the routine id. If the stored JSON cannot be parsed, nine fixed placeholder rows
 * are used instead.
 */
package com.ralletor.goodmorning;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GridWidgetService extends RemoteViewsService {
  private static final String TAG  = "WIDGETSERVICE";

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new GridRemoteViewsFactory(this, intent);
  }
  private class GridRemoteViewsFactory implements RemoteViewsFactory{
    /**
     * Rows backing the widget, each holding title, time and id under the ITEM_ keys; rebuilt on
     * every setData call and read by getCount and getViewAt.
     */
    private ArrayList<HashMap<String, Object>> data;
    private String ITEM_TITLE = "item_title";
    private String ITEM_STARTTIME = "item_starttime";
    private String ITEM_ID = "item_id";

    private Context mContext;
    private int mAppWidgetId;

    private String[] arrTitle = new String[]{
            "Routine 1", "Routine 2", "Routine 3",
            "Routine 4", "Routine 5", "Routine 6",
            "Routine 7", "Routine 8", "Routine 9"};
    private String[] arrStartTime = new String[]{
            "8:00am - 10:00am", "8:00am - 10:00am", "8:00am - 10:00am",
            "8:00am - 10:00am", "8:00am - 10:00am", "8:00am - 10:00am",
            "8:00am - 10:00am", "8:00am - 10:00am", "8:00am - 10:00am"};



    public GridRemoteViewsFactory(Context context, Intent intent) {
      mContext = context;
      // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id; the value is only
      // logged here.
      mAppWidgetId = intent.getIntExtra(
              AppWidgetManager.EXTRA_APPWIDGET_ID,
              AppWidgetManager.INVALID_APPWIDGET_ID);
      Log.d(TAG,"GridRemoteViewsFactory mAppWidgetId:"+mAppWidgetId);

    }

    // Initialize the data set.
    private void initGridViewData() {

      // Placeholder rows come from arrTitle and arrStartTime and carry no ITEM_ID, so their click
      // intents get a null routineId.
      data = new ArrayList<HashMap<String, Object>>();

      for (int i = 0; i < 9; i++) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put(ITEM_TITLE, arrTitle[i]);
        item.put(ITEM_STARTTIME, arrStartTime[i]);
        data.add(item);
      }
    }

    private void setData() {
      SharedPreferences sharedPreferences = mContext.getSharedPreferences("DATA",Context.MODE_PRIVATE);
      String routineData = sharedPreferences.getString("routineData", "{\"routineTitleList\":'',\"routineTimeList\":'',\"routineIdList\":'',\"todayIdList\":''}");
      try {
        JSONObject routineDataJSON = new JSONObject(routineData);
        // Each list is one string with entries joined by "||"; for example "Wake||Stretch" splits
        // into two entries. Lists match by position, so entry i of titles, times and ids belongs
        // to one routine.
        String[] routineTitleList = routineDataJSON.getString("routineTitleList").split("\\|\\|");
        String[] routineTimeList = routineDataJSON.getString("routineTimeList").split("\\|\\|");
        String[] routineIdList = routineDataJSON.getString("routineIdList").split("\\|\\|");
        String[] todayIdList = routineDataJSON.getString("todayIdList").split("\\|\\|");
        data = new ArrayList<HashMap<String, Object>>();

        // Row count follows routineIdList, so the title and time lists must have at least as many
        // entries.
        for (int i = 0; i < routineIdList.length; i++) {
          HashMap<String, Object> item = new HashMap<String, Object>();
          Log.d("GridWidgetService",routineTitleList[i] + "," + routineTimeList[i] + "," + routineIdList[i]);
          item.put(ITEM_TITLE, routineTitleList[i]);
          item.put(ITEM_STARTTIME, routineTimeList[i]);
          item.put(ITEM_ID, routineIdList[i]);
          data.add(item);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        // Unparseable or incomplete JSON falls back to the placeholder rows so the widget still
        // shows content.
        initGridViewData();
      }
    }

    @Override
    public void onCreate() {
      setData();
    }

    @Override
    public void onDataSetChanged() {
      setData();
    }

    @Override
    public void onDestroy() {
      data.clear();
    }

    @Override
    public int getCount() {
      return data.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
      RemoteViews view = new RemoteViews(
              mContext.getPackageName(), R.layout.list_item);

      HashMap<String, Object> item = data.get(position);

      view.setTextViewText(
              R.id.title,
              (String) item.get(ITEM_TITLE));

      view.setTextViewText(
              R.id.start_time,
              (String) item.get(ITEM_STARTTIME));



      // A fill-in intent: when the item layout is tapped, Android merges these extras into the
      // collection's pending-intent template.
      Intent intent = new Intent();
      intent.putExtra("routineId", (String) item.get(ITEM_ID));
      intent.putExtra(Widget.COLLECTION_VIEW_EXTRA, position);
      view.setOnClickFillInIntent(R.id.itemLayout, intent);

      return view;
    }

    @Override
    public RemoteViews getLoadingView() {
      // Returning null lets the widget host show its default loading view.
      return null;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the item id, and hasStableIds reports these ids as stable.
      return position;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }
  }
}
