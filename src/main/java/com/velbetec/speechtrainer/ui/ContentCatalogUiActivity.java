package com.velbetec.speechtrainer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.LmsErrorCodes;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.Utils;
import com.velbetec.speechtrainer.downloader.UnitDownloadStatusListener;
import com.velbetec.speechtrainer.downloader.UnitPosterDownloadStatusListener;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.main.MainMenuUiActivity;
import com.velbetec.speechtrainer.session.UnitOverallScore;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.ui.helpers.ScoreUtilities;
import com.velbetec.speechtrainer.ui.helpers.UiTools;
import com.velbetec.speechtrainer.ui.unitflow.UnitFlowStrategyFactory;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import java.util.ArrayList;
import java.util.Set;

public class ContentCatalogUiActivity extends UiActivityBase implements UnitDownloadStatusListener, UnitPosterDownloadStatusListener {

	
	private static final String TAG = "SP_ST CntntCtlg";
	
	/**
	 * 1024 * 1024 = 1,048,576. Units up to this size download over a mobile network without asking
	 * the user.
	 */
	private static final int MIN_UNIT_SIZE_3G_CONFIRM_DOWNLOAD = 1024 * 1024; // 1MB
	
	private static final int DIALOG_SELECT_PURCHASE_PLAN = 1212;
	private static final int DIALOG_SELECT_BILLER = 1213;
	
	

	
	

	
	
	// Setup
	public static final int RESULT_CODE_GO_ContentCatalog = getActivity_Go_ResultCode();	
	@Override
	protected int getThisActivityResultCode() { 	
		return RESULT_CODE_GO_ContentCatalog;
	}
	@Override
	protected String getTag() { 	
		return TAG;
	}
	@Override
	protected int getContentViewResourceId() {
		return R.layout.browse_content;
	}
	@Override
	protected int getBottomRowViewResourceId() {
		return R.layout.bottom_row_just_previous;
	}
	
	
	
	
	//region (***** Helper Classes ******)
	public class ImageAdapter extends BaseAdapter {
		private static final int VIEW_TYPE_DOWNLOADING = 1;
		private static final int VIEW_TYPE_LOCAL_STORED = 2;
		private static final int VIEW_TYPE_NOT_LOCALLY_STORED = 3;
		private static final int VIEW_TYPE_DIVIDER = 4;
	    
	    @Override
	    public int getCount() {
	        // Before the first refreshUnits(), mUnitsId is null and the gallery is empty.
	        return (mUnitsId != null) ? mUnitsId.length : 0;
	    }
	    
	    @Override 
	    public boolean areAllItemsEnabled() {
	    	return false;
	    }
	    /**
	     * Only ids of 0 and above are enabled. Every POSITION_ divider id is below -1, so dividers
	     * can't be clicked or selected as units.
	     */
	    @Override 
	    public boolean isEnabled(int position) {
	    	// Everything higher than -1L is considered a valid Unit ID.
	    	// However, all IDs lower than -1 represent "level dividers".
	    	return getItemId(position) >= 0L;
	    }
	        
	    public void unitsRefreshed() {
	            notifyDataSetChanged();
	    }

	    @Override
	    public Object getItem(int position) {
	        return new Long(getItemId(position));
	    }

	    @Override
	    public long getItemId(int position) {
	        return mUnitsId[position];
	    }

	    /**
	     * The ids are unit ids plus the negative divider ids, so they stay stable across
	     * refreshUnits() only while each divider id appears once in the list.
	     */
	    @Override
        public boolean hasStableIds() {
	        // So that the gallery can remember the location for each unit, between calls to refreshUnits().
	        return true;
        }

	    @Override
	    public int getViewTypeCount() {
	    	// We've got 4 view-types; "local stored", "not local", "currently downloading" and "divider".
	    	return 4;
	    }
	    
	    @Override
	    public int getItemViewType(int position) {
	        // Default for units that have metadata but are neither downloading nor stored locally,
	        // and for ids with no metadata.
	        int viewType = VIEW_TYPE_NOT_LOCALLY_STORED;

	        long itemId = getItemId(position);
	        // Any id below -1 is a divider; all POSITION_ constants are below -1.
	        if (itemId < -1L) {
	        	return VIEW_TYPE_DIVIDER;
	        }
	        
	    	UnitMetadata md = UnitsProvider.getInstance().getUnitMetadata(itemId);
	        // If the unit is now on-online storage, then its OK to ask it for its status (else we'll risk an NPE):
			if (md != null) {
				// The downloading check comes before the local-storage check, so a unit being
				// downloaded shows the spinner layout.
				if (UnitsProvider.getInstance().isUnitDownloading(md.Id)) {
					viewType = VIEW_TYPE_DOWNLOADING;
				} else if (md.isLocallyStoredUnit()) {
					viewType = VIEW_TYPE_LOCAL_STORED;
				}
			}
			
	        return viewType;
	    }
	    
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	SpLog.d(TAG, "convertView: " + (convertView != null) + " position:" + position);
	    	
	    	// A new view is inflated on every call; convertView is only logged.
	    	long unitId = getItemId(position);        
	        int viewType = getItemViewType(position);
	    	// The view type must be one of the four handled in inflateUnitView(), which returns
	    	// null for any other value.
	    	ViewGroup customImage = inflateUnitView(viewType);

