// Stand-in for the Braintree drop-in payment screen, which is not served here: no payment can be made,
// so it finishes at once with RESULT_CANCELED and no payment method nonce (unpaid).
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.os.Bundle;

public class BraintreePaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
