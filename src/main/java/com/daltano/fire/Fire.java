/*
 * Shows a full-screen animated fire that can be blown out through the microphone and relit by a
 * touch. Once the window first gains focus, a mic thread keeps reading 16-bit samples through
 * acquire, and trigger sets the shared volatile powerOff flag when a peak is loud enough. A
 * watcher thread started in onCreate polls that flag and posts a power-off or power-on message to
 * a handler on the UI thread, which hides or shows the fire image. Focus changes start and stop
 * the animation and the recording, and a preference picks which animation plays. Setting quitApp
 * in onDestroy ends both loops.
 */
package com.daltano.fire;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class Fire extends Activity
{	
	AnimationDrawable candleAnimation;
	ImageView candleImage;
	SharedPreferences preferences;
	private OnSharedPreferenceChangeListener listener;
	/**
	 * Set true by the mic thread on a loud sample and false by a touch. It is volatile because the
	 * mic thread, the watcher thread and the UI thread all read or write it.
	 */
	private volatile boolean powerOff= false;
	private boolean buttonPressed= false;
	/**
	 * Stop flag for both background loops, set only in onDestroy.
	 */
	private volatile boolean quitApp= false;
	/**
	 * True while the preferences screen is open, so onPause keeps the activity instead of
	 * finishing it. It is cleared when focus returns or any preference changes.
	 */
	private boolean menuEntered = false;
	/**
	 * The mic thread, created on the first focus gain and kept so that later focus gains do not
	 * start another.
	 */
	private Thread	myThread = null;
	public Button bGoPro;
	
	
    public static final int SAMPPERSEC = 8000;
    public static final int MESSAGE_POWER_OFF = 0;
    public static final int MESSAGE_POWER_ON = 1;
    
    public static short[] buffer;
	
	/**
	 * Animation resources picked by index from the lpFires preference. Index 2, the default, is
	 * R.drawable.flicker, the same one onCreate shows first.
	 */
	int[] candles = new int[] { R.drawable.candle, R.drawable.clit, R.drawable.flicker, R.drawable.flog, R.drawable.fplace, R.drawable.pit, R.drawable.cavematt };
	
	public AudioRecord audioRecord;
	
	public int            channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public int            audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    
    public int  buffersizebytes  = 0;
    public int  mSamplesRead     = 0;
    public int  buflen = 0;
	
	
	//////////////////////////////////////////////////
	// Our menu
	//////////////////////////////////////////////////
	 @Override public boolean onKeyDown(int keyCode, KeyEvent event) 
	    {
	        switch( keyCode )
	        {
	            // Stops recording before leaving, so acquire sees a stopped recorder and sleeps.
	            // It also marks the menu as entered so the pause that follows does not finish
	            // Fire.
	            case KeyEvent.KEYCODE_MENU:
	            	try
	            	{
	            		audioRecord.stop();
	            	}
	                catch (Exception e) {}
	            	
	            	menuEntered = true;
	                Intent i = new Intent(this, Preferences.class);
	                startActivity(i);
	                
	                break;
	        }

	        // The menu key is still passed on, so the default handling also runs.
	        return super.onKeyDown( keyCode, event );
	    }
	 
	
	////////////////////////////////////////////////////
	// Listener for blowing out the candles
	////////////////////////////////////////////////////
	private void initCheckBlow()
	{
		 // A local, so the myThread field tracks the mic thread alone.
		 Thread   watcherThread = null;
		 Runnable runnable  = new Runnable()
		 {
			public void run() 
			{
				// Remembers the last value acted on, so a message goes out only when powerOff
				// changes; while it holds steady nothing is sent.
				boolean	originalVal = powerOff;
				while (!quitApp)
				{
					if(originalVal != powerOff)
					{
						if(powerOff)
						{
							Message msg = moHandlerOfThis.obtainMessage();
							Bundle b = new Bundle();
							b.putString("Message", "Complete");
							msg.setData(b);
							msg.what = MESSAGE_POWER_OFF;
							moHandlerOfThis.sendMessage(msg);
						}
						else
						{
							Message msg = moHandlerOfThis.obtainMessage();
							Bundle b = new Bundle();
							b.putString("Message", "Complete");
							msg.setData(b);
							msg.what = MESSAGE_POWER_ON;
							moHandlerOfThis.sendMessage(msg);
						}
						originalVal = powerOff;
					}
				} 
			}
		 };
		 watcherThread = new Thread(runnable);
		 
		 watcherThread.start();
		 
		 watcherThread.setName("Image Vis-Inv");
	}
	
	////////////////////////////////////////////////////
	// Set up the audio recorder
	////////////////////////////////////////////////////
	private void initAudioRecorder()
	{
        // Platform minimum for 8000 samples per second, mono, 16-bit; the recorder below gets the
        // same size.
        buffersizebytes = AudioRecord.getMinBufferSize(SAMPPERSEC, channelConfiguration, audioEncoding); 
        buffer          = new short[buffersizebytes];
        // Half the byte count, the number of 16-bit samples that many bytes hold; a minimum of
        // 1024 bytes gives 512.
        buflen          = buffersizebytes/2;
        
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPPERSEC, channelConfiguration, audioEncoding, buffersizebytes);
	}
	
	////////////////////////////////////////////////////
	// For some ads
	////////////////////////////////////////////////////
	private void initAds()
	{
		AdView	adView = this.findViewById(R.id.adView);
		
	    AdRequest adRequest = new AdRequest();
	    // A Location with no fix set, attached to the ad request.
	    Location location = new Location("network"); 
	    adRequest.setLocation(location);      
		adView.loadAd(adRequest);
	}
	
	////////////////////////////////////////////////////
	// Let's go.
	////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        
        initAudioRecorder();
        
        initAds();
        
        initCheckBlow();
        
        
        bGoPro = this.findViewById(R.id.button1);
        // Alpha 200 out of 255 leaves the button background slightly see-through over the fire.
        bGoPro.getBackground().setAlpha(200);
        bGoPro.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View v) {
	      // Takes you to the pro version of the app.			
				try
				{
					Intent intent = new Intent (Intent.ACTION_VIEW );
					// If no app can open the store link, startActivity throws and the error is
					// only logged.
					intent.setData(Uri.parse( "market://details?id=com.daltano.fire.pro" ) );
					startActivity(intent); 
				}
				catch(Exception e)
				{
					Log.e("log_tag", "Error going pro: "+e.toString());
				}
			}
			
		});
        
        
        candleImage     = findViewById(R.id.ivCandle);
        candleImage.setBackgroundResource(R.drawable.flicker);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        listener = new OnSharedPreferenceChangeListener()
        {
               public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
               {
            	   Log.i("Fire","Listener entered");
            	   // Any preference change counts as leaving the menu, so the next pause finishes
            	   // Fire again.
            	   menuEntered = false;
            	   
               }
       };
       
       preferences.registerOnSharedPreferenceChangeListener(listener);
      
        
    }
    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
    	super.onWindowFocusChanged(hasFocus);
    	if(hasFocus)
    	{
    		// Back from the preferences screen, whether or not anything changed there, so a later
    		// pause finishes the activity again.
    		menuEntered = false;
    		
    		// The list preference stores the index as a string and must parse to 0 through 6. For
    		// example, "4" gives candles[4], R.drawable.fplace.
    		int fire = Integer.parseInt(preferences.getString("lpFires", "2"));//Get the fire chosen in the Preferences()
    		candleImage     = findViewById(R.id.ivCandle);
    		candleImage.setBackgroundResource(candles[fire]);

    		// The cast needs every resource in candles to be an animation drawable.
    		candleAnimation = (AnimationDrawable) candleImage.getBackground();
    		
    		candleAnimation.start();
    		
    		try
    		{
    			// Recording runs while Fire has focus; the mic thread reads only then.
    			audioRecord.startRecording();
    		}
    		catch (Exception e) {}
    		
    		// Starts the mic thread only once, however often focus returns; it loops until
    		// quitApp, then stops, releases and drops the recorder.
    		if(myThread == null)//Prevent thread thrashing.
    		{
    			Runnable runnable  = new Runnable()
    			{
    				@Override
    				public void run() 
    				{
    					while(!quitApp)
    				 	{
    				 		trigger();
    				 	}
    			
    					try
    					{
    						audioRecord.stop();
    						audioRecord.release();
    						audioRecord = null;
    					}
    					catch (Exception e) {}
    				}
    			};
    			myThread = new Thread(runnable);
    			myThread.start();
            
    			myThread.setName("Mic Listener Lite");
    		}
    		
    	}
    	else
    	{
    		
    		// On focus loss the background is dropped and the animation's callback is detached, so
    		// the frames can be freed. candleImage stays null until focus returns, and the handler
    		// checks for that.
    		candleImage.setBackgroundResource(0);
    		
    		candleAnimation.stop();
    		candleImage = null;
    		unbindDrawables(findViewById(R.id.ivCandle));
    		
    			
    		candleAnimation.setCallback(null);
    		candleAnimation = null;
    		
    		try
            {
    			
    			audioRecord.stop();  
            }
            catch (Exception e) {}
    	}
    }
    
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        // Finishes Fire on any pause not caused by opening the preferences menu. Any exception in
        // the cleanup steps below ends them silently.
        if(!menuEntered)
        {
        	Log.i("Fire","onPause");
        	finish();
        	
        		try	
        		{  
        			candleImage.setBackgroundResource(0);
                	candleAnimation.stop();
                	audioRecord.stop();  
              } 
              catch (Exception e) {}
              
              
        }
    }
    
    // We're going to do a continous loop and check the mic output
	public void trigger() 
	{
		// A blow is any of the first 256 samples just read going above 20000, out of a 16-bit peak
		// of 32767; only positive peaks count, and buffer must hold at least 256 samples.
		int triggerlevel = 20000;
		int histSize = 256;
		int     max=0;
		acquire();
		// Also bounded by mSamplesRead, so a read of 0 samples, or a negative error code from
		// read, scans nothing and max stays 0.
		for(int i=0;i<histSize && i<mSamplesRead;i++)
		{
			if (buffer[i]>max) max=buffer[i];
		}
	
		// If we find a sound above the trigger level we have a blow
		if (max>triggerlevel)
		{
			// Only this sets powerOff true, and only a touch in onTouchEvent clears it; the
			// watcher thread turns each change into a message.
			powerOff = true;
		}
	}
	
	//We capture audio to a buffer for a defined time
    public void acquire()
    {
    	// Asks for as many samples as buffer has slots, since buffer was sized from
    	// buffersizebytes. Reads only while recording runs; while it is stopped, or failed to
    	// start, nothing is read and the thread waits before the next pass.
    	int numSamples = buffersizebytes;
    	try 
    	{   
    		if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
    		{
    			mSamplesRead = audioRecord.read(buffer, 0, numSamples);
    		}
    		else
    		{
    			mSamplesRead = 0;
    			Thread.sleep(100);
    		}
    	} 
    	catch (Throwable t) 
    {
    	}
    }
	
	
	// Events. Handling the power
  	public boolean onTouchEvent(MotionEvent event) 
  	{       
    	// A touch down relights the fire, because clearing powerOff makes the watcher send
    	// MESSAGE_POWER_ON. Returning true consumes the event.
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
    	{
    		powerOff = false;
    		return true;
    	}
         
    	return super.onTouchEvent(event);
    }
  	
  	
  // Handler for thread stuff       
    final Handler moHandlerOfThis = new Handler()
    {
	       // Runs on the main thread, where the activity and this field are created, so it may
	       // touch views. Only the watcher thread posts to it, and the Bundle text is not read
	       // here.
	       public void handleMessage(Message oMessage)
	       {
	    	   switch(oMessage.what)
	    	   {
	    	   		case MESSAGE_POWER_OFF:
	    	   			// Hiding is skipped when the cbBlow preference is off (it defaults to on),
	    	   			// though powerOff stays set until a touch.
	    	   			boolean blowEnable = preferences.getBoolean("cbBlow", true);
	    	   		
	    	   			if(blowEnable && candleImage != null)
	    	   			{
	    	   				candleImage.setVisibility(View.INVISIBLE);
	    	   			}

	    	   			break;
	    	   
	    	   		case MESSAGE_POWER_ON:

	    	   			if(candleImage != null)
	    	   			{
	    	   				candleImage.setVisibility(View.VISIBLE);
	    	   			}
	    	   			break;   			
	    	   }
	       }
	};
  	
  	@Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	// Ends the watcher loop and the mic loop; the mic thread then stops and releases the
    	// recorder itself.
    	quitApp = true;
    	Log.i("Fire","onDestroy");
    	
    	// Clears drawable callbacks through the whole view tree and removes the children, so the
    	// views no longer hold the animation frames.
    	unbindDrawables(findViewById(R.id.RootView));
    	System.gc();
    }
  	
  	private void unbindDrawables(View view) 
  	{
  		if (view.getBackground() != null) 
  		{
  			view.getBackground().setCallback(null);
  		}
    
  		// Depth-first: each child is unbound before removeAllViews detaches it from this group.
  		if (view instanceof ViewGroup) 
  		{
  			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
  			{
  				unbindDrawables(((ViewGroup) view).getChildAt(i));
  			}
  			((ViewGroup) view).removeAllViews();
  		}
  	}
  	
  	//////////////////////////////
  	//Bitmap resizer class
  	/////////////////////////////
  	public static class BitmapResizer
  	{
  		/**
  		 * Decodes a drawable shrunk by the largest power of two that keeps both sides at least
  		 * REQUIRED_SIZE. The first decode reads only the bounds.
  		 */
  		public static Bitmap decodeImage(Resources resource, int drawable_id, int REQUIRED_SIZE)
  	   	 {
  	   	    Bitmap b = null;
  	   	  
  	   	    try 
  	   	    {
  	   	        BitmapFactory.Options o = new BitmapFactory.Options();
  	   	        o.inJustDecodeBounds = true;
  	   	        BitmapFactory.decodeResource(resource, drawable_id, o);
  	   	        
  	   	        int width_tmp = o.outWidth;
  	   	        int height_tmp = o.outHeight;
  	   	        int scale = 1;
  	   	         
  	   	        // Example: 800x600 with REQUIRED_SIZE 100 halves to 400x300 (scale 2), then
  	   	        // 200x150 (scale 4). It stops there because 150/2 is 75, below 100.
  	   	        while (true) {
  	   	            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
  	   	                break;
  	   	            width_tmp /= 2;
  	   	            height_tmp /= 2;
  	   	            scale *= 2;
  	   	        }
  	   	 
  	   	        BitmapFactory.Options o2 = new BitmapFactory.Options();
  	   	        o2.inSampleSize = scale;
  	   	        b = BitmapFactory.decodeResource(resource , drawable_id, o2);
  	   	    } 
  	   	    catch (Exception e) 
  	   	    {
  	   	         
  	   	    }
  	   	 
  	   	    // Null if either decode throws, since the exception is caught and ignored.
  	   	    return b;
  	   	 }
  	}
}
