// Stand-in for the Braintree drop-in customization, which is not served here: it only carries the
// submit button text the app sets.
package com.braintreepayments.api.dropin;

import java.io.Serializable;

public class Customization implements Serializable {

    private String mSubmitButtonText;

    private Customization() {
    }

    public static class CustomizationBuilder {

        private final Customization mCustomization = new Customization();

        public CustomizationBuilder submitButtonText(String text) {
            mCustomization.mSubmitButtonText = text;
            return this;
        }

        public Customization build() {
            return mCustomization;
        }
    }
}
