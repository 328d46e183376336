/*
 * A single activity that plays one of three roles, chosen by an intent extra read in onCreate. As
 * a splash screen it scales and centre-crops a logo to the display, fades it in and out, then
 * posts a message that starts SDK init. As a web screen it shows a page under a title bar with a
 * back button. As an update screen it shows a prompt whose accept path starts a download service
 * and ends the process. The handler, web view, splash bitmap and activity type are static, so they
 * are shared across instances and reach whichever instance set them last.
 */
package com.zenvenor.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lua.AppActivity;

@SuppressLint("NewApi")
public class Cocos2dxSupportActivity extends Activity
{
	/**
	 * Intent extra key for the role, read in onCreate against the three codes below; when the
	 * extra is missing it reads as 0 and no branch runs.
	 */
	private static final String ACTIVITY_TYPE = "activity_type";
	private static final int ACTIVITY_TYPE_FLASHSCREEN = 1000;
	private static final int ACTIVITY_TYPE_WEBVIEW = 1001;
	private static final int ACTIVITY_TYPE_UPDATE = 1002;
	/**
	 * Role of the most recently created instance, or 0 once that instance is destroyed;
	 * finishActivityDelay only posts while it is non-zero.
	 */
	private static int activityState = 0;
	
    public static final String URL = "url";
    /**
     * Static so the back button and onDestroy can reach it; onDestroy only destroys it when its
     * context is the instance being destroyed.
     */
    private static WebView mWebView;
    
	private static final int WHAT_INITSDK = 2001;
	private static final int WHAT_FINISH_DELAY = 2002;
	/**
	 * Replaced on every onCreate, so delayed messages run in the newest instance's
	 * doHandleMessage.
	 */
	private static Handler mHandler;
	
	/**
	 * Splash image and the view showing it, public and static, so code outside this class can
	 * reach them.
	 */
	public static Bitmap bitmap = null;
	public static ImageView view = null;
	
	/**
	 * Pixel sizes for the web screen's title bar and button, and the button's text size;
	 * initWebViewMetrics sets them before any of those views is built.
	 */
	private int titleHeight;
	private int buttonHeight;
	private float textsize;
	
	/**
	 * Keys of the intent extras the update dialogs read for the version label, the download
	 * address and the info page address.
	 */
	private static String VERSION = "version";
	private static String UPDATEURL = "update_url";
	private static String UPDATEINFOURL = "update_info_url";
	
	private static boolean UPDATEHADRUN = false;
	
	/**
	 * Starts a new instance whose role extra selects the splash branch in onCreate.
	 */
	public static final void createFlashScreenActivity( Context context )
	{
		Intent intent = new Intent( context, Cocos2dxSupportActivity.class );
		intent.putExtra( ACTIVITY_TYPE, ACTIVITY_TYPE_FLASHSCREEN );
		context.startActivity( intent );
	}
	
	public static final void createWebViewActivity( Context context, String url )
	{
		Intent intent = new Intent( context, Cocos2dxSupportActivity.class );
		intent.putExtra( ACTIVITY_TYPE, ACTIVITY_TYPE_WEBVIEW );		
		// getWebView later reads this extra back from the intent.
		intent.putExtra( URL, url );
		context.startActivity( intent );
	}
	
	public static final void createUpdateActivity( Context context, String version, String updateUrl, String updateInfoUrl )
	{
        // Hands the update data to AppActivity and does not start this activity.
        AppActivity.createUpdateActivity(version, updateUrl, updateInfoUrl);
	}
	
