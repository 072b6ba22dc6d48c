/*
 * Static settings for the API server, the S3 asset bucket, the currency service, the push sender
 * id, the API version path and a text marker. Most of the fields are not final, so other code can
 * change them at runtime.
 */
package com.bellevan.exampl.util;

public class ExamplConstants {

	 public static String BASE_URL = "https://www.app-host.example";
	 public static String BASE_URL_HOST = "www.app-host.example";
	  public static boolean IS_SSL = true;
	  public static int BASE_URL_PORT = 80;

    public static String AWS = "https://app-assets-prod.s3.amazonaws.com/";
    public static String AWS_BUCKET_PREFIX = "app-assets-prod/";
    /** The S3 endpoint (an S3 replacement's address); null or empty keeps the SDK's default. */
    public static String S3_ENDPOINT = null;
    public static String CURRENCY_URL = "https://apilayer.net/api";
    public static String CURRENCY_HOST = "apilayer.net";
	public static final String GCM_CLIENT_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String API_VERSION ="/v1";

	public static final String ENDTEXT ="$£$$ion_£nd£d";
}
