package com.bellevan.exampl.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * "aws" section of the configuration: the S3 bucket and the keys uploads use. User.saveConfig
 * reads these keys after the body is turned back into JSON.
 */
public class Aws {

    @SerializedName("s3_bucket")
    @Expose
    private String s3Bucket;
    @SerializedName("access_key_id")
    @Expose
    private String accessKeyId;
    @SerializedName("secret_access_key")
    @Expose
    private String secretAccessKey;

}
