/*
 * Posts a reply to an answer, first uploading the reply's local media files to S3 one at a time.
 * postReply gathers the files into mFiles and their keys into mKeys, copies one file into an
 * external folder and starts uploadToS3 with the first file. Each upload callback replaces that
 * file's local path in the Reply with a remote URL and starts the next upload. After the last one,
 * submitReply posts the reply to the answer given by aId. A reply with no media skips the uploads.
 */
package com.bellevan.exampl.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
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
import com.bellevan.exampl.model.Reply;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The fields hold one reply's upload state between the asynchronous callbacks and are rewritten by
 * each postReply call.
 */
public class ReplyApi extends ExamplApi{

    /**
     * Read once in the constructor; it supplies the AWS credentials and bucket name for every
     * upload.
     */
    private User mUser;
    /**
     * Keys still to upload, in order; the head is the file in flight and is removed just after the
     * next upload starts.
     */
    private List<String> mKeys;
    private LinkedHashMap<String,File> mFiles;
    private Context mContext;

    public ReplyApi(Activity activity) {
        super(activity);
        mContext = activity;
        mUser = User.getCurrent(activity);
    }

    /**
     * The answer id aId is carried unchanged through every upload step to the final submitReply.
     */
    public void postReply(final int aId, final Reply r) {
        Log.d(".Exampl","postReply()");
        if (isFileAvailableToUpload(r)) {
            setLoadingMessage("Uploading...");
            showLoadingDialog();
            LinkedHashMap<String, File> map = getFiles(r);
            Set<String> keys = map.keySet();
            Iterator<String> iter = keys.iterator();
            mKeys = new ArrayList<String>();
            // A first key always exists here, because isFileAvailableToUpload and getFiles test
            // the same six fields.
            do {
                mKeys.add(iter.next());
            } while (iter.hasNext());

            // Keep a local copy of the picked file in the app's external folder
            File examplImgDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/Exampl");
            if (!examplImgDirectory.exists()) {
                examplImgDirectory.mkdir();
            }
            if (examplImgDirectory.exists()) {
                // With exactly three entries the third key's file is copied, for example composite
                // after photo and drawn; otherwise the first key's file is copied.
                if (map.size() == 3) {
                    try {
                        File f = new File(String.valueOf(map.get(mKeys.get(2))));
                        File file = new File(examplImgDirectory, "IMG_" + System.currentTimeMillis() + f.getName());
                        file.createNewFile();
                        FileChannel source = new FileInputStream(f).getChannel();
                        FileChannel destination = new FileOutputStream(file).getChannel();
                        // An IOException during the copy is only printed, and the uploads still
                        // start below.
                        destination.transferFrom(source, 0, source.size());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        File f = new File(String.valueOf(map.get(mKeys.get(0))));
                        File file = new File(examplImgDirectory, "IMG_" + System.currentTimeMillis() + f.getName());
                        file.createNewFile();
                        FileChannel source = new FileInputStream(f).getChannel();
                        FileChannel destination = new FileOutputStream(file).getChannel();
                        destination.transferFrom(source, 0, source.size());

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The first file's upload is the one whose callback reads mKeys.get(0).
            uploadToS3(aId,r,map.get(mKeys.get(0)));
        } else {
            submitReply(aId, r);
        }
    }

    /**
     * Insertion order sets the upload order: photo, drawn, composite, audio, video thumbnail,
     * video.
     */
    private LinkedHashMap<String,File> getFiles(Reply r) {
        mFiles = new LinkedHashMap<String,File>();

        if (!r.getPhotoImageUrl().isEmpty()) {
            mFiles.put("photo_image",new File(r.getPhotoImageUrl()));
        }

        if (!r.getDrawnImageUrl().isEmpty()) {
            mFiles.put("drawn_image",new File(r.getDrawnImageUrl()));
        }

        if (!r.getCompositeImageUrl().isEmpty()) {
            mFiles.put("composite_image",new File(r.getCompositeImageUrl()));
        }

        if (!r.getAudioUrl().isEmpty()) {
            mFiles.put("audio_clip",new File(r.getAudioUrl()));
        }

        if (!r.getVideoThumbnail().isEmpty()) {
            mFiles.put("video_thumbnail",new File(r.getVideoThumbnail()));
        }

        if (!r.getVideoUrl().isEmpty()) {
            mFiles.put("video_url",new File(r.getVideoUrl()));
        }
        return mFiles;
    }

    private boolean isFileAvailableToUpload(Reply r) {
        // Covers exactly the fields getFiles adds, so a true result guarantees a non-empty file
        // map.
        return  ( !r.getPhotoImageUrl().isEmpty()
                || !r.getDrawnImageUrl().isEmpty()
                || !r.getCompositeImageUrl().isEmpty()
                || !r.getAudioUrl().isEmpty()
                || !r.getVideoUrl().isEmpty()
                || !r.getVideoThumbnail().isEmpty());
    }

    /**
     * Runs once all uploads have finished, so the media fields then hold remote URLs. Each
     * parameter is sent only when its field is non-empty.
     */
    private void submitReply(int aId, Reply r) {
        Log.d(".Exampl","submitReply()");
        setLoadingMessage("Submitting Comment...");
        if (!r.getBody().isEmpty()) {
            addParameter("reply[body]", r.getBody());
        }

        if (!r.getAudioUrl().isEmpty()) {
            addParameter("reply[audio_clip]", r.getAudioUrl());
        }

        if (!r.getVideoThumbnail().isEmpty()) {
            addParameter("reply[video_thumbnail]", r.getVideoThumbnail());
        }

        if (!r.getVideoUrl().isEmpty()) {
             addParameter("reply[video_url]", r.getVideoUrl());
        }

        if (!r.getPhotoImageUrl().isEmpty()) {
            addParameter("reply[photo_image]", r.getPhotoImageUrl());
        }

        if (!r.getDrawnImageUrl().isEmpty()) {
           addParameter("reply[drawn_image]", r.getDrawnImageUrl());
        }

        // composite_image is sent whenever any image exists, preferring composite, then drawn,
        // then photo. For example, with only a photo URL, composite_image carries the photo URL.
        if ( !r.getCompositeImageUrl().isEmpty() ||
                !r.getDrawnImageUrl().isEmpty()  ||
                !r.getPhotoImageUrl().isEmpty() ) {
            addParameter("reply[composite_image]",
                    (r.getCompositeImageUrl().isEmpty() ? (r.getDrawnImageUrl().isEmpty() ? r.getPhotoImageUrl() : r.getDrawnImageUrl()) : r.getCompositeImageUrl()));
        }

        // The reply is posted under the answer id, for example /answers/9/replies.
        post("/answers/" + aId + "/replies");
    }

    /**
     * Builds a fresh S3 client per file with HTTPS, 60000 ms connect and 80000 ms socket timeouts,
     * and an endpoint override when the constant is non-empty.
     */
    private void uploadToS3(final int aId, final Reply r, final File f) {
        Log.d(".Exampl","uploadToS3()");

        AWSCredentials credential = new BasicAWSCredentials(mUser.getAwsAccessKeyId(),mUser.getAwsSecretAccessKey());
        ClientConfiguration s3ClientConfig = new ClientConfiguration();
        s3ClientConfig.setProtocol(Protocol.HTTPS);
        s3ClientConfig.setConnectionTimeout(60000);
        s3ClientConfig.setSocketTimeout(80000);
        AmazonS3Client s3Client = new AmazonS3Client(credential, s3ClientConfig);
        if (!Util.isEmpty(ExamplConstants.S3_ENDPOINT)) s3Client.setEndpoint(ExamplConstants.S3_ENDPOINT);

        TransferManager manager = new TransferManager(s3Client);
        // The object key is the installation identifier, current millis and file name joined by
        // hyphens.
        final Upload upload = manager.upload(mUser.getAwsS3BucketName(), Util.getInstallationIdentifier(mContext) + "-" + System.currentTimeMillis() + "-" + f.getName(), f);

        final AsyncTask<Upload,Void,UploadResult> task = new AsyncTask<Upload, Void, UploadResult>() {
            // Waits for the upload on the background thread; an interrupt or client error is
            // logged and returns null.
            @Override
            protected UploadResult doInBackground(Upload... params) {
                UploadResult result = null;
                try{
                    result = params[0].waitForUploadResult();
                }catch(InterruptedException e){
                    e.printStackTrace();
                }catch (AmazonClientException ce) {
                    ce.printStackTrace();
                    Log.e(".Exampl","Upload error while commenting = "+ce.toString());
                }
                return result;
            }

            @Override
            protected void onPostExecute(UploadResult result){

                // A null result ends the chain as an error: the reply is not submitted with a
                // local path.
                if (result==null) {
                    hideLoadingDialog();
                    onError("Upload failed");
                    return;
                }
                // The head of mKeys is this file's key, because the earlier head was removed right
                // after this upload began.
                setUrl(r, mKeys.get(0), result.getKey());

                // Upload the remaining files one by one, then submit the reply
                if (mKeys.size()>1) {
                    // With keys photo and audio, the photo callback sets the photo URL, starts the
                    // audio upload and leaves only audio; the audio callback then submits the
                    // reply.
                    uploadToS3(aId,r, mFiles.get(mKeys.get(1)));
                    mKeys.remove(0);
                } else {
                    hideLoadingDialog();
                    // Reached only from the last file's callback, so the reply is submitted once.
                    submitReply(aId, r);
                }
            }
        };
        task.execute(upload);
        Log.d(".Exampl","Async upload started.");
    }

    private void setUrl(Reply r, String key, String file) {
        // The remote URL is the ExamplConstants.AWS prefix plus the returned S3 object key;
        // unmatched keys leave the reply unchanged.
        String url = ExamplConstants.AWS + file;

        Log.d(".Exampl","Url = "+url);

        if (key.equals("photo_image")) {
            r.setPhotoImageUrl(url);
        } else if (key.equals("drawn_image")) {
            r.setDrawnImageUrl(url);
        } else if (key.equals("composite_image")) {
            r.setCompositeImageUrl(url);
        } else if (key.equals("audio_clip")) {
            r.setAudioUrl(url);
        } else if (key.equals("video_url")) {
            r.setVideoUrl(url);
        } else if (key.equals("video_thumbnail")) {
            r.setVideoThumbnail(url);
        }
    }


}
