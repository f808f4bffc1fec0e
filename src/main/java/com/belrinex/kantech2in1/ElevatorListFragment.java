/*
 * Shows the elevators of one site as a list whose rows show lock, door and reader state, with a
 * site spinner above and a search bar that filters the list by name. Picking a site stores the
 * choice per user in the SiteChoice table and asks the host activity for that site's elevators. A
 * new list then arrives through refreshElevators(ArrayList), which starts one state request per
 * elevator behind a progress dialog. A shared counter counts the callbacks down and redraws the
 * list at zero. The adapter reads curListElevator directly, so filtering, restoring or refreshing
 * only swaps that field and then notifies the adapter.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrinex.kantech2in1.objects.KTElevator;
import com.belrinex.kantech2in1.objects.KTSite;
import com.belrinex.kantech2in1.utils.ComponentStateRequestTask;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.xml.ComponentStateXmlHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be attached to an activity that implements ElevatorListListener, and it receives the
 * callbacks of the state requests it starts itself.
 */
public class ElevatorListFragment extends Fragment implements ComponentStateRequestTask.ComponentStateRequestListener{
    
    ElevatorsAdapter adapter;
    View mContentView;
    ListView list;
    /**
     * The list that is shown and searched; the adapter and the row click handler both index into
     * it, so a row position is a position in this list.
     */
    ArrayList<KTElevator> curListElevator;
    /**
     * The unfiltered list that the back button restores; refreshElevators(ArrayList) sets it
     * together with curListElevator.
     */
    ArrayList<KTElevator> backUpListElevator;
    Spinner sp;
    /**
     * Sites in spinner order, so a spinner position indexes this list directly.
     */
    ArrayList<KTSite> listSites;
    ElevatorListListener mListener;
    /**
     * Id of the site picked in the spinner, sent along with every clicked elevator; it is null
     * until the first selection.
     */
    private String curSite;
    private String TAG = "ElevatorListFragment";
    
    /**
     * Callbacks the host activity provides: navigation back to the dashboard, opening an elevator,
     * and reloading sites or a site's elevators.
     */
    public static interface ElevatorListListener {
        public void OnElevatorItemClicked(KTElevator aElevator,String siteId);
        public void refreshElevatorList(String siteId);
        public void refreshSiteList();
        public void showDash();
        public void refreshElevatorList();
    }
    
