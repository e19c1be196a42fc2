/*
 * Resolves drawables, bitmaps and colors for the current style, preferring files in a style
 * directory (rootPath) and falling back to the app's packaged resources. Results are cached in
 * static maps keyed by resource id. init loads the style description through Snippet; setInited
 * switches styles on the UI thread, rebuilds the style and calls callBackRefresh. callBackRefresh
 * notifies a fixed set of screens and widgets, then every registered ResourceHelpCallBack.
 */
package com.galtedex.coshipdialer.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.TTFSwitch;
import com.galtedex.coshipdialer.contacts.ContactsMain;
import com.galtedex.coshipdialer.dialer.DialerMain;
import com.galtedex.coshipdialer.dialer.DialpadImageButton;
import com.galtedex.coshipdialer.mms.free.MmsFrame;
import com.galtedex.coshipdialer.settings.SettingsAdvert;
import com.galtedex.coshipdialer.widget.CompanyHeadImage;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.galtedex.coshipdialer.widget.ContactTitleText;
import com.galtedex.coshipdialer.widget.HeadRoot;
import com.galtedex.coshipdialer.widget.HeadRootFrameLayout;
import com.galtedex.coshipdialer.widget.HeadText;
import com.galtedex.coshipdialer.widget.ScrollIconLinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.LinkedList;

public class ResourceHelp {
	public interface ResourceHelpCallBack{
		public void onStyleSwitch();
	}
	
	/**
	 * Caches keyed by resource id; only non-null results are stored, and setInited(false) empties
	 * both.
	 */
	private static HashMap<Integer,Drawable> allResourceDrawable = new HashMap<Integer,Drawable>();
	private static HashMap<Integer,Bitmap> allResourceBitmap = new HashMap<Integer,Bitmap>();
	
	public static Snippet mSnippet;
	public static Context mContext;
	public static final String SUFFIX_PNG9 = ".9.png";
	public static final String SUFFIX_PNG = ".png";
	
	private static String rootPath;
	
	private static boolean inited = false;
	/**
	 * Snippet values are cleared on every switch, while the image caches are cleared only when
	 * inited is false; then the style is rebuilt and all listeners are refreshed, in that order.
	 */
	public static void setInited(final boolean inited){
		MainActivity.mMainActivity.runOnUiThread(new Thread(){
			public void run() {
				Snippet.allValues.clear();
				ResourceHelp.inited = inited;
				
				if(!inited){
					allResourceDrawable.clear();
					allResourceBitmap.clear();
				}
				
				MainActivity.initStyle(MainActivity.mMainActivity);
				
				callBackRefresh();
			}

		});
	}
	
	public static boolean isInited(){
		return inited;
	}
	
