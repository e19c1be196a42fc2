// Stand-in for the UnionPay SDK, which no registry serves: the payment screen class that the
// app names when it starts a payment. UPPayAssistEx never starts it.
package com.unionpay.uppay;

import android.app.Activity;

public class PayActivity extends Activity {
}