	/**
	 * Delay is in milliseconds. Nothing is queued before the first handler exists or while
	 * activityState is 0, so a call after onDestroy is ignored.
	 */
	public static final void finishActivityDelay( long delay )
	{
		if( mHandler != null && activityState != 0 )
			mHandler.sendEmptyMessageDelayed( WHAT_FINISH_DELAY, delay );
	}
	
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
    	super.onCreate( savedInstanceState );    	
    	// Must run before setContentView, which each run method calls.
    	requestWindowFeature( Window.FEATURE_NO_TITLE );
    	Cocos2dxSupportClass.supportSetImmersive( Cocos2dxSupportActivity.this );
    	// Created before the role branch, so the splash animation and finishActivityDelay always
    	// have a handler to post to.
    	createHandler();
    	Intent intent = getIntent(); 	
    	activityState = intent.getIntExtra( ACTIVITY_TYPE, 0 );
    	switch( activityState )
    	{
	    	case ACTIVITY_TYPE_FLASHSCREEN:
	    		
	    		// 在闪屏页初始化SDK
	    		AFSDK.getInstance().sendEmptyMessage( 2000 );
	    		
	    		runFlashScreen();
	    		break;
	    	case ACTIVITY_TYPE_WEBVIEW:
	    		runWebView();
	    		break;
	    	case ACTIVITY_TYPE_UPDATE:
	    		runUpdate();
	    		break;
    	}
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
    	super.onWindowFocusChanged( hasFocus );
    	