    public ElevatorListFragment() {
        // Required empty public constructor
    }

    
    /**
     * The cast runs at attach time, so an activity without the interface fails here rather than at
     * its first callback, and mListener is used later without checks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ElevatorListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnItemSelectedListener!");
        }
    }

    /**
     * Both lists start empty so getCount and refreshStates work before any data arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        curListElevator = new ArrayList<KTElevator>();
        listSites = new ArrayList<KTSite>();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        mContentView = inflater.inflate(R.layout.operations_objectslist_view, null);
        
        Resources r = getResources();
        // The left navbar button exists only in some layouts; its presence sets isTab, which picks
        // the matching search icon below.
        boolean isTab = false;
        
        TextView title = (TextView)mContentView.findViewById(R.id.tv_navbar);
        title.setText(r.getString(R.string.elevator));
        Button btn = (Button)mContentView.findViewById(R.id.btn_navbar_left);
        if (btn != null) {
            isTab = true;
            btn.setBackgroundResource(R.drawable.ic_dash_tab);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    mListener.showDash();
                }
            });
        }

        // The right navbar button opens the search bar.
        btn = (Button)mContentView.findViewById(R.id.btn_navbar_right);
        btn.setVisibility(View.VISIBLE);
        if (isTab)
            btn.setBackgroundResource(R.drawable.ic_search_tab);
        else
            btn.setBackgroundResource(R.drawable.ic_search);
        
        final EditText edit = (EditText)mContentView.findViewById(R.id.et_searchview); 
        final LinearLayout layoutSearch = (LinearLayout)mContentView.findViewById(R.id.ll_obj_search);
        
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // The backup refers to the same list object, not a copy; doSearch replaces
                // curListElevator with a new list, so this reference still holds the unfiltered
                // list. While the search bar is open the list may already be filtered, so the
                // backup is kept.
                if (layoutSearch.getVisibility() != View.VISIBLE) {
                    backUpListElevator = new ArrayList<KTElevator>();
                    backUpListElevator=curListElevator;
                }
                layoutSearch.setVisibility(View.VISIBLE);
                edit.performClick();
            }
        });

        ImageButton imgB = (ImageButton)mContentView.findViewById(R.id.iv_searchview_back);
        imgB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                layoutSearch.setVisibility(View.GONE);
                // Stays null until a list arrives or the search button is first pressed; until
                // then the back button only redraws the current list.
                if(backUpListElevator!=null) {
                    curListElevator=backUpListElevator;
                }
                refreshElevators();
            }
       });

        // The go button closes the soft keyboard first, then filters by the typed text.
        btn = (Button)mContentView.findViewById(R.id.btn_searchview_go);  
        btn.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View paramView) {
                 InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                         Context.INPUT_METHOD_SERVICE);
                 imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                 performSearch();
             }
       });
        
        sp = (Spinner) mContentView.findViewById(R.id.sp_obj_gatesite);
        list = (ListView)mContentView.findViewById(R.id.lv_obj);
        adapter = new ElevatorsAdapter(inflater);
        list.setAdapter(adapter);

        // A click opens the elevator only when it is reported as existing; rows drawn as
        // disconnected do nothing.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> adapterParent, final View v, int position,
                     long id) {
                 KTElevator aElevator = curListElevator.get(position);
                 if (aElevator.isExist())
                 {
                     // The bounds check only guards the log line, since a row position is an
                     // elevator index and need not be a valid site index.
                     if (position < listSites.size()) {
                         Log.d(TAG,"listSites.get(position).getId()="
                                 +listSites.get(position).getId());
                     }
                     mListener.OnElevatorItemClicked(aElevator,curSite);
                 }
             }
        });

        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inserts or updates the single SiteChoice row for this user with type 'elevator'. The
     * username comes from the LoginInfos preferences, or an empty string if none is stored. It
     * looks for an existing row first and then picks insert or update. It returns true for an
     * insert when the row id isn't -1, otherwise the update's own result.
     */
    public boolean saveSelectedSite(String index) {
        String username = getActivity().getSharedPreferences("LoginInfos",
                Context.MODE_PRIVATE).getString("username", "");

        boolean ifInsert = true;
        boolean result;

        DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
        db.open(1);

        // sqlEscapeString quotes the username, so it can be concatenated into the where clause
        // even if it contains quotes.
        Cursor cTemp = db.searchEntry(true, "SiteChoice", new String[] { "siteIndex" },
                "username = " + DatabaseUtils.sqlEscapeString(username) + " AND type = 'elevator'", null, null, null, null, null);
        if (cTemp.getCount() != 0)
            ifInsert = false;
        cTemp.close();

        ContentValues value = new ContentValues();

        if (ifInsert) {
            value.put("username", username);
            value.put("type", "elevator");
            value.put("siteIndex", index);
            if (db.insertEntry("SiteChoice", value) != -1)
                result = true;
            else
                result = false;
        } else {
            value.put("siteIndex", index);
            result = db.updateEntry("SiteChoice", value, "username = " + DatabaseUtils.sqlEscapeString(username) + " AND type = 'elevator'");
        }
        db.close();

        return result;
    }

    /**
     * Reads back the site id that saveSelectedSite stored for the current user, or null when the
     * user has no elevator row yet.
     */
    public String retrieveSelectedSite() {
        String index = null;
        String username = getActivity().getSharedPreferences("LoginInfos",
                Context.MODE_PRIVATE).getString("username", "");

        DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
        db.open(0);
        Cursor cTemp = db.searchEntry(true, "SiteChoice", new String[] { "siteIndex" },
                "username = " + DatabaseUtils.sqlEscapeString(username) + " AND type = 'elevator'", null, null, null, null, null);
        if (cTemp.getCount() != 0) {
            index = cTemp.getString(0);
        }
        db.close();
        cTemp.close();
        return index;
    }
    
    /**
     * Reads the search field and filters the list by it.
     */
    public void performSearch() {
        EditText edit = (EditText)mContentView.findViewById(R.id.et_searchview);
        String keyword = edit.getText().toString();
        doSearch(keyword);

    }

    /**
     * Keeps the elevators whose upper-cased name contains the upper-cased keyword, for example
     * "lift" matches "Main LIFT 2". It filters the current list, which may already be filtered, so
     * searches narrow further until the back button restores the backup. An empty keyword keeps
     * every elevator.
     */
    public void doSearch(String keyword) {
        ArrayList<KTElevator> arr = new ArrayList<KTElevator>();
        for (int i = 0; i < curListElevator.size(); i++) {
            if (curListElevator.get(i).getName().toUpperCase()
                    .contains(keyword.toUpperCase()))
                arr.add(curListElevator.get(i));
        }
        curListElevator = arr;
        refreshElevators();
    }
    
