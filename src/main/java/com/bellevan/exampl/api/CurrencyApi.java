/*
 * Fetches live currency conversions from a separate currency service, with the access key read
 * from a string resource. It extends RestApi directly, so it sends no user authorization and gets
 * none of ExamplApi's callbacks.
 */
package com.bellevan.exampl.api;

import android.app.Activity;

import com.bellevan.exampl.R;
import com.bellevan.exampl.rest.RestApi;
import com.bellevan.exampl.util.ExamplConstants;

public class CurrencyApi extends RestApi {

    private Activity mActivity;

    public CurrencyApi(Activity activity) {
        super(activity);
        mActivity = activity;
        setCachePolicy(2);

        BASE_URL = ExamplConstants.CURRENCY_URL;
        rest.setHost(ExamplConstants.CURRENCY_HOST);
        // The SSL flag follows the URL scheme, so a CURRENCY_URL beginning with https turns SSL
        // on.
        rest.setSsl(ExamplConstants.CURRENCY_URL.startsWith("https"));
    }

    /**
     * Get currency conversions from api.
     */
    public void getCurrencyConversions() {
        setCachePolicy(2);
        get("/live?access_key=" + mActivity.getString(R.string.currencylayer_key));
    }
}
