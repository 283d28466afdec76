/*
 * Renders a home-screen list widget that switches between a list of notes and a single text,
 * marker, audio or photo item, and keeps each widget's stored data in step with its lifetime.
 * Broadcasts reach onReceive, which forwards most actions to the nested UpdateService; that worker
 * thread builds or changes RemoteViews and pushes them with AppWidgetManager. The static maps WD
 * and RV cache each widget's design and last RemoteViews by widget id, so later actions such as a
 * click, scroll or play only change a few views on the cached copy. update must run for a widget
 * first, because it fills both maps and sets the list adapter, the click template and the edit
 * intents. onDeleted removes a widget's database rows, files, preferences and notification.
 */
package com.pelritix.whiteboardpro.widgets;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.pelritix.whiteboardpro.DrawBoard;
import com.pelritix.whiteboardpro.R;
import com.pelritix.whiteboardpro.VoiceRecognition;
import com.pelritix.whiteboardpro.WhiteboardDb;
import com.pelritix.whiteboardpro.WhiteboardEdit;
import com.pelritix.whiteboardpro.WhiteboardEditTrans;
import com.pelritix.whiteboardpro.WhiteboardPhotoFragment;
import com.pelritix.whiteboardpro.WhiteboardRecordFragment;
import com.pelritix.whiteboardpro.WhiteboardUtils;
import com.pelritix.whiteboardpro.classic.WhiteboardPaintClassic;
import com.pelritix.whiteboardpro.classic.WhiteboardPaintClassicTrans;
import com.pelritix.whiteboardpro.classic.WhiteboardTextClassic;
import com.pelritix.whiteboardpro.classic.WhiteboardTextClassicTrans;
import com.pelritix.whiteboardpro.settings.SettingsGeneralFrag;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WidgetList extends AppWidgetProvider {
	/**
	 * Size value passed to createNote, to the background DrawBoard, and as the wsize extra to the
	 * edit and voice activities.
	 */
	public static final int WIDGET_SIZE = 100;
	
	/**
	 * Action strings. LIST and CLICK come back through the receiver. The scroll, play and stop
	 * buttons target UpdateService directly through PendingIntent.getService.
	 */
	public static String LIST_ACTION = "com.pelritix.whiteboardpro.widgets.LIST";
	public static String CLICK_ACTION = "com.pelritix.whiteboardpro.widgets.CLICK";
	public static String SCROLL_UP = "com.pelritix.whiteboardpro.widgets.SCROLLUP";
	public static String SCROLL_DOWN = "com.pelritix.whiteboardpro.widgets.SCROLLDOWN";
	public static String PLAY_ACTION = "com.pelritix.whiteboardpro.widgets.PLAY";
	public static String STOP_ACTION = "com.pelritix.whiteboardpro.widgets.STOP";
	
	/**
	 * Extra keys read from an item's click intent. The text, marker and audio extras decide which
	 * single-item view is shown.
	 */
	public static String NAME_ID = "com.pelritix.whiteboardpro.widgets.NAME";
	public static String TEXT_ID = "com.pelritix.whiteboardpro.widgets.TEXT";
	public static String MARKER_ID = "com.pelritix.whiteboardpro.widgets.MARKER";
	public static String AUDIO_ID = "com.pelritix.whiteboardpro.widgets.AUDIO";
	public static String PHOTO_ID = "com.pelritix.whiteboardpro.widgets.PHOTO";
	public static String ROW_ID = "com.pelritix.whiteboardpro.widgets.ID";
	
	public static final String MANUAL_UPDATE = "com.pelritix.whiteboardpro.UPDATE_WIDGET";
	public static final String VOICE_UPDATE = "com.pelritix.whiteboardpro.VOICE_UPDATE";
	public static final String AUTO_UPDATE = "com.pelritix.whiteboardpro.AUTO";
	/**
	 * Passed to the IntentService constructor as the name of its worker thread.
	 */
	public static final String UPDATE_SERVICE = "WidgetList$UpdateService";
	
	/**
	 * Cache of WidgetDesign per widget id. It is filled in update and read through getWD. Entries
	 * are never removed in this class.
	 */
	public static Map<Integer, WidgetDesign> WD = new HashMap<Integer, WidgetDesign>();
	/**
	 * Last RemoteViews built for each widget id. Partial updates change this object and push it
	 * again, so earlier settings such as the adapter and the pending intents carry over.
	 */
	public static Map<Integer, RemoteViews> RV = new HashMap<Integer, RemoteViews>();
	
	/**
	 * Set on every refresh. The next scroll then starts from the top of the note, not from the
	 * saved head, and clears the flag.
	 */
	public static boolean new_note = false;
	
    /**
     * Forwards widget actions to UpdateService, so the database and file work runs off the main
     * thread. The service gets either the whole incoming extras or only the widget id, depending
     * on the action.
     */
    public void onReceive(Context ctx, Intent intent) {
    	
        String action = intent.getAction();
        // A missing widget id reads as 0, not as INVALID_APPWIDGET_ID.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        
        // Sets new_note before the refresh, so a scroll that follows starts at the note's head.
        if (action.equals(MANUAL_UPDATE)) {
        	WidgetList.new_note = true;
        	Intent i = new Intent(ctx, UpdateService.class);
        	i.setAction(MANUAL_UPDATE);
        	i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	ctx.startService(i);
        }
        else if (action.equals(CLICK_ACTION) || action.equals(LIST_ACTION)) {
        	Intent i = new Intent(ctx, UpdateService.class);
        	i.setAction(action);
        	i.putExtras(intent);
        	ctx.startService(i);
        }
        else if (action.equals(STOP_ACTION)) {
        	Intent i = new Intent(ctx, UpdateService.class);
        	i.setAction(action);
        	i.putExtras(intent);
        	ctx.startService(i);
        }
        else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
        	Intent i = new Intent(ctx, UpdateService.class);
        	i.setAction("com.pelritix.whiteboardpro.HIDE_WIDGET");
        	i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	ctx.startService(i);
        }
        else if (action.equals(VOICE_UPDATE)) {
        	Intent i = new Intent(ctx, UpdateService.class);
        	i.setAction(VOICE_UPDATE);
        	i.putExtras(intent);
        	ctx.startService(i);
        }
        else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
        	if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        		this.onDeleted(ctx, new int[] { appWidgetId });
        	}
        }
        super.onReceive(ctx, intent);
    }
    
    /**
     * Removes everything stored for each deleted widget id: photo rows and folders, audio, the
     * board image files, the note row, the marker images and rows, checklist and text rows,
     * per-widget preferences and the notification. The database stays open over the whole loop and
     * is closed once at the end.
     */
    public void onDeleted(Context context, int[] id) {
        WhiteboardDb db = new WhiteboardDb(context);
        
        db.open();
        int link_wid = -1;
        
        for (int i = 0; i < id.length; i++) {
	        int wid = id[i];
	        
	        Cursor c = db.fetchNote(wid);
	        // With no note row for this id, the method closes the cursor and the database and
	        // returns, and the ids after this one are not handled.
	        if (c.getCount() == 0) {
	        	c.close();
	        	db.close();
	        	return;
	        }
	        
	        // Photo rows go first, then the photo and audio files kept by the fragments for this
	        // widget.
	        db.deleteAllPhoto(wid);
	        
	        //delete photos, audio, audio widget settings on card
	        WhiteboardPhotoFragment.deleteAllPhoto(wid);
	        WhiteboardRecordFragment.deleteAllAudio(wid);
	        
	        // The board image is removed from external and internal storage, along with the saved
	        // original image named after the widget id.
	        String path = c.getString(c.getColumnIndexOrThrow("path"));
			WhiteboardUtils.deleteExternalFile(path);
			WhiteboardUtils.deleteInternalFile(context, path);
	        WhiteboardUtils.deleteExternalFile("Orig_Image_" + wid + ".png");
	        
	        db.deleteNote(wid);
	        
	        c.close();
	        // The marker image paths must be read before deleteAllMarker drops the rows that hold
	        // them.
	        c = db.fetchAllMarker(wid);
	        c.moveToFirst();
	        while (c.isAfterLast() == false) {
	        	String mpath = c.getString(c.getColumnIndexOrThrow("mpath"));
	        	WhiteboardUtils.deleteExternalFile(mpath);
	        	WhiteboardUtils.deleteInternalFile(context, mpath);

	            c.moveToNext();
	        }
	        
	        db.deleteAllMarker(wid);
	        
	        db.deleteALLChecklist(wid);
	        db.deleteAllText(wid);
	        
	        c.close();
	        
	        //Delete preferences associated with widget id (edit)
			SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);
		    SharedPreferences.Editor editor = settings.edit();
		    
		    int link_wsize = 0;
		    // A widget linked to another stores LINK_WID_ and LINK_WSIZE_ keys under both ids.
		    // Both sides are removed, and the partner widget is redrawn when its saved size is
		    // above 0, so it no longer shows the link.
		    if ((link_wid = settings.getInt("LINK_WID_" + wid, -1)) > -1) {
		    	link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
		    	
		    	editor.remove("LINK_WID_" + wid);
		    	editor.remove("LINK_WID_" + link_wid);
		    	editor.remove("LINK_WSIZE_" + wid);
		    	editor.remove("LINK_WSIZE_" + link_wid);
		    	editor.remove("LINK_PRIMARY_" + wid);
		    	editor.remove("LINK_PRIMARY_" + link_wid);
		    	
		    	if (link_wsize > 0)
		    		WhiteboardUtils.updateWidgets(context, link_wid, link_wsize);
		    }
		    
		    // Removes the scroll head, the selected text and marker ids and the edit keys, all
		    // keyed by this widget id. commit writes them before the notification is cancelled.
		    editor.remove("Note Head" + wid);
		    editor.remove("Text Head" + wid);
		    editor.remove("TEXT_SELECT_" + wid);
		    editor.remove("Marker Head" + wid);
		    editor.remove("MARKER_SELECT_" + wid);
		    editor.remove("GLOBAL_EDIT_" + wid);
		    editor.commit();
		    
		    String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) context.getSystemService(ns);
			// The notification id for a widget is its id plus 2, so widget 7 uses notification 9.
			nm.cancel(wid + 2);
        }
		
		db.close();
    }

    /**
     * A system refresh marks new_note and hands all the ids to the service as an int array under
     * the wids extra.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetList.new_note = true;
    	Intent intent = new Intent(context, UpdateService.class);
    	intent.setAction(AUTO_UPDATE);
    	intent.putExtra("com.pelritix.whiteboardpro.wids", appWidgetIds);
    	context.startService(intent);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    /**
     * Handles one intent at a time on a worker thread. It reads and writes the shared WD and RV
     * maps, and sends each RemoteViews to AppWidgetManager.
     */
    public static class UpdateService extends IntentService {
    	/**
    	 * Static player that updateAudio stops if one is set. Nothing in this class assigns it.
    	 */
    	private static MediaPlayer AUDIO_PLAYER;
    	
    	public UpdateService() {
    		super(UPDATE_SERVICE);
    	}
    	
    	@Override
    	public void onCreate() {
    		super.onCreate();
    		// Loads android.os.AsyncTask by name when the service is created. A missing class is
    		// only printed.
    		try {
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
                    e.printStackTrace();
            }
    	}
    	
        /**
         * Dispatches on the action. The audio service is stopped first whenever
         * WidgetListAudioService.wid is above -1, so any action on any widget ends playback, and
         * PLAY then starts it again.
         */
        public void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            
            if (WidgetListAudioService.wid > -1) {
            	//Stop the audio service
            	Intent t = new Intent(UpdateService.this, WidgetListAudioService.class);
            	stopService(t);
            }
            
            if (action.equals(CLICK_ACTION)) {
	            String name = intent.getStringExtra(NAME_ID);
	            String text = intent.getStringExtra(TEXT_ID);
	            String marker = intent.getStringExtra(MARKER_ID);
	            String audio = intent.getStringExtra(AUDIO_ID);
	            String photo = intent.getStringExtra(PHOTO_ID);
	            int id = intent.getIntExtra(ROW_ID, 0);
	            
	            // The item kind is chosen from which extras are null. With text, marker and audio
	            // all null, the photo is shown. With only text and marker null, the audio. With
	            // marker null, the text. With text null, the marker. When both text and marker are
	            // set, nothing changes.
	            if (text == null && marker == null && audio == null) {
	            	//show photo
	            	updatePhoto(UpdateService.this, appWidgetId, name, photo);
	            }
				else if (text == null && marker == null) {
					updateAudio(UpdateService.this, appWidgetId, name, audio);
				}
				else if (marker == null) {
					// The same text goes in as the full note and as the shown part, so the view
					// starts at the top.
					updateText(UpdateService.this, appWidgetId, id, name, text, text);
				}
				else if (text == null) {
					updateMarker(UpdateService.this, appWidgetId, name, marker, id);
				}
            }
            else if (action.equals(LIST_ACTION)) {
            	showList(UpdateService.this, appWidgetId);
            }
			else if (action.equals(AUTO_UPDATE)) {
				update(UpdateService.this, AppWidgetManager.getInstance(UpdateService.this),
						intent.getIntArrayExtra("com.pelritix.whiteboardpro.wids"));
			}
			else if (action.equals(MANUAL_UPDATE)) {
				update(UpdateService.this, AppWidgetManager.getInstance(UpdateService.this),
						new int[] { appWidgetId });
			}
			else if (action.equals(VOICE_UPDATE)) {
				// A voice update carries the recognised note and its text row id under their own
				// keys, and shows it like a clicked text item.
				String name = intent.getStringExtra("com.pelritix.whiteboardpro.name");
				String note = intent.getStringExtra("com.pelritix.whiteboardpro.note");
				int id = intent.getIntExtra("com.pelritix.whiteboardpro.tid", 0);
            	updateText(UpdateService.this, appWidgetId, id, name, note, note);
			}
            else if (action.equals(SCROLL_UP) || action.equals(SCROLL_DOWN)) {
	            scroll(intent);
            }
            else if (action.equals(PLAY_ACTION)) {
            	playAudio(intent);
            }
            else if (action.equals(STOP_ACTION)) {
            	String name = intent.getStringExtra(NAME_ID);
	            String audio = intent.getStringExtra(AUDIO_ID);
            	updateAudio(UpdateService.this, appWidgetId, name, audio);
            }
			else if (action.equals("com.pelritix.whiteboardpro.HIDE_WIDGET")) {
				hideWidget(appWidgetId);
			}
        }
        
        /**
         * Builds the full list layout for each id. It creates the note row with defaults when
         * missing, caches the design in WD and the views in RV, shows the list, and asks the
         * widget manager to reload the list data.
         */
        private void update(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            for (int i = 0; i < appWidgetIds.length; i++) {
                final int wid = appWidgetIds[i];
                // Built before the lookup, then built again once a new row exists, so it reads the
                // values just stored.
                WidgetDesign wd = new WidgetDesign(context, wid);
                
                WhiteboardDb db = new WhiteboardDb(context);
        		db.open();
        		Cursor c = db.fetchNote(wid);
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list);
                rv.setViewVisibility(R.id.widget, View.VISIBLE);
        		
        		//Create a widget if it doesn't exist
                if (c.getCount() == 0) {
                	db.createNote(wid, WIDGET_SIZE);
                	wd = new WidgetDesign(context, wid);
                	
                	//Set default preference values or get them from the saved settings
    				SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);
    				int width = settings.getInt("Width", 0);
    				int height = settings.getInt("Height", 0);
    				
    				wd.color = Color.BLACK;
    				int bcolor = Color.WHITE;
    				int balpha = 255;
    				
    				File[] f = WhiteboardUtils.getSettingsDir().listFiles();
    				// Saved settings apply only when the settings folder holds a file and the
    				// saved Width and Height are both above 0. Only the first file listed is read.
    				if ((f.length > 0) && width > 0 && height > 0) {
    					HashMap<String, String> m = SettingsGeneralFrag.getSettingsMap(f[0].getName());
    					
    					wd.color = SettingsGeneralFrag.getMapInt(m, "TEXT_COLOR_SETTING");
    					wd.size = SettingsGeneralFrag.getMapFloat(m, "TEXT_SIZE_SETTING");
    					wd.top = SettingsGeneralFrag.getMapInt(m, "TEXT_ABOVE_SETTING");
    					wd.homeEdit = SettingsGeneralFrag.getMapInt(m, "HOME_EDIT_SETTING");
    					wd.scroll = SettingsGeneralFrag.getMapInt(m, "TEXT_SCROLL_SETTING");
    					wd.scroll_amount = SettingsGeneralFrag.getMapInt(m, "TEXT_SCROLL_AMOUNT_SETTING");
    					wd.scrollBy = SettingsGeneralFrag.getMapInt(m, "TEXT_SCROLL_BY_SETTING");
    					wd.bullet = SettingsGeneralFrag.getMapString(m, "TEXT_BULLET_SETTING");
    					wd.textAlign = SettingsGeneralFrag.getMapInt(m, "TEXT_ALIGN_SETTING");
    					wd.enableSpeak = SettingsGeneralFrag.getMapInt(m, "TEXT_VOICE_SETTING");
    					wd.enableAudio = SettingsGeneralFrag.getMapInt(m, "AUDIO_BUTTON_SETTING");
    					wd.typeface = SettingsGeneralFrag.getMapInt(m, "TEXT_TYPEFACE_SETTING");
    					wd.textStyle = SettingsGeneralFrag.getMapInt(m, "TEXT_STYLE_SETTING");
    					wd.textStyle = SettingsGeneralFrag.getMapInt(m, "TEXT_STYLE_SETTING");
    					wd.listSort = SettingsGeneralFrag.getMapInt(m, "WIDGET_SORT_SETTING");
    					wd.hiddenTabs = SettingsGeneralFrag.getMapString(m, "HIDDEN_TAB_SETTING");
    					bcolor = SettingsGeneralFrag.getMapInt(m, "BOARD_COLOR_SETTING");
    					balpha = SettingsGeneralFrag.getMapInt(m, "BOARD_ALPHA_SETTING");
    					int boardC = SettingsGeneralFrag.getMapInt(m, "BORDER_COLOR_SETTING");
    					int boardA = SettingsGeneralFrag.getMapInt(m, "BORDER_ALPHA_SETTING");
    					int boardT = SettingsGeneralFrag.getMapInt(m, "BORDER_THICKNESS_SETTING");
    					
    					db.updateNote(wid, wd.size);
    					db.updateNote(wid, wd.color);
    					db.updateTextAlign(wid, wd.textAlign);
    					db.updateTop(wid, wd.top);
    					db.updateEnableSpeak(wid, wd.enableSpeak);
    					db.updateEnableAudio(wid, wd.enableAudio);
    					db.updateTypeface(wid, wd.typeface);
    					db.updateTextStyle(wid, wd.textStyle);
    					db.updateScroll(wid, wd.scroll);
    					db.updateScrollAmount(wid, wd.scroll_amount);
    					db.updateScrollBy(wid, wd.scrollBy);
    					db.updateScrollDelimiter(wid, wd.bullet);
    					db.updateListWidgetSort(wid, wd.listSort);
    					db.updateHiddenTabs(wid, wd.hiddenTabs);
    					db.updateOrientationLock(wid, SettingsGeneralFrag.getMapString(m, "ORIENTATION_LOCK_SETTING"));
    					db.updatePhotoPoint(wid, SettingsGeneralFrag.getMapInt(m, "PHOTO_POINT_SETTING"));
    					db.updateHomeEdit(wid, wd.homeEdit);
    					db.updateGlobalHide(wid, SettingsGeneralFrag.getMapInt(m, "GLOBAL_HIDE_SETTING"));
    					db.updateGlobalBackground(wid, SettingsGeneralFrag.getMapInt(m, "GLOBAL_BACKGROUND_SETTING"));
    					db.updateTempText(wid, SettingsGeneralFrag.getMapInt(m, "TEXT_EDIT_SETTING"));
    					db.updateTempTextColor(wid, SettingsGeneralFrag.getMapInt(m, "TEXT_EDIT_COLOR_SETTING"));
    					db.updateSaveButton(wid, SettingsGeneralFrag.getMapInt(m, "SAVE_BUTTON_SETTING"));
    					db.updateMarkerColor(wid, SettingsGeneralFrag.getMapInt(m, "MARKER_COLOR_SETTING"));
    					db.updateMarkerSize(wid, SettingsGeneralFrag.getMapInt(m, "MARKER_SIZE_SETTING"));
    					db.updateDisplayMarkerToggle(wid, SettingsGeneralFrag.getMapInt(m, "MARKER_TOGGLE_SETTING"));
    					db.updateBoardColor(wid, bcolor);
    					db.updateBoardAlpha(wid, balpha);
    					db.updateBorderColor(wid, boardC);
    					db.updateBorderAlpha(wid, boardA);
    					db.updateBorderRadius(wid, 0);
    					db.updateBorderThickness(wid, boardT);
    					db.updateBoardPath(wid, wd.path);
    				}
    				
    				//Save a default background bitmap
    				DrawBoard d = new DrawBoard(context, 10, 10, WIDGET_SIZE, bcolor,
    						balpha, 0, null);
    				// The default board image is drawn with the chosen board colour and alpha, and
    				// saved for this widget. wd.path then names the image loaded into widget_board
    				// below.
    				wd.path = d.save(wid, "");
    				
    				//Create a .nomedia file in the data directory so the gallery does not find the photos as images
    				File sdCard = Environment.getExternalStorageDirectory();
	    			// The .nomedia file sits in the WhiteboardPro folder on external storage. A
	    			// failure to create it is only printed.
	    			String filename = sdCard + "/" + "WhiteboardPro/";
	    			String filepath = filename + ".nomedia";
	    			try {
						new File(filepath).createNewFile();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
                }
                c.close();
                
                db.close();
                
                // isSet is set on the cached design, for new and existing widgets alike.
                wd.isSet = true;
                WD.put(new Integer(wid), wd);
                
        		// The board image is read from the external folder under the path kept in the
        		// design.
        		rv.setImageViewUri(R.id.widget_board, 
	                	Uri.parse((new File(WhiteboardUtils.getExternalDir(), wd.path)).getAbsolutePath()));
        		
                rv.setTextColor(wd.getTextR(), wd.color);
	            rv.setFloat(wd.getTextR(), "setTextSize", wd.size);
	            
	            // textAlign 0 shows the centred text view. Any other value shows the left-aligned
	            // one. getTextR picks which view takes the colour and size.
	            if (wd.textAlign == 0) {
		            rv.setViewVisibility(R.id.widget_text_left, View.GONE);
		            rv.setViewVisibility(R.id.widget_text_center, View.VISIBLE);
	            }
	            else {
	            	rv.setViewVisibility(R.id.widget_text_center, View.GONE);
	            	rv.setViewVisibility(R.id.widget_text_left, View.VISIBLE);
	            }
	            
	            // hiddenTabs holds letters. T, M, A and P hide the text, marker, audio and photo
	            // headers, so "MP" leaves only the text and audio tabs.
	            if (wd.hiddenTabs.contains("T"))
            		rv.setViewVisibility(R.id.widget_header_list_text_container, View.GONE);
            	else
            		rv.setViewVisibility(R.id.widget_header_list_text_container, View.VISIBLE);
	            if (wd.hiddenTabs.contains("M"))
	            	rv.setViewVisibility(R.id.widget_header_list_marker_container, View.GONE);
	            else
	            	rv.setViewVisibility(R.id.widget_header_list_marker_container, View.VISIBLE);
	            if (wd.hiddenTabs.contains("A"))
	            	rv.setViewVisibility(R.id.widget_header_list_audio_container, View.GONE);
	            else
	            	rv.setViewVisibility(R.id.widget_header_list_audio_container, View.VISIBLE);
	            if (wd.hiddenTabs.contains("P"))
	            	rv.setViewVisibility(R.id.widget_header_list_photo_container, View.GONE);
	            else
	            	rv.setViewVisibility(R.id.widget_header_list_photo_container, View.VISIBLE);
                
				// Here we setup the intent which points to the WidgetListService
			    // which will provide the views for this collection.
				Intent intent = new Intent(context, WidgetListService.class);
			    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			    // When intents are compared, the extras are ignored, so we need to embed the extras
			    // into the data so that the extras will not be ignored.
			    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			    // The list items come from WidgetListService. The widget id in the data Uri gives
			    // each widget its own adapter.
			    rv.setRemoteAdapter(R.id.widget_list, intent);
			    
			    // The empty view is displayed when the collection has no items. It should be a sibling
			    // of the collection view.
			    rv.setEmptyView(R.id.widget_list, R.id.empty_view);
			    
			    // The empty view takes the note's text colour and opens the text editor when
			    // tapped.
			    rv.setTextColor(R.id.empty_view, wd.color);
			    
			    // The pref numbers 1 to 4 stand for the text, marker, audio and photo tabs.
			    // setEditIntent puts the number in the action, so each tab gets its own
			    // PendingIntent.
			    setEditIntent(context, rv, R.id.empty_view, wid, 1, null);
			    setEditIntent(context, rv, R.id.widget_header_list_text, wid, 1, null);
			    setEditIntent(context, rv, R.id.widget_header_list_marker, wid, 2, null);
			    setEditIntent(context, rv, R.id.widget_header_list_audio, wid, 3, null);
			    setEditIntent(context, rv, R.id.widget_header_list_photo, wid, 4, null);
			    
			    // Here we setup the a pending intent template. Individuals items of a collection
			    // cannot setup their own pending intents, instead, the collection as a whole can
			    // setup a pending intent template, and the individual items can set a fillInIntent
			    // to create unique behavior on an item to item basis.
			    Intent onClickIntent = new Intent(context, WidgetList.class);
			    //The whole point about this template is that it doesn't matter exactly
			    //which item has been clicked; all the clicks get passed to the same
			    //broadcast handler, which can retrieve the unique information from the
			    //associated fillInIntent.
			    onClickIntent.setAction(CLICK_ACTION);
			    onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			    // The extras are merged with the user's fill in intent.
			    onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			    // Request code 0 is shared by all widgets, but the data Uri holds this widget's
			    // id, so each widget still gets its own template.
			    PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0,
			            onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			    rv.setPendingIntentTemplate(R.id.widget_list, onClickPendingIntent);
			    
			    Intent refreshIntent = new Intent(context, WidgetList.class);
			    refreshIntent.setAction(LIST_ACTION);
			    refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			    // The back button sends LIST_ACTION, and the widget id is the request code, so
			    // each widget's back button stays distinct.
			    PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, wid, refreshIntent,
			    		PendingIntent.FLAG_UPDATE_CURRENT);
			    
			    rv.setOnClickPendingIntent(R.id.widget_header_view_back, refreshPendingIntent);
			    // The loading view is hidden before the views are cached and shown, so it stays
			    // hidden in every later partial update that reuses them.
			    rv.setViewVisibility(R.id.widget_loading, View.INVISIBLE);
	    		RV.put(new Integer(wid), rv);
			    
			    // showList pushes the finished views to the widget and stores them in RV again.
			    showList(context, wid);
			    
			    // Tell the widget manager to refresh the list data
			    appWidgetManager.notifyAppWidgetViewDataChanged(new int[] {wid}, R.id.widget_list);
            }
        }
        
        /**
         * Returns the cached views for a widget. With none cached, it returns a fresh layout
         * without the adapter or pending intents that update sets, so a later update is needed to
         * make it whole.
         */
        private RemoteViews getRV(Context c, int wid) {
        	RemoteViews rv = RV.get(wid);
        	
        	//It shouldn't be null, but it is possible
        	if (rv == null) {
        		//Better safe than sorry
        		rv = new RemoteViews(c.getPackageName(), R.layout.widget_list);
        	}
        	return rv;
        }
        
        /**
         * Hides all single-item views and the item header, and shows the list with its tab header.
         */
        private void showList(Context c, int wid) {
        	RemoteViews rv = getRV(c, wid);
        	
        	rv.setViewVisibility(R.id.widget_text, View.GONE);
    		rv.setViewVisibility(R.id.widget_marker, View.GONE);
    		rv.setViewVisibility(R.id.widget_audio, View.GONE);
    		rv.setViewVisibility(R.id.widget_photo, View.GONE);
    		rv.setViewVisibility(R.id.widget_list, View.VISIBLE);
    		rv.setViewVisibility(R.id.widget_header_list, View.VISIBLE);
    		rv.setViewVisibility(R.id.widget_header_view, View.GONE);
    		rv.setViewVisibility(R.id.widget_footer_text, View.GONE);
    		
    		AppWidgetManager.getInstance(c).updateAppWidget(wid, rv);
    		
    		RV.put(new Integer(wid), rv);
    		
    		// The photo area is rebound to the photo editor without a directory extra. This runs
    		// after the views were already pushed, so it reaches the widget only with the next
    		// push of these cached views.
    		setEditIntent(c, rv, R.id.widget_photo, wid, 4, null);
        }
        
        /**
         * NOTE is the full note text and is stored in the scroll intents. note is the part shown,
         * which scroll passes as the tail from the current head. Both are equal on a first show.
         */
        private void updateText(Context c, int wid, int tid, String name, String NOTE,
        		String note) {
        	WidgetDesign wd = getWD(c, wid);
        	RemoteViews rv = getRV(c, wid);
    		
    		// The text goes into the view chosen by the design's alignment, with style and font
    		// spans from getFormattedString.
    		rv.setTextViewText(wd.getTextR(), getFormattedString(note, wd.textStyle, wd.typeface));
        	rv.setViewVisibility(R.id.widget_text, View.VISIBLE);
		    rv.setViewVisibility(R.id.widget_marker, View.GONE);
		    rv.setViewVisibility(R.id.widget_audio, View.GONE);
		    rv.setViewVisibility(R.id.widget_photo, View.GONE);
		    rv.setViewVisibility(R.id.widget_list, View.GONE);
		    rv.setViewVisibility(R.id.widget_header_list, View.GONE);
		    rv.setViewVisibility(R.id.widget_header_view, View.VISIBLE);
		    rv.setViewVisibility(R.id.widget_header_view_speak, View.VISIBLE);
		    rv.setViewVisibility(R.id.widget_footer_text, View.VISIBLE);
		    rv.setTextViewText(R.id.widget_header_view_text, name);
		    
		    setEditIntent(c, rv, R.id.widget_text, wid, 1, null);
		    
		    //Set pending intent for voice recognition
		    Intent speak = new Intent(c, VoiceRecognition.class);
		    speak.setAction("com.pelritix.whiteboardpro.SPEAK");
		    speak.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		    // The voice activity gets the widget id, the id from getWIDtoUse, the list size and a
		    // listWidget flag.
		    speak.putExtra("com.pelritix.whiteboardpro.wid_use", WhiteboardUtils.getWIDtoUse(c, wid));
		    speak.putExtra("com.pelritix.whiteboardpro.wsize", WIDGET_SIZE);
		    speak.putExtra("com.pelritix.whiteboardpro.listWidget", true);
		    // The request code is the widget id, as on the board widgets, so each widget has its own.
		    PendingIntent speakPI = PendingIntent.getActivity(c, wid, speak, 0);
		    // The speak button is shown only in the text view. The marker, audio and photo views
		    // hide it.
		    rv.setOnClickPendingIntent(R.id.widget_header_view_speak, speakPI);
		    
		    Intent  suwi = new Intent(c, UpdateService.class);
		    suwi.setAction(SCROLL_UP);
		    suwi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		    suwi.putExtra("com.pelritix.whiteboardpro.tid", tid);
		    suwi.putExtra("com.pelritix.whiteboardpro.name", name);
		    suwi.putExtra("com.pelritix.whiteboardpro.note", NOTE);
		    suwi.putExtra("com.pelritix.whiteboardpro.dir", 0);
			// Both scroll buttons use the widget id as request code but differ in action, so they
			// stay two PendingIntents. FLAG_CANCEL_CURRENT replaces any older one, so the stored
			// note and text id are always current.
			PendingIntent SUPI = PendingIntent.getService(c, wid,
					suwi, PendingIntent.FLAG_CANCEL_CURRENT);
			rv.setOnClickPendingIntent(R.id.scrollUp, SUPI);
			
			Intent  sdwi = new Intent(c, UpdateService.class);
			sdwi.setAction(SCROLL_DOWN);
			sdwi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			sdwi.putExtra("com.pelritix.whiteboardpro.tid", tid);
			sdwi.putExtra("com.pelritix.whiteboardpro.name", name);
			sdwi.putExtra("com.pelritix.whiteboardpro.note", NOTE);
			sdwi.putExtra("com.pelritix.whiteboardpro.dir", 1);
			PendingIntent SDPI = PendingIntent.getService(c, wid,
					sdwi, PendingIntent.FLAG_CANCEL_CURRENT);
			rv.setOnClickPendingIntent(R.id.scrollDown, SDPI);
		    
    		AppWidgetManager.getInstance(c).updateAppWidget(wid, rv);
    		RV.put(new Integer(wid), rv);
    		
    		SharedPreferences settings = c.getSharedPreferences("WhiteboardPro", 0);
		    SharedPreferences.Editor editor = settings.edit();
		    // The shown text row id is saved as TEXT_SELECT_ for this widget. onDeleted removes
		    // it.
		    editor.putInt("TEXT_SELECT_" + wid, tid);
		    editor.commit();
        }
        
        /**
         * Shows one marker image from the external folder, with its name in the header, and saves
         * its row id as MARKER_SELECT_.
         */
        private void updateMarker(Context c, int wid, String name, 
        		String marker, int id) {
        	RemoteViews rv = getRV(c, wid);
        	
    		rv.setImageViewUri(R.id.widget_marker,
	                	Uri.parse((new File(WhiteboardUtils.getExternalDir(), marker)).getAbsolutePath()));
    		rv.setViewVisibility(R.id.widget_photo, View.GONE);
    		rv.setViewVisibility(R.id.widget_audio, View.GONE);
    		rv.setViewVisibility(R.id.widget_marker, View.VISIBLE);
    		rv.setViewVisibility(R.id.widget_text, View.GONE);
    		rv.setViewVisibility(R.id.widget_list, View.GONE);
    		rv.setViewVisibility(R.id.widget_header_list, View.GONE);
    		rv.setViewVisibility(R.id.widget_header_view, View.VISIBLE);
		    rv.setViewVisibility(R.id.widget_header_view_speak, View.GONE);
		    rv.setViewVisibility(R.id.widget_footer_text, View.GONE);
		    rv.setTextViewText(R.id.widget_header_view_text, name);
		    
		    setEditIntent(c, rv, R.id.widget_marker, wid, 2, null);
    		
    		AppWidgetManager.getInstance(c).updateAppWidget(wid, rv);
    		RV.put(new Integer(wid), rv);
    		
    		SharedPreferences settings = c.getSharedPreferences("WhiteboardPro", 0);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putInt("MARKER_SELECT_" + wid, id);
    	    editor.commit();
        }
        
        /**
         * Shows the audio view for one recording and resets the buttons to play visible and stop
         * hidden, so a STOP click that ends here also restores the play button.
         */
        private void updateAudio(Context c, int wid, String name, 
        		String audio) {
        	// Stops the static player only when one exists.
        	if (AUDIO_PLAYER != null) {
    	    	AUDIO_PLAYER.stop();
    	    }
        	
        	RemoteViews rv = getRV(c, wid);
    		
    		rv.setViewVisibility(R.id.widget_photo, View.GONE);
    		rv.setViewVisibility(R.id.widget_audio, View.VISIBLE);
    		rv.setViewVisibility(R.id.widget_marker, View.GONE);
    		rv.setViewVisibility(R.id.widget_text, View.GONE);
    		rv.setViewVisibility(R.id.widget_list, View.GONE);
    		rv.setViewVisibility(R.id.widget_header_list, View.GONE);
    		rv.setViewVisibility(R.id.widget_header_view, View.VISIBLE);
		    rv.setViewVisibility(R.id.widget_header_view_speak, View.GONE);
		    rv.setViewVisibility(R.id.widget_footer_text, View.GONE);
		    rv.setTextViewText(R.id.widget_header_view_text, name);
		    
		    setEditIntent(c, rv, R.id.widget_audio, wid, 3, null);
    		
    		Intent play = new Intent(c, UpdateService.class);
	    	play.setAction(PLAY_ACTION);
	    	play.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
	    	play.putExtra(NAME_ID, name);
	    	play.putExtra(AUDIO_ID, audio);
			// The play and stop intents carry the name and audio extras, so each can rebuild or
			// start this same recording.
			PendingIntent PPI = PendingIntent.getService(c, wid,
					play, PendingIntent.FLAG_CANCEL_CURRENT);
			rv.setOnClickPendingIntent(R.id.widget_audio_play, PPI);
			
			Intent stop = new Intent(c, UpdateService.class);
			stop.setAction(STOP_ACTION);
			stop.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			stop.putExtra(NAME_ID, name);
			stop.putExtra(AUDIO_ID, audio);
			PendingIntent SPI = PendingIntent.getService(c, wid,
					stop, PendingIntent.FLAG_CANCEL_CURRENT);
			rv.setOnClickPendingIntent(R.id.widget_audio_stop, SPI);
			
			// Play shows and stop hides here. playAudio swaps the two.
			rv.setViewVisibility(R.id.widget_audio_play, View.VISIBLE);
			rv.setViewVisibility(R.id.widget_audio_stop, View.GONE);
    		
    		AppWidgetManager.getInstance(c).updateAppWidget(wid, rv);
    		RV.put(new Integer(wid), rv);
        }
        
        /**
         * Shows a photo item as three stacked images from its folder: the photo, the points layer
         * and the drawing layer.
         */
        private void updatePhoto(Context c, int wid, String name, 
        		String photo) {
        		RemoteViews rv = getRV(c, wid);
        		
        		// photo is a folder name under the photo directory. The photo itself is read from
        		// its photo_widget.jpeg, and the two layer files are found by
        		// WhiteboardPhotoFragment.
        		rv.setImageViewUri(R.id.widget_photo_photo,
        				Uri.parse((new File(WhiteboardUtils.getPhotoDir(), photo + "/photo_widget.jpeg")).getAbsolutePath()));
				rv.setImageViewUri(R.id.widget_photo_points,
						Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetPoints(new File(WhiteboardUtils.getPhotoDir(), photo)).getAbsolutePath()));
				rv.setImageViewUri(R.id.widget_photo_drawing,
						Uri.parse(WhiteboardPhotoFragment.getPhotoWidgetDrawing(new File(WhiteboardUtils.getPhotoDir(), photo)).getAbsolutePath()));
    		    rv.setViewVisibility(R.id.widget_photo, View.VISIBLE);
    		    rv.setViewVisibility(R.id.widget_audio, View.GONE);
    		    rv.setViewVisibility(R.id.widget_marker, View.GONE);
    		    rv.setViewVisibility(R.id.widget_text, View.GONE);
    		    rv.setViewVisibility(R.id.widget_list, View.GONE);
    		    rv.setViewVisibility(R.id.widget_header_list, View.GONE);
    		    rv.setViewVisibility(R.id.widget_header_view, View.VISIBLE);
    		    rv.setViewVisibility(R.id.widget_header_view_speak, View.GONE);
    		    rv.setViewVisibility(R.id.widget_footer_text, View.GONE);
    		    rv.setTextViewText(R.id.widget_header_view_text, name);
    		    
    		    // The folder name goes in as a directory extra, so the photo editor opens this
    		    // photo.
    		    Intent i = new Intent();
                i.putExtra("com.pelritix.whiteboardpro.directory", photo);
                setEditIntent(c, rv, R.id.widget_photo, wid, 4, i);
                
		        AppWidgetManager.getInstance(c).updateAppWidget(wid, rv);
	    		RV.put(new Integer(wid), rv);
        }
        
        /**
         * Picks the edit activity and binds it to one view. A non-classic design always opens
         * WhiteboardEdit, or its Trans form when homeEdit is not 0. A classic design opens the
         * text editor for pref 1 and the paint editor for any other pref, again with the Trans
         * form when homeEdit is not 0.
         */
        private RemoteViews setEditIntent(Context context, RemoteViews rv, int resource, int wid,
				int pref, Intent i) {
			Intent wi = null;
			WidgetDesign wd = getWD(context, wid);
			
			if (wd.classic == false) {
				if (wd.homeEdit == 0) {
					wi = new Intent(context, WhiteboardEdit.class);
				}
				else {
					wi = new Intent(context, WhiteboardEditTrans.class);
				}
			}
			else {
				if (wd.homeEdit == 0) {
					if (pref == 1) {
						wi = new Intent(context, WhiteboardTextClassic.class);
					}
					else {
						wi = new Intent(context, WhiteboardPaintClassic.class);
					}
				}
				else {
					if (pref == 1) {
						wi = new Intent(context, WhiteboardTextClassicTrans.class);
					}
					else {
						wi = new Intent(context, WhiteboardPaintClassicTrans.class);
					}
				}
			}
			
			// Extras from the caller, such as the photo directory, are copied before the fixed
			// extras, so the fixed keys win on a clash.
			if (i != null) {
				wi.putExtras(i);
			}
			// The action includes pref, so the edit PendingIntents for the different tabs stay
			// distinct; the request code is the widget id, so each widget has its own.
			wi.setAction("com.pelritix.whiteboardpro.EDIT_ACTION_" + pref);
			wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			wi.putExtra("com.pelritix.whiteboardpro.wsize", WidgetList.WIDGET_SIZE);
			// A negative pref in the design flips the sign of the tab number sent, so tab 2 is
			// sent as -2.
			wi.putExtra("com.pelritix.whiteboardpro.pref", wd.pref < 0 ? pref * -1 : pref);
			wi.putExtra("com.pelritix.whiteboardpro.launching", true);
			
			// FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same action
			// and request code, so the last view bound for a tab sets the extras for every view
			// bound to that tab on this widget.
			PendingIntent editIntent = PendingIntent.getActivity(context, wid, wi, PendingIntent.FLAG_UPDATE_CURRENT);
			
			rv.setOnClickPendingIntent(resource, editIntent);
			return rv;
		}
        
        /**
         * Moves the shown start of a text note up or down and shows the rest from there. The start
         * index is kept in the Note Head preference for each widget.
         */
        private void scroll(Intent i) {
        	Bundle e = i.getExtras();
			int wid = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			String name = e.getString("com.pelritix.whiteboardpro.name");
			String note = e.getString("com.pelritix.whiteboardpro.note");
			int tid = e.getInt("com.pelritix.whiteboardpro.tid");
			int dir = e.getInt("com.pelritix.whiteboardpro.dir");
			WidgetDesign wd = getWD(this, wid);
			
        	if (RV.isEmpty() == false && wd != null) {
        		SharedPreferences settings = getSharedPreferences("WhiteboardPro", 0);
        		// The saved head is clamped to the note length, so a head of 50 on a 20-character
        		// note becomes 20.
        		int head = settings.getInt("Note Head" + wid, 0);
    			
    			int h = -1;
    			int nl = note.length();
    			if (head > nl)
    				head = nl;
    			
    			// After a refresh the head starts again at 0, whatever was saved.
    			if (new_note) {
    				head = 0;
    				new_note = false;
    			}
    			
    			// scrollBy 0 moves by a fixed count. With scroll_amount 5, a head of 10 goes to 5
    			// when scrolling up and to 15 when scrolling down, and the result is clamped
    			// below.
    			if (wd.scrollBy == 0) {
    				if (dir == 0)
    					head -= wd.scroll_amount;
    				else
    					head += wd.scroll_amount;
    			}
    			else {
    				// Any other scrollBy value moves by paragraphs, split by the bullet string.
    				// For "ab\ncd\nef" with a newline bullet and head 6, scrolling up searches
    				// "ab\ncd", finds the break at 2 and lands at 3 after the step below, which
    				// shows "cd\nef".
    				if (dir == 0) {
    					//scroll up all the way into previous paragraph
    					if (wd.bullet.equals("\n") && head > 0)
    						h = note.substring(0, head - 1).lastIndexOf(wd.bullet);
    					else
    						h = note.substring(0, head).lastIndexOf(wd.bullet);
    					if (h != -1)
    						head = h;
    					else
    						head = 0;
    				}
    				else {
    					//scroll down all the way to next paragraph
    					if (head < nl)
    						h = note.substring(head + 1, nl).indexOf(wd.bullet);
    					// Scrolling down searches from one past the head. From head 0 in
    					// "ab\ncd\nef", the break is found at index 1 of "b\ncd\nef", so the head
    					// becomes 2, then 3. With no later break, or with the head already at the
    					// end, the head goes past the end and the text shown is empty.
    					if (h != -1)
    						head += (h + 1);
    					else
    						head = nl + 1;
    				}
    				
    				//position after the bullet if an extra newline character
    				if (wd.bullet.equals("\n") && head != 0)
    					head++;
    			}
    			
    			String note2 = "";
    			
    			// A head inside the note shows the text from there on. A negative head becomes 0
    			// and shows the whole note. A head at or past the end becomes the note length and
    			// shows nothing.
    			if (head >= 0 && head < nl) {
    				note2 = note.substring(head, nl);
    			}
    			else {
    				if (head < 0) {
    					head = 0;
    					note2 = note.substring(head, nl);
    				}
    				else if (head >= nl) {
    					head = nl;
    					note2 = "";
    				}
    			}
    			
    			// The full note is passed on with the tail, so the rebuilt scroll buttons still
    			// carry the whole text. The clamped head is then saved for the next press.
    			updateText(this, wid, tid, name, note, note2);
    			SharedPreferences.Editor editor = settings.edit();
    			editor.putInt("Note Head" + wid, head);
    			editor.commit();
        	}
        	else {
        		//Lost state - force update and lose the scrolling
        		update(this, AppWidgetManager.getInstance(this), new int[] { wid });
        	}
        }
        
        /**
         * Starts WidgetListAudioService with the whole play intent, then swaps the buttons to stop
         * visible and play hidden on the cached views.
         */
        private void playAudio(Intent intent) {
        	int wid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        	Intent i = new Intent(UpdateService.this, WidgetListAudioService.class);
        	i.putExtras(intent);
        	startService(i);
        	
        	RemoteViews rv = getRV(this, wid);
        	
			rv.setViewVisibility(R.id.widget_audio_play, View.GONE);
			rv.setViewVisibility(R.id.widget_audio_stop, View.VISIBLE);
			
			AppWidgetManager.getInstance(this).updateAppWidget(wid, rv);
			RV.put(new Integer(wid), rv);
        }
        
        /**
         * Pushes a fresh layout whose root is gone, so the widget shows nothing. RV is not
         * changed, so the next push of the cached views shows the widget again.
         */
        private void hideWidget(int wid) {
        	RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_list);
        	rv.setViewVisibility(R.id.widget, View.GONE);
        	AppWidgetManager.getInstance(this).updateAppWidget(wid, rv);
        }
    }
    
    /**
     * Wraps the whole note in two spans. textStyle 0 gives normal weight and any other value bold.
     * typeface 0 gives the normal family, 1 monospace and any other value serif. An empty note
     * gets spans of length zero.
     */
    public static SpannableString getFormattedString(String note, int textStyle, int typeface) {
        int nl = note.length();
        SpannableString s = new SpannableString(note);
        if (textStyle == 0)
	        s.setSpan(new StyleSpan(Typeface.NORMAL), 0, nl, 0);
        else
        	s.setSpan(new StyleSpan(Typeface.BOLD), 0, nl, 0);
        if (typeface == 0)
			s.setSpan(new TypefaceSpan("normal"), 0, nl, 0);
	    else if (typeface == 1)
	    	s.setSpan(new TypefaceSpan("monospace"), 0, nl, 0);
	    else
	    	s.setSpan(new TypefaceSpan("serif"), 0, nl, 0);
        return s;
    }
    
    /**
     * Returns the cached design or builds one from the context and id. A design built here is not
     * stored in WD, so a missing entry never yields null.
     */
    public static WidgetDesign getWD(Context context, int wid) {
    	WidgetDesign wd = WD.get(wid);
    	
    	if (wd == null) {
    		wd = new WidgetDesign(context, wid);
    	}
    	
    	return wd;
    }
}
