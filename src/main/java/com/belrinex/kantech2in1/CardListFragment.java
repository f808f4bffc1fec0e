/*
 * Shows cards as rows with a state bar, username, card numbers and photo, plus a search bar and an
 * add button. The add button is visible only when the user's card rights include NEW. The host
 * activity, as CardListListener, reloads the full list and handles clicks. A search instead sends
 * its own web request by username, and the parsed result replaces curListCards. CardsAdapter shows
 * at most CARD_NUMBER cards and, when the list reaches that size, an extra last row asking for a
 * narrower search. Photo URLs are rebuilt from curListCards before each redraw, so URL i belongs
 * to card i. The fragment also redraws when a CardDetailFragment notifies it as an observer.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.opensource.lazylist.ImageLoader;
import com.belrinex.kantech2in1.objects.KTCard;
import com.belrinex.kantech2in1.utils.UtilTasks;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.CardsListXmlHandler;
import com.belrinex.kantech2in1.xml.XmlHandler;
import com.belrinex.observer.IObservable;

import java.util.ArrayList;

public class CardListFragment extends Fragment implements com.belrinex.observer.IObserver{
	
	View mContentView;
	CardListListener mListener;	
	CardsAdapter adapter;
	ListView list;
	
	/**
	 * Saved in onCreateView so that refresh() can rebuild the adapter later through initView.
	 */
	private LayoutInflater inflater;
	
	private int compteurTasks;
	
	ArrayList<KTCard> curListCards;
	/**
	 * The list shown before a search started. Closing the search bar restores it.
	 */
	ArrayList<KTCard> backUpListCards;
	/**
	 * Set to 1 when a search starts and back to 0 when a search request succeeds.
	 */
	int searchMode = 0;
	/**
	 * Caps the rows shown and is sent as numberofcards in each request.
	 */
	static final int CARD_NUMBER = 100;	
	String keyword;
	
     private String TAG = "CardListFragment";
	
	// Mandatory interface to implement by Activity using this fragment
	public interface CardListListener {
		public void OnCardItemClicked(KTCard card);
		public void refreshCardList();
		public void addNewCard();
		public void refreshCardPhoto(KTCard aCard);

	}
	
	// Interface OBSERVER
	public interface IObserver {
	
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		//check that the containing activity implement our callback
        try {
        	// The host activity must implement CardListListener, or attaching fails with a
        	// ClassCastException.
        	mListener = (CardListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnItemSelectedListener!");
        }
        
        
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Par défaut la fragment contient une liste vide
		this.curListCards = new ArrayList<KTCard>();


	}
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		
		this.inflater = inflater;
		
	    // On défini l'Id de la vue Principale ( voir cards_view.xml )
	    mContentView = inflater.inflate(R.layout.cards_view, null);

	    Resources r = getResources();
	    
	    // rename title text in the element tv_navbar
	    TextView title = (TextView) mContentView.findViewById(R.id.tv_navbar);
	    title.setText(r.getString(R.string.tab_2));

	    Button btn = (Button) mContentView.findViewById(R.id.btn_navbar_left);
		btn.setBackgroundResource(R.drawable.ic_add_tab);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNewCard();
			}
		});
		// Affiche pas le bouton new si l'utilisateur ne donne pas les droits d'ajout
		if(!StaticDatas.CardRight.contains(Utils.AccessExtendedRights.NEW.name())){
			btn.setVisibility(View.GONE);
		}else 
			btn.setVisibility(View.VISIBLE);
		
		// SEARCH
		final EditText edit = (EditText) mContentView.findViewById(R.id.et_searchview);
		final LinearLayout layoutSearch = (LinearLayout)mContentView.findViewById( R.id.ll_card_search );
		
		Button btn1 = (Button)mContentView.findViewById( R.id.btn_navbar_right  );
		btn1.setBackgroundResource(R.drawable.ic_search_tab);
		btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Backup
				backUpListCards = new ArrayList<KTCard>();
				// Holds the same list object as curListCards. Search results are assigned as a new
				// list rather than written into this one, so the backup keeps the cards from
				// before the search.
				backUpListCards = curListCards;
				
				layoutSearch.setVisibility(View.VISIBLE);
				edit.performClick();
			}
		});
		ImageButton imgB = (ImageButton)mContentView.findViewById(R.id.iv_searchview_back);
		final EditText text = (EditText) mContentView.findViewById(R.id.et_searchview);
		imgB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layoutSearch.setVisibility(View.GONE);
				text.setText("");
				// The backup is null if the search button was never pressed; then the current list
				// stays.
				if(backUpListCards != null)
					curListCards = backUpListCards;
				refreshCards();
			}
		});
		btn =	(Button)mContentView.findViewById( R.id.btn_searchview_go  );
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hide the keyboard :
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard so the results are not covered.
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				
				performSearch();
			}
		});
		
		initView();
	    
	    return mContentView;

	}
	
	private void initView()
	{
		list = (ListView)mContentView.findViewById(R.id.lv_cards);
		// The adapter starts with photo URLs built from the current curListCards.
		adapter = new CardsAdapter(inflater,reloadImagesIds());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The row at CARD_NUMBER is the "search for more" row, so clicking it does
				// nothing.
				if (position < CARD_NUMBER)
					mListener.OnCardItemClicked(curListCards.get(position));
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Redraws with the current list whenever the fragment comes back to the foreground.
		refreshCards();
	}

	public void performSearch() {
		EditText edit = (EditText)mContentView.findViewById(R.id.et_searchview);
		keyword = edit.getText().toString();
		
		doSearch(keyword);
		
	}
	
	public void doSearch(final String keyword) {
		
		searchMode = 1;
		Log.i("cardsssss", "searchMode = "+ searchMode);
		String key = Utils.changeUsernameToSearchString(keyword);
    	// When the converted keyword is empty, no request is sent, but searchMode stays 1.
    	if (!key.equals(""))
		{
    		refreshDataByUsername(key);
		}
	}
	protected ProgressDialog progressDialog;

	/**
	 * Hands the reload to the host activity.
	 */
	public void updateData() {
		mListener.refreshCardList();
	}
	
	public void refreshCards(ArrayList<KTCard> array) {

		this.curListCards = array;
		refreshCards();
	}

	public void refreshCards() {
		// URLs are rebuilt first so photoUrls matches the list passed next; true lets the "more"
		// row appear once the list reaches CARD_NUMBER.
		adapter.setImageLoaderIds(reloadImagesIds());
		adapter.refreshData(curListCards,true);
		adapter.notifyDataSetChanged();
	}
	public void addNewCard() {
		mListener.addNewCard();
	}
	
	/**
	 * A GET request parsed by CardsListXmlHandler. On success it replaces curListCards with the
	 * parsed cards, redraws and leaves search mode.
	 */
	private class RequestTask extends UtilTasks.RequestGetTask{
		public RequestTask(Context ctx, XmlHandler xml) {
			super(ctx, xml, true);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		//***************************************************/
		//REMPLISSAGE DE LA LISTE curListCards
		//***************************************************/
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			
			
			curListCards = ((CardsListXmlHandler)handler).getObjects();
			
			refreshCards();	
			searchMode = 0;
				
		}
		
		
	}
	
	private void refreshDataByUsername(String key)
	{
		String[] params = new String[3];
		params [0] = StaticDatas.WebServiceUrl + "Cards";
		// For key "smith" the query becomes sdKey=<session
		// key>&filter=smith&contains=1&numberofcards=100&listIndex=USERNAME.
		params [1] ="sdKey="+StaticDatas.SessionKey + "&" + "filter="+key + "&" + "contains=1" + "&"  + "numberofcards="+CARD_NUMBER+"&"  + "listIndex=USERNAME";
		params [2] = "GET";
	
		new RequestTask(getActivity(), new CardsListXmlHandler()).execute(params);
	}
	
	private void refreshDataByCardNumber(String key)
	{
		String[] params = new String[3];
		params [0] = StaticDatas.WebServiceUrl + "Cards";
		// Same request as the username search, but the filter applies to the CARDNUMBER index.
		params [1] ="sdKey="+StaticDatas.SessionKey + "&" + "filter="+key + "&" + "contains=1" + "&"  + "numberofcards="+CARD_NUMBER+"&"  + "listIndex=CARDNUMBER";
		params [2] = "GET"; 	// Requête en mode Get
		new RequestTask(getActivity(), new CardsListXmlHandler()).execute(params);
	}

	// CHANGE keyword EN SEARCH STRING
	private String changeToSearchString(String key)
	{
		String result = key;
		result = result.trim();
		// String.replace is literal, not a regex. "  a +b:c " turns into "a +b:c", then "a+b:c",
		// then "a+b[COLON]c".
		result = result.replace(" +", "+");
		result = result.replace(":", "[COLON]");
		return result;
	}

	// CHANGE keyword EN SEARCH STRING
	private String changeCardNumberToSearchString(String key)
	{
		String result = key;
		// Unlike changeToSearchString, this keeps spaces and does not trim; only colons change.
		result = result.replace(":", "[COLON]");
		return result;
	}
	
	
	private class CardsAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * The adapter's own reference to the list to draw, set through refreshData.
		 */
		ArrayList<KTCard> arr;
		boolean isShowMsg;
		private ImageLoader imageLoader;
		private String[] photoUrls;
		
		public CardsAdapter(LayoutInflater inflater,String[] ids) {
			mInflater = inflater;
			arr = new ArrayList<KTCard>();
			
				if(curListCards!=null)refreshData(curListCards,true);
			
			imageLoader = new ImageLoader(getActivity());
			setImageLoaderIds(ids);
		}
		
		public void setImageLoaderIds(String[] ids){
			this.photoUrls = ids;
		}
		
		public void refreshData(ArrayList<KTCard> array, boolean show){
			arr = array;
			this.isShowMsg = show;
		}
		
		@Override
		public int getCount() {
			// 40 cards give 40 rows. 100 or more cards give 101 rows (100 cards plus the "more"
			// row) when isShowMsg is true, and 100 rows otherwise.
			if(arr.size()<CARD_NUMBER)	return arr.size();
			else if(isShowMsg)			return CARD_NUMBER+1;
			else						return CARD_NUMBER;
		}

		@Override
		public Object getItem(int position) {
			
			// Returns the card while the list holds at most CARD_NUMBER entries; beyond that it
			// returns the position as an Integer.
			if(arr.size()<=CARD_NUMBER)
				return arr.get(position);
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private class ViewHolder {
			ImageView colorState;
			ImageView photo;
			ImageView arrow;
			TextView title;
			TextView subtitle;
			TextView description;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.card_cell, null);
				holder = new ViewHolder();
				holder.colorState = (ImageView) convertView.findViewById(R.id.iv_card_colorstate);
				holder.photo = (ImageView) convertView.findViewById(R.id.iv_card_photo);
				holder.title = (TextView) convertView.findViewById(R.id.tv_card_title);
				holder.subtitle = (TextView) convertView.findViewById(R.id.tv_card_subtitle);
				holder.description = (TextView) convertView.findViewById(R.id.tv_card_description);
				holder.arrow = (ImageView) convertView.findViewById(R.id.iv_card_fleche);
				convertView.setTag(holder);
			} 
			else 
				// view already defined, retrieve view holder
				holder = (ViewHolder) convertView.getTag();
			
			// Card rows set every view back to visible because a recycled view may come from the
			// "more" row.
			if (position < CARD_NUMBER)
			{
				holder.subtitle.setVisibility(View.VISIBLE);
				holder.description.setVisibility(View.GONE);
				holder.colorState.setVisibility(View.VISIBLE);
				holder.photo.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.VISIBLE);
				
				KTCard aCard = arr.get(position);
						
				holder.title.setText(aCard.getUsername());
				
				holder.subtitle.setText(aCard.getCardNumbers());
				
				// A state of "Valid", in any letter case, gets the green bar; any other state gets
				// the red bar.
				if (aCard.getCardState().equalsIgnoreCase("Valid"))
				{
					holder.colorState.setImageResource(R.drawable.ic_greenbar);
				}
				else
				{
					holder.colorState.setImageResource(R.drawable.ic_redbar);
				}
				// photoUrls[position] relies on the URLs being built from curListCards in the same
				// order as arr; nothing loads while curListCards is empty.
				if(curListCards.size()>0)imageLoader.DisplayImage(photoUrls[position], holder.photo);
			}else
			{
				// The "more" row shows only its title and hides the other views.
				holder.title.setText(getResources().getString(R.string.msg_card_more_to_search));
				holder.subtitle.setVisibility(View.GONE);
				holder.description.setVisibility(View.GONE);
				holder.colorState.setVisibility(View.GONE);
				holder.photo.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}

	/**
	 * Builds one photo URL per card: WebServiceUrl + "CardPictures/" + card id + "?sdKey=" + the
	 * session key.
	 */
	private String[] reloadImagesIds() {
		String[] ids = new String[curListCards.size()];
		for (int i = 0; i < curListCards.size(); i++) {
			ids[i] = StaticDatas.WebServiceUrl+"CardPictures/" + curListCards.get(i).getId() + "?sdKey=" + StaticDatas.SessionKey;
			
		}
		
		return ids;
	}

	@Override
	public void refresh(IObservable o) {

		// Reacts only to CardDetailFragment. It redraws, then rebuilds the adapter when a view has
		// been created, since inflater is set in onCreateView.
		if(o instanceof CardDetailFragment){
			refreshCards();
			if(inflater!= null)
				initView();
			Log.d("OBSERVER", "Observer notified");
		}
	}
			}
