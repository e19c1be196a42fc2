/*
 * Shows a purchase confirmation screen and lets a logged-in user pay through Alipay or the
 * inherited UnionPay flow. onCreate reads the account, splits the '&'-separated purchase details
 * from the intent into the pay, give, unit price, times and product fields, and then passes the
 * UnionPay order map to the parent through setParamter. A click on the Alipay row builds and signs
 * the order string, submits the order on one thread and runs the Alipay SDK on another. The SDK
 * status code comes back through mHandler to handleMessage. UnionPay results arrive through
 * eventCallBack, and both paths save OrderBean records to the local orderdb when a payment
 * succeeds.
 */
package com.galtedex.coshipdialer.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.galtedex.db.FinalDb;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.pay.alipay.AliPayUtil;
import com.galtedex.coshipdialer.pay.alipay.Rsa;
import com.galtedex.coshipdialer.pay.unionpay.UnionPayActivity;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.widget.StyleTextView;
import com.gallavio.android.Constants;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class PaySureActivity extends UnionPayActivity implements AdapterView.OnItemClickListener, Handler.Callback {
    private String Tag = "PaySureActivity";
    private LayoutInflater layoutInflater;
    private ListView payWayList;
    private PayWayAdapter  payWayAdapter;

    private Handler mHandler;
    private Map<String, String> aliPayMap;
    private String orderInfo;
   
    /**
     * Account from the login info; -1 means no account is logged in.
     */
    private long lAccount;
    /**
     * Stays empty when the user is not logged in, so the number line shows the format with an
     * empty value.
     */
    private String phoneNumber ="";
  
    /**
     * Filled from the intent extra by initView; pay and give must contain a '.', because their
     * integer parts are cut at its index.
     */
    private String pay,give,unitPriceString,totalTimes,productId;
    //以下为支付宝返回的支付结果状态码
    public static final int	ALIPAY_SUCCESS	=	9000;   //订单支付成功
    public static final int ALIPAY_GOING	= 	8000;		//正在处理中
    public static final int ALIPAY_FAIL	= 		4000;		//订单支付失败
    public static final int ALIPAY_CANCEL	= 	6001;		//用户中途取消
    public static final int ALIPAY_EXCEPTION	=6002;		//网络连接出错

    //以下为银联支付的事件码
    public static final int EVENT_GET_TN_FAILE = 100;
    public static final int EVENT_PAY_SUCCESS = 101;
    public static final int EVENT_PAY_FAILE = 102;
    public static final int EVENT_PAY_CANCEL = 103;
    public static final int EVENT_PAY_EXCEPTION = 104;
    public static final int EVENT_GET_TN_WRONGFUL = 105;
    public static final int EVENT_ENTWORK_DISABLE = 106;
   
    /**
     * Static order numbers read by startSbumit and buildOrderBean, shared by every instance of
     * this screen.
     */
    public static String TRADE_NO_ALI;
    public static String TRADE_NO_UNION;
    
    private AliPayUtil aliPayUtil;
    private FinalDb finalDb;
    
    private ProgressDialog mLoadingDialog = null;
    
	private final String AliPay = "alipay";
	private final String UnionPay = "unionpay";
	
	/**
	 * Set by getAccount; onItemClick refuses to start any payment while it is false.
	 */
	private boolean isLogin;
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        layoutInflater = LayoutInflater.from(this);
        // getAccount must run before initView, which shows phoneNumber, and initView must run
        // before the map below, which reads pay and give.
        getAccount();   
        initView();
        finalDb = FinalDb.create(this, "orderdb");
        aliPayUtil = new AliPayUtil();
        // The Handler is created here on the UI thread, so the Alipay worker thread can post
        // status codes back for toasts.
        mHandler = new Handler(this);
        
        
        // Uses the integer parts only, e.g. pay "50.0" and give "10.0" fill the string with "50"
        // and "10".
        String productName = getString(R.string.pay_item_content1, 
    			(CharSequence)pay.subSequence(0, pay.indexOf(".")), 
    			(CharSequence)give.subSequence(0,give.indexOf(".")));
        Map <String,String> map = new HashMap<String, String>();
    	float payFolat = Float.parseFloat(pay);
    	DecimalFormat fnum = new DecimalFormat("##0.00"); 
    	// "##0.00" gives two decimals, e.g. 50.0 becomes "50.00".
    	String payString = fnum.format(payFolat);  
    	 map.put("userid",""+ lAccount);
         map.put("itemnumber",productId);
         map.put("paycount",payString);
         map.put("orderDescription",productName);
         Log.v(Tag, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd  userid = " + lAccount +"   itemnumber = " + productId +"  paycount=" + payString+"orderDescription="+productName);
         super.setParamter(map);
        
    }
    
    @Override
    public boolean handleMessage(Message msg) {
    	int Stringid = 0;
    	switch (msg.what) {
		case ALIPAY_CANCEL:
			Stringid = R.string.pay_cancel;
			break;
		case ALIPAY_EXCEPTION:
			Stringid = R.string.pay_exception;
			break;
		case ALIPAY_FAIL:
			Stringid = R.string.pay_fail;
			break;
		case ALIPAY_GOING:
			Stringid = R.string.pay_going;
			break;
		case ALIPAY_SUCCESS:
			Stringid = R.string.pay_success;
			//保存订单记录到本地数据库
			finalDb.save(buildOrderBean(AliPay, 1));
			finalDb.save(buildOrderBean(AliPay, 2));
			break;

		default:
			return false;
		}
    	Toast.makeText(this, getResources().getString(Stringid), Toast.LENGTH_SHORT).show();
		return false;
    }
    
    
	private void getAccount() {
		PacketAccountLoginInfo packetAccountLoginInfo = NetUtils
				.getAccountLoginInfo();
    
		lAccount = packetAccountLoginInfo.lAccount;
		
		if (lAccount == -1 || !packetAccountLoginInfo.bLogin) {
			showToast(getResources().getString(R.string.login_prior), 1);
			isLogin = false;
		} else {
			phoneNumber = NetUtils.getPhoneNumber(lAccount);
			isLogin = true;
		}
	}
	
	
	
    /**
     * Expects the "stringBuffer" extra to hold at least five '&'-separated fields: pay, give, unit
     * price, total times and product id.
     */
    private void initView() {
    	setContentView(R.layout.pay_sure_main);
        StyleTextView titilTextView = (StyleTextView) findViewById(R.id.pay_item_con1);
        StyleTextView numberTextView = (StyleTextView) findViewById(R.id.pay_detil_number);
        TextView unitPrice = (TextView) findViewById(R.id.unit_price);
        String stringBuffer = getIntent().getStringExtra("stringBuffer");
        
        //添加textview左右移动的动画
    	Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.pay_center_discount);
    	TextView tv = (TextView) findViewById(R.id.discount_tiltle);
    	tv.startAnimation(shakeAnim);
        
        String[] stringBuffers = stringBuffer.split("&");
        pay = stringBuffers[0];
        give = stringBuffers[1];
        unitPriceString = stringBuffers[2];
        totalTimes = stringBuffers[3];
        productId = stringBuffers[4];
        titilTextView.setText(getString(R.string.pay_item_content1, 
        			(CharSequence)pay.subSequence(0, pay.indexOf(".")), 
        			(CharSequence)give.subSequence(0,give.indexOf("."))));
        numberTextView.setText(getString(R.string.tel_string, phoneNumber));
        //单价最多保留两位小数
        String uf = "";
        if(unitPriceString.indexOf(".") !=-1){
        	if(unitPriceString.indexOf(".")+3 <= unitPriceString.length()){
        		uf = (String) unitPriceString.subSequence(0,unitPriceString.indexOf(".")+3);
        	}else{
        		uf = unitPriceString;
        	}
        }else{
        	uf = unitPriceString;
        }
        unitPrice.setText(uf);
        payWayList = (ListView) findViewById(R.id.list);
        payWayAdapter = new PayWayAdapter();
        payWayList.setAdapter(payWayAdapter);
        payWayList.setOnItemClickListener(this);
	}
    
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// 登录判断，如果没有登录，就提示要进行登录
		if (!isLogin) {
			showToast(getResources().getString(R.string.login_prior), 1);
			return;
		}

		// The tag is set by PayWayAdapter.getView and decides which payment flow starts.
		String tagString = view.getTag().toString();

		if ("aliPay".equals(tagString)) {
			// BuildOrder must run first, because startAliPay reads the orderInfo it sets.
			BuildOrder();
			startSbumit();
			startAliPay();

		} else if ("unionPay".equals(tagString)) {
			// Hands off to the inherited UnionPay flow, which uses the map given to setParamter in
			// onCreate.
			super.initPayParameter();
		}

	}
	
	@Override
	public void doStartUnionPayPlugin(Activity activity, String tn,
			String mode) {
		// Opens the UnionPay plugin with the transaction number and mode passed in by the caller.
		UPPayAssistEx.startPayByJAR(activity, PayActivity.class, null, null,
				tn, mode);
	}
	
	@Override
	public void eventCallBack(int code) {
		switch (code) {

		case EVENT_PAY_SUCCESS:// 银联支付成功
			showToast(getResources().getString(R.string.pay_success), 0);
			// A UnionPay success saves only a type 2 record, unlike the Alipay path, which saves
			// two.
			finalDb.save(buildOrderBean(UnionPay, 2));
			break;

		case EVENT_PAY_FAILE://银联支付失败
			showToast(getResources().getString(R.string.pay_fail), 0);
			break;

		case EVENT_PAY_CANCEL://银联支付取消
			showToast(getResources().getString(R.string.pay_cancel), 0);
			break;

		case EVENT_ENTWORK_DISABLE:// 网络连接不可用
			showToast(getResources().getString(R.string.net_work_unable), 0);
			break;

		case EVENT_GET_TN_FAILE:
		case EVENT_GET_TN_WRONGFUL:
			// One counter is shared by transaction-number failures and payment exceptions. Counts
			// 1 and 2 show the normal message, and count 3 shows union_exception_msg and resets
			// the counter to 0.
			Constants.UNION_FAIL_COUNT++;
			if (Constants.UNION_FAIL_COUNT < 3) {
				showToast(getResources().getString(R.string.tn_fail), 0);
			} else {
				showToast(getResources().getString(R.string.union_exception_msg), 0);
				Constants.UNION_FAIL_COUNT = 0;
			}
			break;
		case EVENT_PAY_EXCEPTION:
			Constants.UNION_FAIL_COUNT++;
			if (Constants.UNION_FAIL_COUNT < 3) {
				showToast(getResources().getString(R.string.pay_exception), 0);
			} else {
				showToast(getResources().getString(R.string.union_exception_msg), 0);
				Constants.UNION_FAIL_COUNT = 0;
			}

			break;
		}
		
		
	}
	
	@Override
	public void onstartTn() {
		// Indeterminate dialog with an empty title, shown while the transaction number is being
		// fetched.
		mLoadingDialog = ProgressDialog.show(this, // context
				"", // title
				getResources().getString(R.string.unionpay_title), // message
				true); // 进度是否是不确定的
	}

	@Override
	public void endTn() {
		// The check lets endTn run safely before onstartTn or after the dialog has already closed.
		if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}
    
    

	private void BuildOrder() {
		Log.i("ExternalPartner", "onItemClick");
		// 生成订单信息及签名
		String itemOutTradeNo = productId + "_" + lAccount;;
		String subject = getString(R.string.pay_item_content1, 
    			(CharSequence)pay.substring(0, pay.indexOf(".")), 
    			(CharSequence)give.substring(0,give.indexOf(".")));
		String price = "";
		if(pay.indexOf(".") !=-1){
			// Keeps at most two decimals, e.g. "50.000" gives "50.00" and "50.5" stays "50.5".
			price = pay.substring(0, Math.min(pay.length(), pay.indexOf(".")+3));
		}else{
			price=pay;
		}
		String s = aliPayUtil.getNewOrderInfo(this, itemOutTradeNo, subject,
				price,productId,""+lAccount);

		String signString = Rsa.sign(s, "YOUR_RSA_PRIVATE_KEY");
		// The signature is URL-encoded, then quoted and appended as sign="..." before the sign
		// type.
		signString = URLEncoder.encode(signString);
		String signType = aliPayUtil.getSignType();
		String orderInfo = s
				+ "&sign=" + '"' + signString + '"' + "&" + signType;
		this.orderInfo = orderInfo;
	}
    
    /**
     * Reports the order to the server on a background thread; total_fee sends only the integer
     * part of pay.
     */
    private void startSbumit(){
        // A new map is made on each call, so the thread started below reads the map from this
        // call.
        aliPayMap = new HashMap<String, String>();
		aliPayMap.put("userid",""+lAccount);
		aliPayMap.put("itemnumber",productId);
		aliPayMap.put("ordernumber",TRADE_NO_ALI);
		aliPayMap.put("total_fee",(String) pay.subSequence(0, pay.indexOf(".")));
		new Thread(){
			public void run() {
				super.run();
				AliPayUtil.submitOrder(aliPayMap);
			};
		}.start();
    }
    
    
    private void startAliPay(){
    	 try {
             // start the pay.
             new Thread() {
                 public void run() {
                     // alipay.pay blocks until the SDK returns, which is why it runs off the UI
                     // thread.
                     AliPay alipay = new AliPay(PaySureActivity.this,mHandler);
                     
                     String result = alipay.pay(orderInfo);

                     String resultString = null;
                     int k = result.indexOf("");
                     if (k != -1 && k + 19 < result.length()) {
                     	// The four characters 14 to 17 past k are taken as the status code; a
                     	// result not longer than k + 19 gives no code.
                     	resultString = result.substring(k + 14, k + 18);
                     	 Log.i(Tag, "resultString==" + resultString);
                     }
                     Log.i(Tag, "result = \u05a7\ufffd\ufffd\ufffd\ufffd\ufffd" + resultString);
                     if (resultString == null || resultString.isEmpty()) {
						mHandler.sendEmptyMessage(ALIPAY_EXCEPTION);
					}else {
						// If the code cannot be parsed, ALIPAY_EXCEPTION stays and is still sent
						// through finally.
						int ress = ALIPAY_EXCEPTION;
						try {
							ress = Integer.parseInt(resultString);
						} catch (Exception e) {
							e.printStackTrace();
						}finally {
							mHandler.sendEmptyMessage(ress);
						}
					}
                 }
             }.start();

         } catch (Exception ex) {
             // This catch only covers creating and starting the thread; exceptions thrown inside
             // run do not reach it.
             ex.printStackTrace();
             Toast.makeText(PaySureActivity.this, R.string.remote_call_failed,Toast.LENGTH_SHORT).show();
         }
    }
    

	private class PayWayAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// With a count of 1, only position 0 is requested, so the list shows just the Alipay
			// row.
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View currentView;
			// A new row is inflated on every call; convertView is not reused.
			currentView = layoutInflater.inflate(R.layout.pay_way_item,null);	
			if(position == 0){
				ImageView aliPayImg = (ImageView) currentView.findViewById(R.id.pay_way_icon);
				TextView payContent = (TextView) currentView.findViewById(R.id.pay_way_content);
				aliPayImg.setImageResource(R.drawable.ali_pay_icon);
				payContent.setText(R.string.alipay);
				currentView.setTag("aliPay");
			}else{
				ImageView aliPayImg = (ImageView) currentView.findViewById(R.id.pay_way_icon);
				TextView payContent = (TextView) currentView.findViewById(R.id.pay_way_content);
				aliPayImg.setImageResource(R.drawable.unionpay_icon);
				payContent.setText(R.string.unionpay);
				currentView.setTag("unionPay");
			}
			return currentView;
		}
		
	}
    
    
    /**
     * Type 0 shows a long toast, type 1 a short one, and any other value shows nothing.
     */
    private void showToast(String text,int type) {
    	
    	if (type == 0) {
    		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}else if (type == 1) {
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
    	 
    }
    

	/**
	 * The typeWay argument picks which static trade number goes into the bean; any other value
	 * leaves the order number unset.
	 */
	private OrderBean buildOrderBean(String typeWay, int type) {
		OrderBean orderBean = new OrderBean();
		orderBean.setUserid("" + lAccount);
		orderBean.setItemnumber(productId);
		orderBean.setTotal_fee(pay);
		orderBean.setType(type);
		// Stores the value of Constants.currentTimes at the moment the record is built.
		orderBean.setOldTimes(Constants.currentTimes);
		if (AliPay.equals(typeWay)) {
			orderBean.setOrdernumber(TRADE_NO_ALI);
		}else if (UnionPay.equals(typeWay)) {
			orderBean.setOrdernumber(TRADE_NO_UNION);
		}
		
		
		return orderBean;
	}
    

    @Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
}