	public static void init(Context mContext,String rootPath){
		inited = true;
		
		// The first context is kept for good; later calls leave it alone.
		if(ResourceHelp.mContext == null){
			ResourceHelp.mContext = mContext;
			try{
				TTFSwitch.setDefaultTypeface(mContext);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A null rootPath keeps the earlier directory for image lookups, though Snippet still
		// receives the null value passed in.
		if(rootPath != null){
			ResourceHelp.rootPath = rootPath;
		}
			
	
		mSnippet = Snippet.getInstance(mContext,rootPath);
		
		mSnippet.initStyleInfosFromXml(mContext,rootPath);
		
	}
	
	
	public static Drawable getDrawable(int id,String suffix){
		Drawable result;
		if(allResourceDrawable.containsKey(id)){
			result = allResourceDrawable.get(id);
		}else{
			result = getDrawableAlways(id,suffix);
			if(result != null){
				allResourceDrawable.put(id,result);
			}
		}
		
		return result;	
	}
	
	/**
	 * Uncached lookup. Example: the resource name "pkg:drawable/btn_call" splits to "btn_call",
	 * and with rootPath "/sdcard/style/" and SUFFIX_PNG the file read is
	 * "/sdcard/style/btn_call.png". rootPath is joined without a separator, so it must end with
	 * one.
	 */
	public static Drawable getDrawableAlways(int id,String suffix){
		Drawable result = null;
		
		if(rootPath != null && rootPath.length() > 0 ){
			String name = mContext.getResources().getResourceName(id);
			
			String[] names = name.split(File.separator);
			
			String pathName = rootPath+names[names.length-1]+suffix;
			
			try{
				if(suffix.equals(SUFFIX_PNG)){
					FileInputStream in = new FileInputStream(pathName);
					try{
						result = Drawable.createFromStream(in, "");
					}finally{
						in.close();
					}
				}else{
					// Any suffix other than SUFFIX_PNG is read as a nine-patch; a missing file or
					// a bitmap without a valid chunk leaves result null.
					final Bitmap bitmap = BitmapFactory.decodeFile(pathName);
					final byte[] chunk = bitmap.getNinePatchChunk();
					final boolean result1 = NinePatch.isNinePatchChunk(chunk);
					
					if(result1){
						final NinePatchChunk chunkObject = NinePatchChunk.deserialize(chunk);
						Rect paddingRect = chunkObject.mPaddings;
						
						result = new NinePatchDrawable(mContext.getResources(),bitmap,chunk,paddingRect,null); 
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}			
			
			if(result == null){
				// Prints the path that could not be loaded before falling back to the packaged
				// resource.
				System.out.println("\u03b4\ufffd\ufffd\u0221\ufffd\ufffd\u037c\u01ac:"+pathName);
			}
		}
		
		if(result == null && mContext != null){
			result = mContext.getResources().getDrawable(id);
		}
		
		return result;
	}
	
	public static Drawable getSelectDrawable(int id0,int id1,int id2,String suffix){
		// StateListDrawable uses the first matching state, so disabled is added before pressed,
		// and pressed before enabled. An id of zero or less skips that state, and the images
		// bypass the cache.
		StateListDrawable bg = new StateListDrawable(); 
		if(id2 > 0){
			Drawable d2 = ResourceHelp.getDrawableAlways(id2, suffix);
			bg.addState(new int[] { -android.R.attr.state_enabled }, d2); 
		}
		if(id1 > 0){
			Drawable d1 = ResourceHelp.getDrawableAlways(id1, suffix);
			bg.addState(new int[] { android.R.attr.state_pressed }, d1);  
		}
		if(id0 > 0){
			Drawable d0 = ResourceHelp.getDrawableAlways(id0, suffix); 
			bg.addState(new int[] { android.R.attr.state_enabled }, d0);  
		}
		return bg;
	}
	
	public static Bitmap getBitmap(int id,String suffix){
		Bitmap result;
		if(allResourceBitmap.containsKey(id)){
			result = allResourceBitmap.get(id);
		}else{
			result = null;
			if(mContext != null){		
				if(rootPath != null && rootPath.length() > 0){
					// With a style directory the bitmap is rendered from the resolved drawable;
					// otherwise it is decoded straight from resources.
					result = loadStyleImage(mContext.getResources(),id,suffix);
				}else{
					result = BitmapFactory.decodeResource(mContext.getResources(), id);
				}
				
				if(result != null){
					allResourceBitmap.put(id,result);
				}
			}
		}
		
		return result;
	}
	
	public static Bitmap loadStyleImage(Resources res,int id,String suffix){
        Bitmap result = null;
        
        if(rootPath != null && rootPath.length() > 0){
	        final float density = res.getDisplayMetrics().density;
	        
	        Drawable drawable = getDrawable(id,suffix);
	        // Example: a 48×48 intrinsic drawable at density 2.0 gives a 96×96 ARGB_8888 bitmap.
	        int w = (int) (drawable.getIntrinsicWidth() * density);
	        int h = (int) (drawable.getIntrinsicHeight() * density);
	
	        result = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas();
	        canvas.setBitmap(result);
	        
	        drawable.setBounds(0, 0, w, h);
	        drawable.draw(canvas);
	        
	        // Detaches the bitmap so the returned result is no longer bound to this canvas.
	        canvas.setBitmap(null);
        }
        
        return result;
    }
	
	/**
	 * The resource entry name is the key into the style values; a missing or empty value falls
	 * back to the packaged color, otherwise a string such as "#FF0000" is parsed.
	 */
	public static int getColor(int id){
		if(mContext == null){
			return Color.WHITE;
		}
		String name = mContext.getResources().getResourceName(id);
		
		String[] names = name.split(File.separator);
		
		String pathName = names[names.length-1];
		
		String color = mSnippet.getValue(pathName);
		
		if(color == null || color.length() <= 0){
			return mContext.getResources().getColor(id);
		}else{
			return Color.parseColor(color);
		}

	}
	
    private static LinkedList<ResourceHelpCallBack> allResourceHelpCallBacks =new LinkedList<ResourceHelp.ResourceHelpCallBack>();
	public static void registerResourceHelp(String className,ResourceHelpCallBack resourceHelpCallBack){
		allResourceHelpCallBacks.add(resourceHelpCallBack);
	}
	
	/**
	 * Photo and head-image state is reset before the components redraw, and registered callbacks
	 * run last, in registration order.
	 */
	public static void callBackRefresh(){
		PhotoLoder.callBackRefresh(mContext);
		CompanyHeadImage.onDestroy();
		ContactHeadImage.onDestroy();
		
		ContactsMain.callBackRefresh();
		DialerMain.callBackRefresh();
		MmsFrame.callBackRefresh();
		
		CompanyHeadImage.callBackRefresh();
		ContactHeadImage.callBackRefresh();
		ContactTitleText.callBackRefresh();
		HeadRootFrameLayout.callBackRefresh();
		HeadRoot.callBackRefresh();
		HeadText.callBackRefresh();
		ScrollIconLinearLayout.callBackRefresh();
		DialpadImageButton.callBackRefresh();
		SettingsAdvert.callBackRefresh();
		
		for(ResourceHelpCallBack callBack : allResourceHelpCallBacks){
			callBack.onStyleSwitch();
		}
	}
}
