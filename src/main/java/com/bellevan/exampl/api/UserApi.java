/*
 * Queues user-account requests through the ExamplApi base class: signup, email and Facebook login,
 * logout, profile and username changes, push-token updates, invitations, Braintree payment calls
 * and a Layer token exchange. Most methods set a loading message, add form parameters and end with
 * one get, post, put or delete call. Changing the avatar takes two stages. The public updateAvatar
 * uploads the file to S3 with the AWS credentials carried by the User object. When the upload
 * finishes, the private overload sends the resulting URL to the user's record.
 */
package com.bellevan.exampl.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.model.UploadResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.bellevan.exampl.InviteFriendsActivity;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.util.Util;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The User API.
 *
 */
public class UserApi extends ExamplApi {

    /**
     * Used to read the installation identifier and passed to the base class as its context.
     */
    Activity mActivity;

    /**
     * Public constructor that initializes the parent class also.
     *
     * @param context calling context
     */
    public UserApi(Activity context) {
        super(context);
        mActivity = context;
    }

    public void signup(User u) {
        setLoadingMessage("Signing up...");
        addParameter("user[full_name]", u.getFullName());
        addParameter("user[username]", u.getUsername());
        addParameter("user[email]", u.getEmail());
        addParameter("user[password]", u.getPassword());
        // Sends the device's installation identifier along with the account details at signup; the
        // login calls send it too.
        addParameter("user_token[installation_identifier]", Util.getInstallationIdentifier(mActivity));
        post("/users/signup");
    }

    public void registerWithInstitute(String insCode, String username) {
        setLoadingMessage("Loading...");
        addParameter("username", username);
        addParameter("institution_code", insCode);
        post("/users/institute");
    }

    /**
     * Posts to the same endpoint as registerWithInstitute but leaves out institution_code.
     */
    public void registerWithOutInstitute(String username) {
        setLoadingMessage("Loading...");
        addParameter("username", username);
        post("/users/institute");
    }

    public void login(User u) {
        setLoadingMessage("Logging in...");
        addParameter("user_token[email]", u.getEmail());
        addParameter("user_token[password]", u.getPassword());
        addParameter("user_token[installation_identifier]", Util.getInstallationIdentifier(mActivity));
        addParameter("user_token[push_token]", u.getPushToken());
        addParameter("user_token[device_type]", "android");
        post("/token");
    }

    public void facebookLogin(User u) {
        setLoadingMessage("Logging in...");
        addParameter("user_token[installation_identifier]", Util.getInstallationIdentifier(mActivity));
        addParameter("user_token[push_token]", u.getPushToken());
        addParameter("user_token[facebook_access_token]", u.getFacebookAuthToken());
        addParameter("user_token[device_type]", "android");
        post("/fb/login");
    }

    public void logout() {
        setLoadingMessage("Logging out...");
        delete("/token");
    }

    public void updateUserFullname(String fullName) {
        setLoadingMessage("Updating user details...");
        addParameter("user[full_name]", fullName);
        put("/users/profile");
    }
    /**
     * Besides the full name, sends the tutor application fields, so getTutorApplication() must not
     * return null here.
     */
    public void updateUserFullname(User u){
        setLoadingMessage("Updating user details...");
        addParameter("user[full_name]", u.getFullName());
        addParameter("tutor_application[home_city]", u.getTutorApplication().getHomeCity());
        addParameter("tutor_application[experience]", u.getTutorApplication().getExperience());
        addParameter("tutor_application[highest_degree]", u.getTutorApplication().getHighestDegree());
        addParameter("tutor_application[school_attended]", u.getTutorApplication().getSchool());
        addParameter("tutor_application[bio]", u.getTutorApplication().getAboutMe());
        put("/users/profile");
    }

    public void updateUsername(User u) {
        setLoadingMessage("Logging in...");
        addParameter("user[username]", u.getUsername());
        // The target path uses the user's numeric id, so "/users/7" for id 7.
        put("/users/"+u.getId());
    }

    public void updateAvatar(User u, File f) {
        // A null file does nothing at all: no dialog, no upload and no request.
        if (f != null) {
            setLoadingMessage("Uploading...");
            // The dialog is shown here because the upload runs outside the base class's request
            // flow; onPostExecute hides it again.
            showLoadingDialog();
            uploadToS3(u, f);
        }
    }

    /**
     * Reached only from onPostExecute once an upload has succeeded, with url set to the AWS prefix
     * followed by the S3 object key.
     */
    private void updateAvatar(User u, String url) {
        Log.d(".Exampl", "pic url = " + url);
        setLoadingMessage("Updating...");
        addParameter("user[avatar]", url);
        put("/users/"+u.getId());
    }

    public void updatePushToken(User u) {
        setLoadingMessage("Loading...");
        addParameter("user_token[device_type]", "android");
        addParameter("user_token[push_token]", u.getPushToken());
        put("/token");
    }

    public void forgotPassword(String email) {
        addParameter("user[email]", email);
        post("/users/forgot_password");
    }