	    	if (viewType == VIEW_TYPE_DIVIDER) {
	    		ImageView divieverImage = (ImageView) customImage.findViewById(R.id.units_level_divider_image);

	    		int imageResourceId;
	    		// POSITION_ADVANCED has no branch of its own and falls through to the last image.
	    		if (unitId == POSITION_FREE) {
	    			imageResourceId = R.drawable.units_divider_to_free;
	    		} else if (unitId == POSITION_BEGINNER) {
	    			imageResourceId = R.drawable.units_divider_to_beginner;
	    		} else if (unitId == POSITION_BASIC) {
	    			imageResourceId = R.drawable.units_divider_to_basic;
	    		} else if (unitId == POSITION_INTERMEDIATE) {
	    			imageResourceId = R.drawable.units_divider_to_intermediate;
	    		} else { // assume that all other higher levels are all "advanced".
	    			imageResourceId = R.drawable.units_divider_to_hard;
	    		}
	    		
	    		divieverImage.setImageResource(imageResourceId);
	    		
	    	} else {
	    		UnitMetadata md = UnitsProvider.getInstance().getUnitMetadata(unitId);
	    		ImageView image = (ImageView)customImage.findViewById(R.id.units_browse_image);
	    		
	    		if (md == null) {
	    			image.setImageResource(R.drawable.unit_missing_image);     		
	    		} else {
	    			// Set the unit's bitmap:
	    			UiTools.setUnitPosterImage(image, md);

	    			// Set the unit's name:
	    			TextView unitName = (TextView) customImage.findViewById(R.id.units_browse_name); 
	    			unitName.setText(md.Name);

	    			// Score and coverage icons are drawn only on locally stored thumbnails.
	    			if (viewType == VIEW_TYPE_LOCAL_STORED) {
	    				ImageView imViewUnitScore = (ImageView) customImage.findViewById(R.id.thumb_unit_score);
	    				ImageView imViewUnitCoverage = (ImageView) customImage.findViewById(R.id.thumb_unit_coverage);
	    				setAverageScoreForUnit(md, null, null, imViewUnitScore, imViewUnitCoverage, null);

	    			} else if (viewType == VIEW_TYPE_NOT_LOCALLY_STORED) {
	    				// Set the unit's icon (depends on if it is downloadable, or if it needs to be BOUGHT):
	    				ImageView unitTypeIcon = (ImageView) customImage.findViewById(R.id.unit_type_icon);
	    				// The thumbnail icon follows the same free-or-licensed rule as the action
	    				// button in setSelectedUnit().
	    				if (md.Free || isUnitLicensed(md.Id)) {
	    					unitTypeIcon.setImageResource(R.drawable.unit_downloadable_thumb);
	    				} else {
	    					unitTypeIcon.setImageResource(R.drawable.unit_buyable_thumb);
	    				}
	    			}
	    		}
	    	}

	        customImage.requestLayout();
	    	return customImage;
	    }
	    