        // Reapplies immersive mode each time focus returns, for example after a dialog closes.
        if( hasFocus )
            Cocos2dxSupportClass.supportSetImmersive( Cocos2dxSupportActivity.this );
    }
    
    @Override
    protected void onDestroy()
    {
    	// Reset before super so finishActivityDelay stops queueing finish messages once this
    	// instance is going away. A web view of this instance, closed by the system back key or by
    	// the system, is destroyed with it.
    	activityState = 0;
    	if( mWebView != null && mWebView.getContext() == this )
    	{
    		mWebView.destroy();
    		mWebView = null;
    	}
    	super.onDestroy();
    }

    /**
     * flash screen
     */
    private final void runFlashScreen()
    {
    	view = new ImageView( this );
    	bitmap = getFlashScreenImage();
    	view.setImageBitmap( bitmap );
    	setContentView( view );
    	
    	// Fade-out, started by the fade-in's end; its own end releases the bitmap and triggers SDK
    	// init.
    	AlphaAnimation out = new AlphaAnimation( 1.0f, 0.0f );
    	out.setStartTime( 500 );
    	out.setDuration( 1500 );
    	out.setAnimationListener( new Animation.AnimationListener()
    	{
    		
    		@Override
    		public void onAnimationStart(Animation arg0)
    		{
    			Log.i("runFlashScreen", "!!!out start" );
    		}
    		
    		@Override
    		public void onAnimationRepeat(Animation arg0)
    		{
    			
    		}
    		
    		@Override
    		public void onAnimationEnd(Animation arg0)
    		{
    			Log.i("runFlashScreen", "!!!out end" );    		
    			// The drawable is detached first so the view never draws the bitmap after it is
    			// recycled.
    			view.setImageDrawable( null );
    			if( !bitmap.isRecycled() )
    				bitmap.recycle();
    			System.gc();
    			// Routed through the handler so doHandleMessage decides between real SDK init and
    			// a direct result.
    			mHandler.sendEmptyMessage( WHAT_INITSDK );
    		}
    	});
    	
    	// Fade-in, 1500 ms, played first; the whole splash lasts about two fades end to end.
    	AlphaAnimation in = new AlphaAnimation( 0.0f, 1.0f );
    	in.setStartTime( 500 );
    	in.setDuration( 1500 );
    	in.setAnimationListener( new Animation.AnimationListener()
    	{
    		@Override
    		public void onAnimationStart(Animation arg0)
    		{
    			Log.i("runFlashScreen", "!!!in start" );
    		}
    		
    		@Override
    		public void onAnimationRepeat(Animation arg0)
    		{
    			
    		}
    		
    		@Override
    		public void onAnimationEnd(Animation arg0)
    		{
    			Log.i("runFlashScreen", "!!!in end" );
    			view.startAnimation( out );
    		}
    	});     
    	view.startAnimation( in );
    }
    
    private final Bitmap getFlashScreenImage()
    {
    	Resources res = getResources();
        // Looks the logo up by name at run time; a missing drawable gives id 0.
        int flash_logo_id = res.getIdentifier("flash_logo", "drawable", getPackageName() );

    	InputStream is = getResources().openRawResource( flash_logo_id );
    	Bitmap source = BitmapFactory.decodeStream( is );
    	
    	try
    	{
			is.close();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
    	// Fits the logo to the display height, keeping its aspect: a 500-high, 800-wide logo on a
    	// 2000-high display gives rate 4 and a 3200-wide scaled image.
    	float rate = (float)getWindowHeight() / (float)source.getHeight();
    	
    	Bitmap bmp = Bitmap.createScaledBitmap( source, 
    											(int)( source.getWidth() * rate ), 
    											getWindowHeight(), 
    											true );
    	// The source and the intermediate scaled bitmap are recycled as soon as the next bitmap
    	// exists, so at most two full-size bitmaps are alive at a time during the decode. Each is
    	// kept when it is itself the next bitmap, as for a logo already of the wanted size.
    	if( bmp != source && !source.isRecycled() )
    		source.recycle();
    	
    	// Half the width overflow, so the crop is centred: a 1600-wide scaled image on a 1080-wide
    	// screen gives (1600-1080)/2 = 260 pixels cut from each side. A scaled image narrower than
    	// the screen is kept whole, with no offset.
    	int width = Math.min( bmp.getWidth(), getWindowWidth() );
    	int dif = ( bmp.getWidth() - width ) / 2;    	
    	// Crops a region as high as the display, and as wide as the display or the scaled image,
    	// whichever is narrower, starting at the centred offset.
    	Bitmap bitmap = Bitmap.createBitmap( bmp, dif, 0, width, getWindowHeight() );    	
    	// Same rule as for the source: the intermediate scaled bitmap is freed unless the crop
    	// returned it unchanged.
    	if( bitmap != bmp && !bmp.isRecycled() )
    		bmp.recycle();

    	return bitmap;
    }
    
    /**
     * web view
     */
    private final void runWebView()
    {
    	View view = getWebViewDisplay();
    	setContentView( view );
    	
    	// 执行动画
    	Animation scale = new ScaleAnimation( 0.3f, 1.0f, 
    										  0.3f, 1.0f, Animation.RELATIVE_TO_PARENT, 0.5f, 
    										  			  Animation.RELATIVE_TO_PARENT, 0.5f );    	
    	// Grows from 30% to full size about the parent's centre in 300 ms.
    	scale.setDuration( 300 );
    	view.startAnimation( scale );
    }
    
    private void  initWebViewMetrics()
    {
    	// A tenth of the display height, clamped to 50..150: a 2400-high display gives 240,
    	// clamped to 150, so the button is 144 and the text size 14 after integer division; the
    	// text size never goes below 12.
    	titleHeight = getWindowHeight() / 10;
    	titleHeight = titleHeight > 50  ? titleHeight : 50;
    	titleHeight = titleHeight < 150 ? titleHeight : 150;
    	buttonHeight = titleHeight - 6;
    	
    	textsize = buttonHeight / 10;
    	textsize = textsize > 12 ? textsize : 12;
    }
    
    private void initWebView()
    {
    	// Overwrites the static reference, so only the latest web view stays reachable from the
    	// back button and onDestroy.
    	mWebView = getWebView();
    }
    
    private View getWebViewDisplay()
    {
    	initWebViewMetrics();
    	initWebView();
    	
    	LinearLayout mainContent = new LinearLayout( this );
    	mainContent.setOrientation( LinearLayout.VERTICAL );
    	// Added first so the title bar sits above the page in the vertical layout.
    	mainContent.addView( getWebViewTitle() );
    	mainContent.addView( mWebView );
    	
    	return mainContent;
    }
    
    private WebView getWebView()
    {
    	WebView webview = new WebView( this );    	
    	// Full display width, with the height filling the parent below the title bar.
    	ViewGroup.LayoutParams pl = new ViewGroup.LayoutParams( getWindowWidth(), ViewGroup.LayoutParams.FILL_PARENT );    	
    	webview.setLayoutParams( pl );  
    	
    	webview.getSettings().setBuiltInZoomControls( false );
    	// Every link is loaded inside this same web view instead of being handed to another app.
    	webview.setWebViewClient( new WebViewClient()
    	{
			public boolean shouldOverrideUrlLoading( WebView view, String url )
	        {
	            view.loadUrl( url );	            
	            return true;
	        }
			
			public void onPageFinished( WebView view, String url )
			{
				super.onPageFinished( view, url );
			}
    	});
    	
    	String url = getIntent().getStringExtra( URL );
    	if( url != null )
    	{
    		if( url.contains( "assets/" ) )
    			url = url.replace( "assets/", "file:///android_asset/" );    		
    	}    		
    	webview.loadUrl( url );
    	return webview;
    }
    
    private RelativeLayout getWebViewTitle()
    {
    	RelativeLayout mTitle = new RelativeLayout( this );
    	ViewGroup.LayoutParams pl = new ViewGroup.LayoutParams( getWindowWidth(), titleHeight );
    	mTitle.setLayoutParams( pl );
    	mTitle.setBackgroundColor( Color.WHITE );
    	mTitle.setGravity( Gravity.CENTER_VERTICAL );
    	mTitle.addView( getWebViewTitleButton() );
    	
    	return mTitle;
    }
    
    private Button getWebViewTitleButton()
    {
    	Button button = new Button( this );
    	// One fifth of the display width and 6 pixels shorter than the title bar.
    	ViewGroup.LayoutParams param = new ViewGroup.LayoutParams( getWindowWidth() / 5, buttonHeight );
    	button.setLayoutParams( param );
    	button.setTextColor( Color.BLACK );
    	button.setTextSize( textsize );
    	button.setText( "返回" );
    	button.setGravity( Gravity.CENTER );
    	button.setOnClickListener( new View.OnClickListener()
    	{		
			@Override
			public void onClick( View view )
			{
				// Walks back through the page history first; only with no history left does it
				// drop the static reference and close the screen.
				if( mWebView.canGoBack() )
				{
					mWebView.goBack();
				}
				else
				{
					mWebView = null;
					finish();
				}
			}
    	});
    	return button;
    }
    
    /**
     * update
     */
    private final void runUpdate()
    {
    	// A real update prompt when the SDK is attached, otherwise a debug dialog that can skip
    	// the update.
    	if( AFSDK.isAttachSDK )
    		UpdateDialog();
    	else
    		testUpdateDialog();
    }
    
    private final void testUpdateDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder( this, getDialogTheme() );
    	builder.setTitle( "DEBUG" );
    	builder.setMessage( "update test" );
    	// Not cancelable, so the dialog closes only through one of its buttons.
    	builder.setCancelable( false );
    	builder.setPositiveButton( "Run update", new DialogInterface.OnClickListener()
    	{
			public void onClick( DialogInterface dialog, int arg1 )
			{
				dialog.dismiss();
				showUpdateDialog();
			}
    	});
    	builder.setNegativeButton( "Run normally", new DialogInterface.OnClickListener()
    	{
			public void onClick( DialogInterface dialog, int arg1 )
			{
				dialog.dismiss();
				finish();
			}
		});
    	builder.show();
    }
    
    private final void showUpdateDialog()
    {
    	WebView webView = new WebView( this );
    	// Integer division runs first: a 2000-high display gives 2000/3*2 = 1332, which is used as
    	// the web view's width.
    	int height = getWindowHeight() / 3 * 2;
    	ViewGroup.LayoutParams pl = new ViewGroup.LayoutParams( height, ViewGroup.LayoutParams.FILL_PARENT );
    	webView.setLayoutParams( pl );  
    	webView.getSettings().setBuiltInZoomControls( false );
    	// Shows the page named by the UPDATEINFOURL extra inside the dialog.
    	webView.loadUrl( getIntent().getStringExtra( UPDATEINFOURL ) );
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder( this, getDialogTheme() );
    	builder.setView( webView );
    	
    	String newVersion = getIntent().getStringExtra( VERSION );
    	builder.setTitle("版本升级: " + newVersion );
    	builder.setCancelable( false );
    	builder.setPositiveButton( "更新", new DialogInterface.OnClickListener()
    	{
			public void onClick( DialogInterface dialog, int arg1 )
			{
				dialog.dismiss();
				startDownLoadService(); 
			}
    	});
    	builder.setNegativeButton( "取消", new DialogInterface.OnClickListener()
    	{
			public void onClick( DialogInterface dialog, int arg1 )
			{
				dialog.dismiss();
				// Cancelling exits the whole app, not just this screen.
				closeApplication();				
			}
		});
    	builder.show();
    }
    
    /**
     * Has only the upgrade button and cannot be cancelled, so download is the only way forward.
     */
    private final void UpdateDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder( this, getDialogTheme() );
    	
    	String newVersion = getIntent().getStringExtra( VERSION );
    	builder.setTitle("版本升级: " + newVersion );
    	builder.setMessage( "       发现新版本，请立即升级！" );
    	builder.setCancelable( false );
    	builder.setPositiveButton( "立即升级", new DialogInterface.OnClickListener()
    	{
			public void onClick( DialogInterface dialog, int arg1 )
			{
				dialog.dismiss();
				startDownLoadService();
			}
    	});    	
    	builder.show();
    }
    
    private final void startDownLoadService()
    {
    	String updateUrl = getIntent().getStringExtra( UPDATEURL );    	
    	// The service gets the UPDATEURL extra; the app then closes so the download runs without
    	// it.
    	Cocos2dxSupportService.createDownloadService( this, updateUrl );
    	closeApplication(); 
    }
    
    private final void closeApplication()
    {
		// Cast assumes the context held by AFSDK is an Activity; that activity is finished before
		// System.exit(0) ends the process.
		Activity mainActivity = (Activity) AFSDK.getInstance().getContext();
		mainActivity.finish();
		System.exit( 0 );
    }
    
    /**
     * SDK init
     */
    private void createHandler()
    {
    	// Bound to the main looper, so messages are handled on the UI thread whichever thread
    	// posts them.
    	mHandler = new Handler( getMainLooper() )
    	{
			@Override
			public void handleMessage( Message msg )
			{
				doHandleMessage( msg );
			}
    	};
    }
    
    private void doHandleMessage( Message msg )
    {
    	Log.i( "doHandleMessage", "doHandleMessage msg: " + msg );
    	switch( msg.what )
    	{
    		// With the SDK attached it runs the real init; otherwise it reports "INITRESULT/true"
    		// to the caller identified by AFSDK.functionID.
    		case WHAT_INITSDK:
    			if( AFSDK.isAttachSDK )
    				AFSDK.AF_Init();
    			else
    				Cocos2dxSupportClass.supportReturnResult( AFSDK.functionID, "INITRESULT/true" );
    			break;
    			
    		// Last case, so no break is needed after it.
    		case WHAT_FINISH_DELAY:    
    			finish();
    	}
    }
    
    /**
     * windows
     */
    private DisplayMetrics getDisplayMetrics()
    {
    	DisplayMetrics dm = new DisplayMetrics();
    	// getRealMetrics includes the system bar areas, giving the full panel size to match
    	// immersive mode.
    	getWindowManager().getDefaultDisplay().getRealMetrics( dm );
    	return dm;
    }
    
    private int getWindowWidth()
    {
    	return getDisplayMetrics().widthPixels;
    }
    
    private int getWindowHeight()
    {
    	return getDisplayMetrics().heightPixels;
    }
    
    private int getDialogTheme()
    {
    	// Holo light above Honeycomb, otherwise the device default light theme.
    	return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    }
}
