/*
 * Fills a call-log row's name and number-owner text from a worker thread and hands the result back
 * through a Handler tied to the thread that built the loader. loadCache first records which number
 * each owner view should show. It then resolves the owner string and a display name off that
 * thread and wraps them in a CalllogCache, which normalises the name. The cache is stored by
 * number and posted. The handler writes to the views only if they are still assigned to that
 * number.
 */
package com.galtedex.coshipdialer.dialer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.net.NetContactManage;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CallLogLoader{
    public interface CalllogCallback{
        void cacheLoaded(CalllogCache cache);
    }
    
    public class CalllogCache{
        public String nameStr;
        public String numberOwnStr;
        public TextView name;
        public TextView numberOwn;
        public String number;
        public CalllogCache(String name,String numberOwn,Context context,TextView numberOwn2, String number2, TextView name2){
            String nameResult = name;
        	// Null, empty or "-1" names become the unknown label, "-2" becomes the private-number
        	// label, and a temporary-account prefix is replaced by the ecall_temp_id text.
        	if(nameResult ==null || TextUtils.isEmpty(nameResult) || "-1".equals(nameResult)){
                nameResult = context.getString(R.string.unknown);
            } else if("-2".equals(nameResult)) {
            	nameResult = context.getString(R.string.private_number);
            } else if(nameResult.contains(context.getString(R.string.msg_prefix_temp_account))) {
            	nameResult = nameResult.replaceAll(context.getString(R.string.msg_prefix_temp_account), context.getString(R.string.ecall_temp_id));
            }
            
            this.nameStr = nameResult;
            this.number = number2;
            this.numberOwnStr = numberOwn;
            this.name = name2;
            this.numberOwn = numberOwn2;
            
        }
    }
    
    /**
     * Written from worker threads, hence the synchronized map; keyed by number, so a later result
     * for the same number replaces the earlier one.
     */
    public Map<String ,CalllogCache> callCache = Collections.synchronizedMap(new HashMap<String, CalllogCache>());
    /**
     * Holds the last number requested for each owner view; a newer loadCache on the same view
     * overwrites it.
     */
    public Map<TextView,String> loadingNumber = new HashMap<TextView,String>();
    
    private final Handler handler = new Handler(){
      public void handleMessage(Message msg) {
    	  CalllogCache mCache = (CalllogCache)msg.obj;
    	  // Only update the views if they still show the number that was loaded
    	  if(TextUtils.equals(loadingNumber.get(mCache.numberOwn), mCache.number)){
    		 // For example, if a recycled row is rebound from number A to B before A's thread
    		 // finishes, the map holds B and A's result is dropped.
    		 mCache.name.setText(mCache.nameStr);
    	       mCache.numberOwn.setText(mCache.numberOwnStr);
    	  }
      } ;
    };
  public void loadCache(final String number,final Context context,final TextView name,final TextView numberOwn){
      // Recorded before the thread starts so the handler compares against the latest request for
      // this view.
      loadingNumber.put(numberOwn,number);
      numberOwn.setTag(number);
      Thread mThread = new Thread() {
          public void run() {
              try{
            String numberOwnStr = Utils.queryNumberOwn(number, context);
                  String nameStr = "";
                  
                  if(number != null && number.length()>0){
                      nameStr= NetUtils.getContactNameByPhoneNumber(number);
                      
                      // An empty name, or one contained in the number itself, falls back to the
                      // account: type 1 accounts take findAdvData keyed by the id as text.
                      if(TextUtils.isEmpty(nameStr) || number.contains(nameStr)){
                          long id = NetUtils.getAccount(number);
                          if(NetContactManage.AccountType.getAccountType(id) == 1){
                              nameStr =
                                      Utils.findAdvData(id + "", context);
                          }else{
                              Log.w("TAG", "======displayNameString====" + number);
                          }
                      }
                  }
                  // With no name found, the number itself stands in; a null or empty number then
                  // becomes the unknown label inside CalllogCache.
                  CalllogCache mCache = new CalllogCache(TextUtils.isEmpty(nameStr)?number:nameStr, numberOwnStr, context,numberOwn, number,name) ;
                  callCache.put(number, mCache);
                  
                  Message msg = new Message();
                  msg.obj = mCache;
                  
                  handler.sendMessage(msg);
                  
                  // Runs after the post, so it does not delay the view update.
                  NetUtils.getAccountForce(number);
              } catch (Exception e) {
            }
          }
      };
      mThread.start();
      return;
  }
}