    public void invite(List<InviteFriendsActivity.Friend> friends) {
        setLoadingMessage("Sending invitations...");
        // Calls addParameter twice per friend, email then name, so two friends give four calls
        // under the repeated "[]" keys; an empty list posts with no invitation parameters.
        for (InviteFriendsActivity.Friend f : friends){
        addParameter("user[invited][][email]", f.getEmail());
        addParameter("user[invited][][full_name]", f.getName());
        }
        post("/users/invite");
    }

    public void getDetails(int id) {
        setLoadingMessage(null);
        setCachePolicy(2);
        get("/users/"+id);
    }
    /**
     * The id argument does not appear in the requested path.
     */
    public void getFullNameDetails(int id) {
        setLoadingMessage(null);
        setCachePolicy(2);
        get("/users/profilefull_name");
    }

    /**
     * Requests the same path as getDetails but shows a "Loading" message instead of none.
     */
    public void getDetailsNow(int id) {
        setLoadingMessage("Loading");
        setCachePolicy(2);
        get("/users/"+id);
    }

    /**
     * Sets neither a loading message nor a cache policy before the GET.
     */
    public void getBraintreeClientToken() {
        get("/users/client_token");
    }

    public void authorize(String nonce, String token) {
        setLoadingMessage("Authorizing...");
        // An empty nonce or token is left out of the request, but both must be non-null because
        // isEmpty() is called on them.
        if (!nonce.isEmpty()) addParameter("payment_method_nonce", nonce);
        if (!token.isEmpty()) addParameter("payment_method_token", token);
        post("/users/verify_braintree_user");
    }

    public void createTransaction(double amount, String token) {
        setLoadingMessage("Payment in progress...");
        // Formats to two decimals, so 9.5 becomes "9.50". The decimal separator is always a
        // point, whatever the device's locale.
        addParameter("amount", String.format(Locale.US, "%.2f", amount));
        addParameter("payment_method_token", token);
        post("/users/create_transaction");
    }

    public void getLayerClientToken(String layerNonce) {
        setLoadingMessage("Authenticating user...");
        addParameter("nonce", layerNonce);
        post("/users/layer_token");
    }

    /**
     * Uploads the file to S3 with credentials and a bucket name taken from the User object. It
     * then waits for the result on an AsyncTask and finally triggers the avatar update.
     */
    private void uploadToS3(final User u, File f) {
        Log.d(".Exampl", "uploadToS3()");

        AWSCredentials credential = new BasicAWSCredentials(u.getAwsAccessKeyId(), u.getAwsSecretAccessKey());
        ClientConfiguration s3ClientConfig = new ClientConfiguration();
        s3ClientConfig.setProtocol(Protocol.HTTPS);
        // The connection timeout is 60 seconds and the socket timeout 80 seconds, both given in
        // milliseconds.
        s3ClientConfig.setConnectionTimeout(60000);
        s3ClientConfig.setSocketTimeout(80000);
        AmazonS3Client s3Client = new AmazonS3Client(
                credential,
                s3ClientConfig);
        // The endpoint is overridden only when S3_ENDPOINT is non-empty; otherwise the client
        // keeps the SDK's default endpoint.
        if (!Util.isEmpty(ExamplConstants.S3_ENDPOINT)) s3Client.setEndpoint(ExamplConstants.S3_ENDPOINT);

        TransferManager manager = new TransferManager(s3Client);

        // The object key joins the installation identifier, the current time in milliseconds and
        // the file name with dashes, as in "<installation>-1000-photo.jpg". The timestamp keeps
        // repeated uploads of the same file name apart.
        Upload upload = manager.upload(
                u.getAwsS3BucketName(),
                Util.getInstallationIdentifier(mActivity) + "-" + System.currentTimeMillis() + "-" + f.getName(),
                f);

        // waitForUploadResult blocks until the transfer ends, so it runs in doInBackground instead
        // of on the calling thread.
        AsyncTask<Upload, Void, UploadResult> task = new AsyncTask<Upload, Void, UploadResult>() {
            @Override
            protected UploadResult doInBackground(Upload... params) {

                try {
                    return params[0].waitForUploadResult();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (AmazonClientException ce) {
                    ce.printStackTrace();
                    Log.e(".Exampl", "Upload error while updating profile = " + ce.toString());
                }

                // Returned after an interrupt or an AmazonClientException. onPostExecute then
                // skips the avatar update, so no error reaches the user.
                return null;
            }

            @Override
            protected void onPostExecute(UploadResult uploadResult) {
                // The dialog is hidden whether or not the upload succeeded.
                hideLoadingDialog();

                if (uploadResult != null) {
                    // Builds the public URL by prefixing the object key with ExamplConstants.AWS
                    // and queues the PUT of that URL.
                    updateAvatar(u, ExamplConstants.AWS + uploadResult.getKey());
                }
            }
        };

        // onPostExecute runs back on the UI thread once doInBackground returns, so this method
        // returns before the upload completes.
        task.execute(upload);
        Log.d(".Exampl", "Async upload started.");
    }
}