    /**
     * Reloading starts from the sites, whose selection then leads to a new elevator list.
     */
    public void updateData() {
        mListener.refreshSiteList();
    }
    
    /**
     * Redraws the rows from whatever curListElevator holds now, without fetching states.
     */
    public void refreshElevators() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes a new elevator list as both the current and the backup list, so any filter is dropped,
     * then fetches the states before the rows are drawn.
     */
    public void refreshElevators(ArrayList<KTElevator> array) {
        curListElevator = array;
        backUpListElevator = array;
        refreshStates();
    }

    /**
     * Shared with the request callbacks, which dismiss it once the counter reaches zero.
     */
    protected ProgressDialog progressDialog;
    // The state requests of the last refresh; those of an earlier one are detached when it starts.
    private ArrayList<ComponentStateRequestTask> stateTasks = new ArrayList<ComponentStateRequestTask>();

    private void refreshStates() {

        // A new dialog is built on each refresh, and this field is moved to it.
        progressDialog = new ProgressDialog(getActivity());

        progressDialog.setTitle("");
        
        progressDialog
                .setMessage(getActivity().getResources().getString(R.string.msg_load));

        // The Cancel button only closes the dialog. Requests already started keep running and
        // still update the counter until another refresh starts.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getActivity().getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        progressDialog.show();
        
        // Set before any task starts so every finished or failed callback counts down to zero
        // exactly once per elevator. With 3 elevators the list redraws after the third callback.
        // Requests of an earlier refresh, still running after its dialog was cancelled, no longer
        // call back.
        for (ComponentStateRequestTask task : stateTasks)
            task.setListener(null);
        stateTasks.clear();
        compteurTasks = curListElevator.size();

        // With no elevators no callback will ever arrive, so the list is drawn and the dialog
        // closed right away instead of waiting on the counter.
        if (compteurTasks > 0) {
            
            for (int i = 0 ; i<curListElevator.size() ; i++ ) {
                KTElevator aElevator = curListElevator.get(i);
                
                // Task parameters: the state service address, a query naming this one elevator and
                // the session key, and the HTTP method.
                String[] params = {
                        StaticDatas.WebServiceUrl + "ComponentsStates", 
                        "type=&ids=" + aElevator.getId() + "&sdKey="
                                + StaticDatas.SessionKey, "GET" };

                // Each task gets its own handler bound to one elevator object and reports back to
                // this fragment.
                ComponentStateRequestTask task = new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.ELEVATOR, new ComponentStateXmlHandler(
                        "Elevator", aElevator), this);
                stateTasks.add(task);
                task.execute(params);
            }
        } else {
            adapter.refreshData(curListElevator);
            adapter.notifyDataSetChanged();
            refreshElevators();
            progressDialog.dismiss();
        }
    }
    
    /**
     * Holds no list of its own: every method reads the fragment's curListElevator, and refreshData
     * only replaces that field.
     */
    private class ElevatorsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public ElevatorsAdapter(LayoutInflater inflator) {
            mInflater = inflator;
        }
        
        public void refreshData(ArrayList<KTElevator> array) {
            curListElevator = array;
        }
        
        @Override
        public int getCount() {
            return curListElevator.size();
        }

        @Override
        public Object getItem(int position) {
            return curListElevator.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows keep their child views in a ViewHolder tag, so findViewById runs only when
         * a row is first inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.favorite_cell, null);
                holder = new ViewHolder();

                holder.symbol = (ImageView) convertView
                        .findViewById(R.id.iv_fav_symbol);
                holder.title = (TextView)convertView
                        .findViewById(R.id.tv_fav_title);
                holder.subtitle = (TextView)convertView
                        .findViewById(R.id.tv_fav_subtitle);
                holder.description = (TextView)convertView
                        .findViewById(R.id.tv_fav_description);
                holder.imgTitle = (ImageView) convertView
                        .findViewById(R.id.iv_fav_title);
                holder.imgSubtitle = (ImageView) convertView
                        .findViewById(R.id.iv_fav_subtitle);
                holder.imgDescription = (ImageView) convertView
                        .findViewById(R.id.iv_fav_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            KTElevator aElevator = curListElevator.get(position);

            holder.title.setText(aElevator.getName());
            // One database query per drawn row: a blue star when the Elevators table has this id
            // for the current user, grey otherwise.
            DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
            db.open(0);
            Cursor cTemp = db.searchEntry(true, "Elevators", new String[] { "_id" },
                    "_id="+aElevator.getId()+" AND username = " + DatabaseUtils.sqlEscapeString(String.valueOf(StaticDatas.curUser)),
                    null, null, null, null, null);
            db.close();
            int length = cTemp.getCount();
            cTemp.close();
            if (length > 0) {
                holder.imgTitle.setImageResource(R.drawable.ic_star_blue);
            } else {
                holder.imgTitle.setImageResource(R.drawable.ic_star_grey);
            }
            
            Resources r = getResources();
            
            // For an existing elevator a status of 0 means locked, closed or reader disabled, and
            // any other value the opposite. For other elevators the texts and icons are cleared,
            // since a recycled row may still show another elevator's state.
            if (aElevator.isExist()) {
                if (aElevator.getLockStatus() == 0) {
                    holder.subtitle.setText(r.getString(R.string.locked));
                    holder.imgSubtitle.setImageResource(R.drawable.ic_lock_blue);
                }else {
                    holder.subtitle.setText(r.getString(R.string.unlocked));
                    holder.imgSubtitle.setImageResource(R.drawable.ic_lock_grey);
                }
                
                if (aElevator.getOpenStatus() == 0) {
                    holder.symbol.setImageResource(R.drawable.ic_elevator_close);
                }else {
                    holder.symbol.setImageResource(R.drawable.ic_elevator_open);
                }
                
                if (aElevator.getReader() == 0) {
                    holder.description.setText(r.getString(R.string.readerdisable));
                    holder.imgDescription.setImageResource(R.drawable.ic_ball_red);
                }else {
                    holder.description.setText(r.getString(R.string.readerenable));
                    holder.imgDescription.setImageResource(R.drawable.ic_ball_green);
                }
            }else {
                holder.subtitle.setText("");
                holder.imgSubtitle.setImageBitmap(null);
                
                holder.description.setText("");
                holder.imgDescription.setImageBitmap(null);
                
                holder.symbol.setImageResource(R.drawable.ic_elevator_disconnect);
            }
            return convertView;
        }
        
        /**
         * Caches the row's child views so that rebinding a recycled row costs no lookups.
         */
        private class ViewHolder {
            ImageView symbol;
            TextView title;
            TextView subtitle;
            TextView description;
            ImageView imgTitle;
            ImageView imgSubtitle;
            ImageView imgDescription;
        }
    }

    /**
     * Copies the sites, fills the spinner with their names, then restores the saved choice.
     * Selecting an item runs the listener, which saves the choice and requests that site's
     * elevators.
     */
    public void refreshSites(ArrayList<KTSite> array) {
        listSites = new ArrayList<KTSite>();
        listSites.addAll(array);
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < listSites.size(); i++) {
            list.add(listSites.get(i).getName());
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.white_spinner_textview_center, list);

        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        sp.setAdapter(dataAdapter);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int pos, long arg3) {
                Log.e("evelator   ", "onItemSelected");
                Log.e("evelator   ", "isFirstChoosed = false");
                // curSite is set before the request, so clicks on the incoming list report the new
                // site.
                curSite = listSites.get(pos).getId();
                Log.e(TAG, "curSite=" + curSite);
                saveSelectedSite(listSites.get(pos).getId());
                mListener.refreshElevatorList(curSite);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.e("evelator   ", "onNothingSelected");
            }

        });

        // The stored id's position is selected, or position 0 when no site has that id; with
        // nothing stored the dropdown opens so the user picks a site.
        String pos = retrieveSelectedSite();

        if (pos != null) {
            int index = 0;
            for (int i = 0; i < listSites.size(); i++) {
                if (listSites.get(i).getId().equals(pos)) {
                    index = i;
                    break;
                }
            }
            sp.setSelection(index);
        }else {
            sp.performClick();
        }
    }
    
    /**
     * Requests of the current refresh still to report; each callback lowers it, and the one that
     * reaches zero closes the dialog and redraws the list.
     */
    private int compteurTasks;
    
    /**
     * Success and failure are counted alike, so one failed request does not keep the dialog open;
     * the rows show whatever state each elevator object holds.
     */
    @Override
    public void onComponentStateRequestFinished(ComponentStateXmlHandler handler) {
        compteurTasks --;

        if (compteurTasks == 0)
        {
            progressDialog.dismiss();
            if (curListElevator != null) {
                adapter.refreshData(curListElevator);
                refreshElevators();
            }
        }
    }

    /**
     * Same countdown as a finished request, so a refresh of 3 elevators with one failure still
     * redraws after the third callback.
     */
    @Override
    public void onComponentStateRequestFailed() {
        compteurTasks --;

        if (compteurTasks == 0)
        {
            progressDialog.dismiss();
            if (curListElevator != null) {
                adapter.refreshData(curListElevator);
                refreshElevators();
            }
        }
    }
}