	    private ViewGroup inflateUnitView(int viewType) {
	        ViewGroup customImage = null;
	        switch (viewType) {
	        	case VIEW_TYPE_DOWNLOADING:
	        		customImage = (ViewGroup)getLayoutInflater().inflate(R.layout.custom_browse_units_image_with_spin, null);
	        		break;
	        	case VIEW_TYPE_LOCAL_STORED:
	        		customImage = (ViewGroup)getLayoutInflater().inflate(R.layout.custom_browse_units_image_locally_stored, null);
	        		break;
	        	case VIEW_TYPE_NOT_LOCALLY_STORED:
	        		customImage = (ViewGroup)getLayoutInflater().inflate(R.layout.custom_browse_units_image_not_locally_stored, null);
	        		break;
	        	case VIEW_TYPE_DIVIDER:
	        		customImage = (ViewGroup)getLayoutInflater().inflate(R.layout.custom_browse_units_divider, null);
	        		break;
	        }
	        return customImage;
	    }
	   
	}
	private static final int MENU_DELETE_ITEM = 1;
	private static final int MENU_REFRESH_ITEM = 2;
	private static final int MENU_DOWNLOAD_ALL_UNITS = 3;
	//endregion
	
	
	
	
	
	
	private int COLOR_SELECTED_BORDER;
	/**
	 * The gallery item currently drawn with COLOR_SELECTED_BORDER. It is null until the first
	 * selection and is reset to null when the list is empty.
	 */
	private View mLastGallerySelectedItem = null;
	/**
	 * Being static, the selection is shared by every instance and outlives this one.
	 * refreshUnits() relies on it to restore the gallery position when the activity is recreated.
	 */
	private static UnitMetadata mCurrentSelectedUnit;
	private Long[] mUnitsId;
	private Gallery mGallery;
	private ImageView mUnitActionButton;
	
	private TextView mUnitSize;
	private ImageView mSelectedUnitLevel;
	private View mUnitOverallScoreLayout;
	private ProgressBar mDownloadProgress;
	private TextView mDownloadProgressTitle;
	private ImageView mUnitScoreImage;
	private ImageView mUnitCoverageImage;
	private ProgressDialog mSpinner;
	private View mCoveredText;
	private View mUnitScoreText;
	private ImageView mSelectedUnitImage;
	private TextView mSelectedUnitName;
	private String mUnitTypeFilter;
	private String mUnitSecondaryTypeFilter;
	
	
	
	
	
	

	
	// These POSITION_XXX are "virtual unit ids" that represent offsets in the unit's gallery.
	// (they are negative on purpose, so that we never confuse them with valid unit IDs).
	private final long POSITION_FREE = -100;
	private final long POSITION_BEGINNER = -200;
	private final long POSITION_BASIC = -300;
	private final long POSITION_INTERMEDIATE = -400;
	private final long POSITION_ADVANCED = -500;
	
	

	
	

	
	public static final String KEY_RESULT_START_UNIT = "result_start_unit_id";
	public static final String KEY_TYPE_FILTER = "filter_type";
	
	
	
	
	
 










	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
        
		COLOR_SELECTED_BORDER = getResources().getColor(R.color.selected_unit_border);
        
        mSelectedUnitImage = (ImageView)findViewById(R.id.unit_image);
        mSelectedUnitName = (TextView)findViewById(R.id.unit_name);
        mSelectedUnitLevel = (ImageView)findViewById(R.id.unit_level_image);

        mUnitOverallScoreLayout = findViewById(R.id.unit_overall_score_layout);
        mUnitScoreImage = (ImageView)findViewById(R.id.unit_score_image);
        mUnitScoreText = findViewById(R.id.unit_score);
        
        mUnitCoverageImage = (ImageView)findViewById(R.id.unit_covered_image);
        mCoveredText = findViewById(R.id.unit_covered);

        mDownloadProgress = (ProgressBar)findViewById(R.id.download_progress_bar);
        mDownloadProgressTitle = (TextView)findViewById(R.id.progress_text);
                
        
        // Setup the "games gallery"
        mGallery = (Gallery)findViewById(R.id.units_list);
        mGallery.setAdapter(new ImageAdapter());
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selecting the unit from the Gallery does NOT mean that we want to start it.
				// We want the user to be able to take time and choose the right unit, so we just display the details here.
				if (mLastGallerySelectedItem == null) {
					// Acts only while no item is highlighted yet. After the first selection, the
					// detail panel changes only on a click, not when the gallery scrolls.
					mLastGallerySelectedItem = view;
					if (mLastGallerySelectedItem != null) {
						mLastGallerySelectedItem.setBackgroundColor(COLOR_SELECTED_BORDER);
					}
					// Dividers have negative ids and are highlighted but never shown in the detail
					// panel.
					if (id >= 0L) {
						setSelectedUnit(id);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
        });
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onGalleryItemSelected(view,position,id);
			}
        });

        mUnitActionButton = (ImageView)findViewById(R.id.unit_action_image_button);
        mUnitActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUserClickedAction();
			}
        });

        mUnitSize = (TextView)findViewById(R.id.unit_size_text);
        
        mUnitTypeFilter = getIntent().getStringExtra(KEY_TYPE_FILTER);
        // The type filter extra is required; a missing KEY_TYPE_FILTER throws NullPointerException
        // here.
        if (mUnitTypeFilter.equalsIgnoreCase("Speaking")) {
        	// In the "speaking" mode, also show the Welcome units.
        	mUnitSecondaryTypeFilter = "Welcome";
        } else {
        	// No secondary unit types to care about
        	mUnitSecondaryTypeFilter = null;
        }
    }
	private void onGalleryItemSelected(View unitView, int position, long unitId){
		// Clicks on dividers are ignored.
		if(unitId < 0) {
			return; // Divider
		}
		SpLog.d(TAG, "Item at " + position + " with id " + unitId + " was clicked.");
		if (mLastGallerySelectedItem != null) {
			// Clean the "borders" from the previously selected unit.
			mLastGallerySelectedItem.setBackgroundColor(Color.BLACK);
		}
		mLastGallerySelectedItem = unitView;
		if (mLastGallerySelectedItem != null) {
			mLastGallerySelectedItem.setBackgroundColor(COLOR_SELECTED_BORDER);
		}
		setSelectedUnit(unitId);
	}
	@Override
	protected void onResume() {
		SpAnalytics.trackPageView(getAnalyticsPageName());

		// The list is rebuilt on every resume because units may have been downloaded or deleted
		// elsewhere.
		refreshUnits();
		super.onResume();
		// These listeners are added on every resume and removed again in onPause(), so events
		// arrive only while this screen is in front.
		TrainerApplication.getDownloader().addUnitDownloadStatusListener(this);
		TrainerApplication.getDownloader().addUnitPosterDownloadStatusListener(this);
	}

	// Analytics:
	@Override
	protected String getAnalyticsPageName() {
		// For example the filter "Speaking" gives "Speaking_select".
		return mUnitTypeFilter+"_select";
	}

	
	private void startDownloadingUnit(final UnitMetadata unit) {
		// Prepare the download progress:
		mDownloadProgress.setMax(1);
		// Clears any leftover progress before a new download starts.
		mDownloadProgress.setProgress(0);

		// Check if we can download without asking the user:
		if (Utils.isOnWifiNetwork(getApplicationContext())) {
			// We are in WiFi, so there is nothing to ask:
			SpLog.i(TAG, "We are in WiFi connection. No need to ask the user about download.");
			UnitsProvider.getInstance().downloadUnit(unit.Id);
			setSelectedUnit(unit.Id);
			
		} else if (unit.UnitSize <= MIN_UNIT_SIZE_3G_CONFIRM_DOWNLOAD) {
			// Small units skip the confirmation dialog, the same as on WiFi.
			SpLog.i(TAG, "Although we are over mobile network, I'll download this small unit.");
			UnitsProvider.getInstance().downloadUnit(unit.Id);
			setSelectedUnit(unit.Id);
			
		} else {
			// Check if the user wants us to start downloading:
			final AlertDialog dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setIcon(R.drawable.icon_launcher)
			.setTitle(R.string.need_to_download_title)
			.setMessage(getString(R.string.need_to_download_over_cellular_message,getSizeString(unit.UnitSize)))
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					UnitsProvider.getInstance().downloadUnit(unit.Id);
					setSelectedUnit(unit.Id);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
			dialog.show();
		}
	}
    @Override
    protected void onUserClickedPrevious() {
    	// Going back from here returns the home result code to the caller.
    	setResult(MainMenuUiActivity.RESULT_CODE_GO_HOME);
		super.onUserClickedPrevious();
	}

	private void refreshUnits() {
    	// Just in case some other page has download one of the units that we're listing - refresh the data.
    	
    	// Pre-requisites:
    	if (TrainerApplication.getIniter().isInitializationDone()) {

    		String currentTypeFilter = mUnitTypeFilter;
    		String secondCurrentTypeFilter = mUnitSecondaryTypeFilter;
    		UnitMetadata[] allUnits = UnitsProvider.getInstance().getAllUnitMetadata();

    		ArrayList<Long> filteredUnits = new ArrayList<Long>();
    		int previousLevel = -1;
    		boolean freeFlagRaised = false;
    		// Builds the gallery list in the order getAllUnitMetadata() returns units, putting a
    		// divider id before each group. The first free unit gets the single POSITION_FREE
    		// divider, and later free units get none. A non-free unit gets a level divider only
    		// when its Level differs from the last level that got one. Levels are therefore
    		// expected to arrive grouped: a run such as 1,2,1 adds POSITION_BEGINNER twice and
    		// breaks the unique ids that hasStableIds() promises.
    		for (UnitMetadata aUnit : allUnits) {
    			boolean mainRequiredTypeExists = currentTypeFilter.equalsIgnoreCase(aUnit.Type);
    			boolean secondRequiredTypeExists = false;
    			if (secondCurrentTypeFilter != null) {
    				secondRequiredTypeExists = secondCurrentTypeFilter.equalsIgnoreCase(aUnit.Type);
    			}
    			
    			if (mainRequiredTypeExists || secondRequiredTypeExists) {
        			
        			// Unit 0 never gets a divider in front of it, but it is still added to the
        			// list below.
        			if (aUnit.Id != 0) {
        				// The free check comes first, so a free unit never adds a level divider
        				// and never updates previousLevel.
        				if (freeFlagRaised == false && aUnit.Free == true) {
            				freeFlagRaised = true;
            				filteredUnits.add(POSITION_FREE);
            			} else if ((freeFlagRaised && aUnit.Free == true) || previousLevel == aUnit.Level) {
            				// Do not add any dividers this time. Just this same unit.
            				// And so, do nothing in here.
            			} else {
            				// Levels outside 1..4 still update previousLevel but add no divider,
            				// because the switch has no default.
            				previousLevel = aUnit.Level;
            				
            				switch (aUnit.Level) {
                    			case 1:{
                    				filteredUnits.add(POSITION_BEGINNER);
                    				break;
                    			}
                    			case 2:{
                    				filteredUnits.add(POSITION_BASIC);
                    				break;
                    			}
                    			case 3:{
                    				filteredUnits.add(POSITION_INTERMEDIATE);
                    				break;
                    			}
                    			case 4:{
                    				filteredUnits.add(POSITION_ADVANCED);
                    				break;
                    			}
            				}
            			}
        			}
        			
        			SpLog.d(TAG, "Adding unit " + aUnit.Id);
                    filteredUnits.add(aUnit.Id);
    			}
            }
            
            // Replaces the whole id array before notifying the adapter, so the gallery never reads
            // a half-built list.
            mUnitsId = filteredUnits.toArray(new Long[0]);
            // Tell the adapter that the units have been refreshed:
            ImageAdapter adapter = (ImageAdapter)mGallery.getAdapter();
            adapter.unitsRefreshed();
            
            int remainingPosition;
            if (mUnitsId.length > 0) {
            	// Reselects the unit that was selected before the refresh. If that unit is no
            	// longer listed, this falls back to the first real unit, and then to index 0 when
            	// there is none.
            	remainingPosition = getUnitIndexById(mCurrentSelectedUnit);
            	mGallery.setSelection(remainingPosition);
	            setSelectedUnit(mUnitsId[remainingPosition]);
            } else {
	            setSelectedUnit(-1);
	            mLastGallerySelectedItem = null;
            }

    	} else {
    		// The units in here are still not loaded from disk.
    		// Show "please wait" on the UI:
    		mSelectedUnitImage.setImageResource(R.drawable.unit_missing_image); 
    		mSelectedUnitName.setText(R.string.content_catalog_unit_downloading);
    		
    		// Make sure that the download progress is invisible:
    		mUnitOverallScoreLayout.setVisibility(View.INVISIBLE);
    		mDownloadProgress.setVisibility(View.INVISIBLE);
    		mDownloadProgressTitle.setVisibility(View.INVISIBLE);
    		
    		mSelectedUnitLevel.setImageDrawable(null);
	        mUnitActionButton.setEnabled(false);
	        mUnitActionButton.setVisibility(View.INVISIBLE);
	        // Nothing tells this screen when initialization ends, so look again shortly.
	        if (!TrainerApplication.getIniter().isInitializationFailed()) {
	        	mGallery.postDelayed(new Runnable() {
	        		public void run() {
	        			refreshUnits();
	        		}
	        	}, 500);
	        }
    	}

    }
    /**
     * Returns the position of md's id. If md is null, or its id is not listed, returns the first
     * non-negative id instead, or 0 when there is none. That 0 can point at a divider, and the
     * caller passes that divider's id on to setSelectedUnit.
     */
    private int getUnitIndexById(UnitMetadata md) {
		if (md != null) {
			long currentUnitId = md.Id;
	        for (int i = 0; i < mUnitsId.length; i++) { 
	           	// mUnitsId holds Long objects, so this comparison unboxes and compares values, not
	           	// references.
	           	if (mUnitsId[i] == currentUnitId) {
	           		return i;
	           	}
	        }
		} else {
	        // Fallback: the first entry that is a real unit rather than a divider.
	        for (int i = 0; i < mUnitsId.length; i++) { 
	           	if (mUnitsId[i] >= 0) {
	           		return i;
	           	}
	        }
	        // No real unit at all:
	        return 0;
		}
        
        // If no match was found:
        return getUnitIndexById(null);
    }
    private void setSelectedUnit(long unitId) {
    	SpLog.d(TAG, "Selected unit id: " + unitId);
    	mCurrentSelectedUnit = UnitsProvider.getInstance().getUnitMetadata(unitId);

        // Resets the panel to a neutral state first: play button shown, size and score hidden.
        // Each branch below then shows only what its state needs.
        mUnitActionButton.setEnabled(true);
        mUnitActionButton.setImageResource(R.drawable.general_play_icon_wide);
        mUnitActionButton.setVisibility(View.VISIBLE);
        
        mUnitSize.setVisibility(View.INVISIBLE);
        mUnitOverallScoreLayout.setVisibility(View.INVISIBLE);
        if (mCurrentSelectedUnit == null) {
        	// No units to select!!!
            // Reset everything!
    		mSelectedUnitImage.setImageResource(R.drawable.unit_missing_image); 
    		mSelectedUnitName.setText(R.string.no_units_found);
    		mDownloadProgress.setVisibility(View.INVISIBLE);
    		mDownloadProgressTitle.setVisibility(View.INVISIBLE);

    		mSelectedUnitLevel.setImageDrawable(null);
	        mUnitActionButton.setEnabled(false);
	        mUnitActionButton.setVisibility(View.INVISIBLE);
    	} else {
        	// We got a selected unit. Show everything!
            
    		// NOTE:
    		// There is the risk that the poster was not downloaded yet, so...
            // ...if that happens, once the download of the poster will be completed, the
            // onPosterDownloaded() will be called, 
            // which if the current selected unit is the one that was downloaded, it i will be capturing this in there, 
            // and just afterwards will force the "setSelectedUnit()" method to re-run.
    		UiTools.setUnitPosterImage(mSelectedUnitImage, mCurrentSelectedUnit);
    		
    		mSelectedUnitName.setText(mCurrentSelectedUnit.Name);
    		mSelectedUnitLevel.setImageResource(mCurrentSelectedUnit.LevelResourceId);
        	// A locally stored unit is handled first, so a unit that is also flagged as
        	// downloading still shows its scores and the play button.
        	if (mCurrentSelectedUnit.isLocallyStoredUnit()) {
        		// Great! This Unit is locally stored.
        		// Just make sure that the download progress-status is hidden:
        		mDownloadProgress.setVisibility(View.INVISIBLE);
        		mDownloadProgressTitle.setVisibility(View.INVISIBLE);
        		
        		// Calculate the unit's average score: 
	        	setAverageScoreForUnit(mCurrentSelectedUnit, mUnitOverallScoreLayout, mUnitScoreText, mUnitScoreImage, mUnitCoverageImage, mCoveredText);
	        	
        	} else if (UnitsProvider.getInstance().isUnitDownloading(mCurrentSelectedUnit.Id)) {

        		// Unit download is in progress.
        		// Let's just show its status:
        		UnitsProvider.DownloadingUnit downloading = UnitsProvider.getInstance().getUnitAtDownloading(mCurrentSelectedUnit.Id); 
        		
        		// A negative total means the item count is not known yet. The bar and title keep
        		// whatever visibility they had, and the action button keeps the play icon.
        		if (downloading.getTotalItemsToDownload() >= 0) {
            		mUnitActionButton.setImageResource(R.drawable.general_pause_icon_wide);
        			
        			mDownloadProgress.setVisibility(View.VISIBLE);
        			// The bar's maximum is 10% above the item count, truncated to int, so it does
        			// not look full until the download finishes. For 20 items the maximum is 22,
        			// so 20 downloaded shows about 91%. For 5 items 5.5 truncates to 5, so the bar
        			// fills completely.
        			mDownloadProgress.setMax((int)(downloading.getTotalItemsToDownload() * 1.1F));
        			mDownloadProgress.setProgress(downloading.getItemsDownloaded());

        			mDownloadProgressTitle.setVisibility(View.VISIBLE);
            		if (downloading.getItemsDownloaded() > 0) {
            			mDownloadProgressTitle.setText("Downloading...");
            		} else {
            			mDownloadProgressTitle.setText("Pending...");
            		}
        		}
        		
        	
        	} else {
        		// OK, so this unit is not local-stored, and we are also not downloading it.
        		// Maybe we have purchased this unit and are waiting for the user to start downloading it,
        		// or maybe this is a brand new unit that was never downloaded, and so the user shouldn't simply start playing it...
        		// Present the user with the proper UI about such a unit:
        		
        		mDownloadProgress.setVisibility(View.INVISIBLE);
        		mDownloadProgressTitle.setVisibility(View.INVISIBLE);
        		mUnitSize.setVisibility(View.VISIBLE);
        		
        		int actionIconResId;
        		String unitSizeText;
        		// Free or licensed units show a download icon and their size. Other units show a
        		// buy icon and no size.
        		if (mCurrentSelectedUnit.Free || isUnitLicensed(mCurrentSelectedUnit.Id)) {
            		actionIconResId = R.drawable.general_download_icon_wide;
        			unitSizeText = getSizeString(mCurrentSelectedUnit.UnitSize);
        		} else {
            		actionIconResId = R.drawable.general_buy_icon_wide;
            		unitSizeText = "";
        		}
        		mUnitActionButton.setImageResource(actionIconResId);
    			mUnitSize.setText(unitSizeText);
        	}
    	}
    }
    
    /**
     * Static, and shared by the detail panel and the gallery thumbnails. Any view argument may be
     * null and is then left untouched; the thumbnails pass null for the layout and both text
     * views.
     */
    private static void setAverageScoreForUnit(UnitMetadata md, View scoresLayout, View imViewScoreText, ImageView imViewUnitScore, ImageView imViewCoverage, View imViewCoverageText) {
    	Unit unit = UnitsProvider.getInstance().retreiveReadyUnit(md.Id); // load from storage
    	// Hide/show score and coverage
    	if (unit == null || !(unit.SupportsCoverage || unit.SupportsLastScore)) {
    		// No need to show scores/coverage for this unit
    		if (scoresLayout != null) {
    			scoresLayout.setVisibility(View.INVISIBLE);
    		}
    	} else {
    		if (scoresLayout != null) {
    			scoresLayout.setVisibility(View.VISIBLE);
    		}
    		if (imViewScoreText != null) {
    			imViewScoreText.setVisibility(unit.SupportsLastScore ? View.VISIBLE : View.INVISIBLE);
    		}
    		if (imViewUnitScore != null) {
    			imViewUnitScore.setVisibility(unit.SupportsLastScore ? View.VISIBLE: View.INVISIBLE);
    		}
    		if (imViewCoverageText != null) {
    			imViewCoverageText.setVisibility(unit.SupportsCoverage ? View.VISIBLE : View.INVISIBLE);
    		}
    		if (imViewCoverage != null) {
    			imViewCoverage.setVisibility(unit.SupportsCoverage ? View.VISIBLE : View.INVISIBLE);
    		}
    	}
    	
    	int imageResIdForScore;
    	int imageResIdForCoverage;
    	
    	// Set Score/coverage icons
    	if (md.Id == 0) {
    		// No score/coverage images for unit 0
    		imageResIdForScore = -1;
    		// Unit 0 gets -1 for both images. That fails the > 0 tests below, so both images are
    		// cleared.
    		imageResIdForCoverage = -1;
    	} else {
	        // Get the unit's score (that's just the one that the user currently sees as an "average score"):
	        UnitOverallScore score = TrainerApplication.getSessionsScoresStorage().getUnitOverallScore(md);
	        // Set the correct score image for this unit:
	        int unitAverageScore = Math.round(score.getUnitScore());
	        // The average is rounded before the switch. For example 1.4 rounds to 1 and shows low,
	        // 1.5 rounds to 2 and shows medium, 2.6 rounds to 3 and shows high. -1 means the unit
	        // has not been scored yet.
	        switch (unitAverageScore) {
	        	case -1://not scored yet!
	        		imageResIdForScore = R.drawable.unit_average_score_none;
	        		break;
	        	case 0:
	        	case 1:
	        		imageResIdForScore = R.drawable.unit_average_score_low;
	        		break;
	        	case 2:
	        		imageResIdForScore = R.drawable.unit_average_score_med;
	        		break;
	        	default:
	        		imageResIdForScore = R.drawable.unit_average_score_high;
	        		break;
	        }
	        imageResIdForCoverage = ScoreUtilities.getHorizontalCoverageDrawableResId(score.getUnitCoverage());
       }
    	
    	if (imViewUnitScore != null) {
    		// Only positive resource ids are set; anything else clears the image.
    		if (imageResIdForScore>0) {
    			imViewUnitScore.setImageResource(imageResIdForScore);
    		} else {
        		imViewUnitScore.setImageDrawable(null);
        	}
    	}
    	
    	if (imViewCoverage != null) {
        	if (imageResIdForCoverage>0) {
        		imViewCoverage.setImageResource(imageResIdForCoverage);
        	} else {
        		imViewCoverage.setImageDrawable(null);
        	}
    	}
    }

	private boolean isUnitLicensed(long unitId) {
		SpLog.d(TAG,"Checking if unit ID " + unitId + " is licensed...");
		Set<Long> licensedUnits = TrainerApplication.getUserData().getLicensedUnits();
		// Returns false when there is no licensed-unit set at all.
		return licensedUnits != null ? licensedUnits.contains(unitId) : false;
	}
	private String getSizeString(double size) {
		int sizePostfixId = 0;
		String[] postFix = getResources().getStringArray(R.array.size_postfix_values);
		// Scales by 1000 until the value is 0.9 or below. For example 2,500,000 becomes 2.5 and
		// uses postfix index 2, while 900 stays "900.0" with index 0. The postfix array needs one
		// entry per step taken.
		while ((size / 1000.0) > 0.9) {
			size /= 1000.0;
			sizePostfixId++;
		}
		
		// One decimal place, formatted with the default locale's decimal separator.
		return String.format("%.1f %s",size,postFix[sizePostfixId]);
	}
	

    @Override
    protected void onPause() {
        super.onPause();
        if (mSpinner!=null) {
        	mSpinner.dismiss();
        }
        // Clears the field as well, so a worker thread that finishes later finds no spinner to
        // dismiss.
        mSpinner = null;
		TrainerApplication.getDownloader().removeUnitDownloadStatusListener(this);
    	TrainerApplication.getDownloader().removeUnitPosterDownloadStatusListener(this);
    }
    
    private void onUserClickedAction() {
    	SpLog.d(TAG,"User pressed ACTION");
    	if (mCurrentSelectedUnit != null) {
    		if (mCurrentSelectedUnit.isLocallyStoredUnit()) {
    			// No need to ask for a 3G or WiFi network, we already have the unit stored here:
	    		startCurrentSelectedUnit();
	    	
    		} else {//Unit is "on-line". It that it FREE or paid for?
	    		// Only free or licensed units get past this point, and only they can be downloaded
	    		// or cancelled.
	    		if (!mCurrentSelectedUnit.Free && !isUnitLicensed(mCurrentSelectedUnit.Id)) {
	    			// FreeUser tries to download a unit that should be bought:
	    			onUserClickedBuy(mCurrentSelectedUnit);
	    		} else {
	    			// A "joyful" unit. Check if it is currently being downloaded?
	    			if (UnitsProvider.getInstance().isUnitDownloading(mCurrentSelectedUnit.Id)) {
	    				// If the user clicked on a unit which is in the process of downloading - it means that the user wants to cancel the download:
	    				SpLog.i(TAG, "User requested to cancel the download of unit " + mCurrentSelectedUnit.Id);
	    				// Clicking the action button while a unit downloads cancels the download;
	    				// the pause icon shown during download reflects this.
	    				UnitsProvider.getInstance().cancelDownloadUnit(mCurrentSelectedUnit.Id);

	    			} else {
		    			// Not currently downloading. But it's ok to ask to start downloading this unit:
		    			startDownloadingUnit(mCurrentSelectedUnit);
	    			}
	    		}
	    	}
    	}
    }
	private void onUserClickedBuy(UnitMetadata md) {
		// show a CTA for this unit
		UiTools.showProductActivity(this, md.Id);
	}

    
    private void startCurrentSelectedUnit() {
    	Unit unit = UnitsProvider.getInstance().retreiveReadyUnit(mCurrentSelectedUnit.Id);

		if (unit == null) {
	        PopupsCreator.showPopup(this, getText(R.string.error_oops_title), "Something is wrong with the unit's data. Please download it again.", PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON, 
	        		new PopupsCreator.OnPopupClosedListener() {
	        	@Override
				public void onPopupClosed(int buttonClicked) {
	        		// Refresh the UI of the selected unit:
	        		setSelectedUnit(mCurrentSelectedUnit.Id);
				}
	        });
			
    	} else {
	    	
	    	Intent goExercise = UnitFlowStrategyFactory.getStrategy(unit.Metadata.Type).constructNodes(unit.Metadata.Id, getApplicationContext());
	    	if (goExercise != null) {
	    		SpLog.d(TAG, "Will start unit " + mCurrentSelectedUnit.Id + " with intent " + goExercise);
	    		// Check if there are already any images that I need to "wink":
	    		int NORMAL_ID = getIntent().getIntExtra("KEY_PROGRESS_WINK_NORMAL_ID", 0);
	    		int WINK_ID = getIntent().getIntExtra("KEY_PROGRESS_WINK_WINK_ID", 0);
	    		// The wink ids are forwarded only when both are nonzero. They are copied onto
	    		// every intent in the FLOW_NEXT chain, not just the first one.
	    		if (NORMAL_ID!=0 && WINK_ID!=0) {
	    			Intent nextLevel = goExercise;
	    			while (nextLevel!=null) {
	    				SpLog.d(TAG, "Adding wink data to intent: " + nextLevel);
	    				nextLevel.putExtra("KEY_PROGRESS_WINK_NORMAL_ID", NORMAL_ID);
	    				nextLevel.putExtra("KEY_PROGRESS_WINK_WINK_ID", WINK_ID);
	    				nextLevel = (Intent) nextLevel.getParcelableExtra("FLOW_NEXT");
	    			}
	    		}
	    		
	    		// Request code 1; the flow's result returns to this activity.
	    		startActivityForResult(goExercise,1);
	    	}
    	}
    }
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, MENU_DELETE_ITEM, 0, R.string.delete_unit).setIcon(android.R.drawable.ic_menu_delete);
    	menu.add(0, MENU_REFRESH_ITEM, 0, R.string.refresh_units).setIcon(android.R.drawable.ic_menu_revert);
    	menu.add(0, MENU_DOWNLOAD_ALL_UNITS, 0, R.string.download_all_units).setIcon(android.R.drawable.ic_menu_save);
    	
    	return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	// Delete reports the item as handled. Refresh and download-all fall through and return
        	// false.
        	case MENU_DELETE_ITEM:
        		deleteSelectedUnit();
        		return true;
        	
        	case MENU_REFRESH_ITEM:
        		reloadUnitsFromServer();
        		break;
        	
        	case MENU_DOWNLOAD_ALL_UNITS:
        		downloadAllPossibleUnits();
        		break;
        }
        return false;
    }


    private void downloadAllPossibleUnits() {
		// Ask the user if he wants us to start downloading the entire catalog:
    	int rid;
    	if (Utils.isOnWifiNetwork(getApplicationContext()) ) {
    		rid = R.string.need_to_download_all_message;
    	} else {
    		rid = R.string.need_to_download_all_over_cellular_message; 
    	}
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setIcon(R.drawable.icon_launcher)
			.setTitle(R.string.need_to_download_title)
			.setMessage(rid)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Runs the loop off the UI thread. Units already stored locally are skipped,
					// and only free or licensed units are queued.
					new Thread() {
						public void run() {
							super.run();
		
							UnitsProvider unitsProvider = UnitsProvider.getInstance();
							UnitMetadata[] allUnits = unitsProvider.getAllUnitMetadata();
							Set<Long> licensedUnitsSet = TrainerApplication.getUserData().getLicensedUnits();
							
							SpLog.i(TAG,"User requested to download the entire catalog! I have %d total units and %d licensed units, I'll download only licensed.",
									allUnits.length,licensedUnitsSet.size());
							

							for (UnitMetadata aUnit : allUnits) {
								// Make sure that we don't already have this unit:
								if (aUnit.isLocallyStoredUnit() == false) {
									if (aUnit.Free || licensedUnitsSet.contains(aUnit.Id)) {
									// Start tring to download this unit:
									SpLog.i(TAG,"Starting to download unit %d...",aUnit.Id);
									
									unitsProvider.downloadUnit(aUnit.Id);	
									}
								}
							}

						}
					}.start();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
		dialog.show();
    	
    }
	private void reloadUnitsFromServer(){
		// Show spinner:
    	mSpinner = PopupsCreator.createSpinnerDialog(this, "", getText(R.string.content_reloading_units));
    	mSpinner.show();


		new Thread() {
			public void run() {
				super.run();

				boolean updated = false;
				try {
			    	SpLog.d(TAG, "Resetting data...");
			    	// Clears license, session data and the unit list before re-authenticating, so
			    	// nothing stale remains if the server call succeeds.
			    	VelbeTecSQLiteConnection db = (VelbeTecSQLiteConnection)TrainerApplication.getLmsConnector().getUserData();
			    	db.clearLicenseData();
			    	db.clearLmsSessionData();
			    	// Finally, clear the units:
			    	db.setUnitsMetadata("0", null);
	        		
	        		// Re-authenticate us to the server:
	        		LmsConnector lms = TrainerApplication.getLmsConnector();
	        		updated = lms.ensureAuthenticatedForLmsSessionId();
	        		
	        		// A license is requested only after authentication reports success.
	        		if (updated) {
	        			lms.requestLicense();
	        		}
				} catch (FailedLmsServiceCallException e) {
					updated = false;
					e.printStackTrace();
					
					// Any failure closes this screen with RESULT_OK, called from this worker
					// thread.
					setResult(Activity.RESULT_OK);
					finish();
				} catch (Exception ex) {
					updated = false;
					ex.printStackTrace();

					setResult(Activity.RESULT_OK);
					finish();
				} finally {
					// The spinner is always dismissed on the UI thread; the list is rebuilt only
					// when the reload succeeded.
					final boolean finalSuccess = updated;
					runOnUiThread(new Runnable() {
						public void run() {
							if (mSpinner!=null) {
								mSpinner.dismiss();
							}
							mSpinner = null;
							if (finalSuccess) {
								refreshUnits();
							}
						}
					});
		    	}
			}
		}.start();
	}
	private void deleteSelectedUnit(){
		if(mCurrentSelectedUnit == null) {
			// No unit selected:
			SpLog.w(TAG, "No unit selected. Nothing to delete.");
			return;
		}
		if(!mCurrentSelectedUnit.isLocallyStoredUnit()){
			// Something is wrong. 
			SpLog.w(TAG, "Unit " + mCurrentSelectedUnit.Id + " is not stored locally. Will not delete it!");
			return;
		}
		
		// Unit 0 is never deleted; its local data is kept.
		if (mCurrentSelectedUnit.Id == 0) {
			SpLog.w(TAG, "Can not delete protected units (like Welcome and TOEIC)");
			return;
		}
		
		// Show spinner:
    	mSpinner = PopupsCreator.createSpinnerDialog(this, "", getText(R.string.content_deleting_unit));
    	mSpinner.show();

		new Thread() {
			public void run() {
				super.run();
				try{
					UnitsProvider.getInstance().deleteLocalUnitData(mCurrentSelectedUnit);	
				} finally {
					// The list is refreshed and the spinner dismissed even if the delete threw.
					runOnUiThread(new Runnable() {
						public void run() {
							refreshUnits();
							if (mSpinner!=null) {
								mSpinner.dismiss();
							}
							mSpinner = null;
						}
					});
				}
			}
		}.start();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Both purchase dialogs are built with empty plan and biller lists.
        switch(id) {
	        case DIALOG_SELECT_PURCHASE_PLAN: // Display a Popup to select a PurchasePlan:
	        	dialog = UiTools.createBuyPlansSelectionDialog(null,this,new PurchasePlan[0], null);
	        	break;

	        case DIALOG_SELECT_BILLER: // Display a Popup to select a Biller:
	        	dialog = UiTools.createBuyOptionsDialog(null,this,new ArrayList<>());
	        	break;
	        

	        default:
	        	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
	
	// A handler for the UnitDownloadStatusListener events
	@Override public void onUnitDownloaded(final UnitMetadata unitMetadata) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Download callbacks may arrive off the UI thread, so all of them post their UI
				// work with runOnUiThread.
				if (unitMetadata.equals(mCurrentSelectedUnit)) {
					// The unit that we have just finished to download was also the one selected.
					// Show the proper UI about it! ('Play' button, that sort of things...)
					setSelectedUnit(mCurrentSelectedUnit.Id);
				}
				// Tell the adapter that the units have been refreshed:
		        ImageAdapter adapter = (ImageAdapter)mGallery.getAdapter();
		        adapter.unitsRefreshed();
			}
		});
	}
	@Override
	public void onUnitDownloadCanceled(final UnitMetadata unitMetadata) {
		SpLog.d(TAG, "Unit download has been cancaled. Id: " + unitMetadata.Id);
		runOnUiThread(new Runnable() {
			public void run() {
				if (unitMetadata.equals(mCurrentSelectedUnit)) {
					// This was probably also the unit that was selected:
					setSelectedUnit(mCurrentSelectedUnit.Id);
					// Cancel its progress bar:
					mDownloadProgressTitle.setVisibility(View.INVISIBLE);
		    		// This runs after setSelectedUnit(), so the progress bar ends up hidden
		    		// whatever that call showed.
		    		mDownloadProgress.setVisibility(View.INVISIBLE);
		    		mDownloadProgress.setMax(1);
		    		mDownloadProgress.setProgress(0);
				}
				// Tell the adapter that the units have been refreshed:
		        ImageAdapter adapter = (ImageAdapter)mGallery.getAdapter();
		        adapter.unitsRefreshed();
			}
		});
	}
	@Override
	public void onUnitDownloadFailed(final UnitMetadata unitMetadata, final Exception failureException) {
		SpLog.d(TAG, "Unit download has failed!!! Error:" + failureException);
		runOnUiThread(new Runnable() {
			public void run() {
				if (unitMetadata.equals(mCurrentSelectedUnit)) {
					// This was probably also the unit that was selected:
					setSelectedUnit(mCurrentSelectedUnit.Id);
					// Cancel its progress bar:
					mDownloadProgressTitle.setVisibility(View.INVISIBLE);
		    		mDownloadProgress.setVisibility(View.INVISIBLE);
		    		mDownloadProgress.setMax(1);
		    		mDownloadProgress.setProgress(0);
				}
				// Tell the adapter that the units have been refreshed:
		        ImageAdapter adapter = (ImageAdapter)mGallery.getAdapter();
		        adapter.unitsRefreshed();
		        String msg;
		        // Maps known server error codes to messages. Any other code is shown with its
		        // number.
		        if(failureException instanceof FailedLmsServiceCallException){
		        	FailedLmsServiceCallException lmsError = (FailedLmsServiceCallException) failureException;
		        	switch(lmsError.getLmsErrorCode()){
	        			case LmsErrorCodes.ERROR_License_Expired:{
	        		        msg = "Your Application license has expired!\nObtain a new license.";
	        				break;
	        			}
	        			case LmsErrorCodes.ERROR_License_is_stale:{
	        		        msg = "Your Application license was deleted!\nObtain a new license.";
	        				break;
	        			}
	        			case LmsErrorCodes.ERROR_Unit_does_not_exist:{
		        	        msg = "This unit does not exist anymore.\nSelect another.";
	        				break;
	        			}
	        			case LmsErrorCodes.ERROR_user_device_does_not_have_a_version_for_this_unit:{
	        		        msg = "There is no version for this unit which is compatible with your device.\nSelect a different one.";
	        				break;
	        			}
	        			case LmsErrorCodes.ERROR_user_license_does_not_include_this_unit:{
		        	        msg = "Your license does not include this unit.\nEither select a different unit, or purchase this unit.";
	        				break;
	        			}
	        			default:{
	        		        msg = "Server has disallowed download.\nContact support. Error code:"+lmsError.getLmsErrorCode();
	        			}
		        	}
		        } else {
		        	msg = "Could not download this unit.\nTry later."; 
		        }
		       
		        
		        // Finally - show the popup:
		        PopupsCreator.showPopup(ContentCatalogUiActivity.this, 
		        		getText(R.string.error_oops_title), 
		        		msg, 
		        		PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON);		        
			}
		});
	}
	@Override
	public void onUnitDownloadProgressTick(final UnitMetadata unitMetadata, final int itemsDownloaded, final int itemsToDownload) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (unitMetadata.equals(mCurrentSelectedUnit)) {
					// This was probably also the unit that was selected:
					if (itemsDownloaded == 0) {
	            		mUnitActionButton.setImageResource(R.drawable.general_pause_icon_wide);
	            		mUnitActionButton.setEnabled(true);

	            		mDownloadProgress.setVisibility(View.VISIBLE);
	        			mDownloadProgress.setMax((int)(itemsToDownload * 1.1F));
	        			mDownloadProgressTitle.setVisibility(View.VISIBLE);
	        			mDownloadProgressTitle.setText("Downloading...");
					}
        			// Every tick updates the bar for the selected unit. The one-time setup happens
        			// only on the first tick, when itemsDownloaded is 0.
        			mDownloadProgress.setProgress(itemsDownloaded);
				} 
				// The gallery is rebuilt only on the first tick, so the thumbnail switches to its
				// downloading layout without redrawing on every tick.
				if (itemsDownloaded == 0) {
					// Tell the adapter that the units have been refreshed:
		            ImageAdapter adapter = (ImageAdapter)mGallery.getAdapter();
		            adapter.unitsRefreshed();
				}
			}
		});
	}
	@Override
	public void onPosterDownloaded(final UnitMetadata unitMetadata) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Re-running the selection picks up the poster that was missing when the unit was
				// first shown.
				if (mCurrentSelectedUnit != null && unitMetadata.equals(mCurrentSelectedUnit)) {
					// This was also the unit that was selected!
					// Re-run the selection code for this specific unit (which would now be able to retrieve the YET-NOT_EXISTED poster...)
					setSelectedUnit(mCurrentSelectedUnit.Id);
				}
				// Tell the adapter that the units (and their posters) have been refreshed:
		        ImageAdapter adapter = (ImageAdapter)mGallery.getAdapter();
		        adapter.unitsRefreshed();
			}
		});
	}
	@Override
	public void onPosterDownloadedFailed(UnitMetadata unitMetadata, Exception ex) {}

}
