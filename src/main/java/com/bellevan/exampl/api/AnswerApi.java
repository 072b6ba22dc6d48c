/*
 * Sends an answer to a question, first uploading any attached media files to Amazon S3 one at a
 * time and then posting the answer with the resulting URLs. postAnswer collects the non-empty
 * media paths into an ordered map whose keys also fill mKeys. uploadToS3 uploads the file at the
 * head of mKeys, and when its background task finishes it stores the S3 URL on the Answer, drops
 * that key and starts the next upload. After the last key, submitAnswer turns the Answer fields
 * into request parameters and posts them. mKeys and mFiles are shared across these steps and are
 * replaced on each postAnswer call.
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
import com.bellevan.exampl.model.Answer;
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

public class AnswerApi extends ExamplApi {

    private Context mContext;
    /**
     * Signed-in user read once at construction; its AWS key pair and bucket name are used for
     * every upload, so uploading needs a current user.
     */
    private User mUser;
    /**
     * Media key to local file, in insertion order; filled by getFiles and read by the upload
     * callback to find the next file.
     */
    private LinkedHashMap<String, File> mFiles;
    /**
     * Keys still to be uploaded; index 0 is the file currently in flight.
     */
    private List<String> mKeys;

    public AnswerApi(Activity activity) {
        super(activity);
        mContext = activity;
        mUser = User.getCurrent(activity);
    }

    /**
     * Post answer to the question
     *
     * @param qId    The question id
     * @param answer Answer object
     */
    public void postAnswer(int qId, Answer answer) {
        Log.d(".Exampl", "postAnswer()");
        // Any non-empty media path sends the answer down the upload chain; with none, the answer
        // is posted at once.
        if (isFileAvailableToUpload(answer)) {
            setLoadingMessage("Uploading...");
            showLoadingDialog();
            LinkedHashMap<String, File> map = getFiles(answer);
            Set<String> keys = map.keySet();
            Iterator<String> iter = keys.iterator();
            // The do-while takes the first key without a hasNext check, which holds because
            // isFileAvailableToUpload tests the same six fields that getFiles puts in the map.
            mKeys = new ArrayList<>();
            do mKeys.add(iter.next());
            while (iter.hasNext());
            // A copy of one media file is kept in an Exampl folder on external storage, named IMG_
            // plus the current milliseconds plus the source file name.
            File examplImgDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/Exampl");
            if (!examplImgDirectory.exists()) {
                examplImgDirectory.mkdir();
            }
            if (examplImgDirectory.exists()) {
                // With exactly three files the third entry is copied, otherwise the first; e.g.
                // photo, drawn and composite images give [photo_image, drawn_image,
                // composite_image], so the composite image is saved.
                if (map.size() == 3) {
                    try {
                        File f = new File(String.valueOf(map.get(mKeys.get(2))));
                        File file = new File(examplImgDirectory, "IMG_" + System.currentTimeMillis() + f.getName());
                        file.createNewFile();
                        FileChannel src = new FileInputStream(f).getChannel();
                        FileChannel dst = new FileOutputStream(file).getChannel();
                        dst.transferFrom(src, 0, src.size());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        File f = new File(String.valueOf(map.get(mKeys.get(0))));
                        File file = new File(examplImgDirectory, "IMG_" + System.currentTimeMillis() + f.getName());
                        file.createNewFile();
                        FileChannel src = new FileInputStream(f).getChannel();
                        FileChannel dst = new FileOutputStream(file).getChannel();
                        dst.transferFrom(src, 0, src.size());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only the first file is started here; the rest are chained from the upload callback
            // in mKeys order.
            uploadToS3(qId, answer, map.get(mKeys.get(0)));
        } else {
            submitAnswer(qId, answer);
        }
    }

    /**
     * Get files from answer object.
     *
     * @param answer Answer object
     * @return A map of parameter keys to files
     */
    private LinkedHashMap<String, File> getFiles(Answer answer) {
        // Insertion order fixes the upload order and the index used for the local copy: photo,
        // drawn, composite, audio, video thumbnail, video. Empty paths are skipped, and each field
        // must be non-null since isEmpty is called on it.
        mFiles = new LinkedHashMap<>();
        if (!answer.getPhotoImageUrl().isEmpty()) {
            mFiles.put("photo_image", new File(answer.getPhotoImageUrl()));
        }
        if (!answer.getDrawnImageUrl().isEmpty()) {
            mFiles.put("drawn_image", new File(answer.getDrawnImageUrl()));
        }
        if (!answer.getCompositeImageUrl().isEmpty()) {
            mFiles.put("composite_image", new File(answer.getCompositeImageUrl()));
        }
        if (!answer.getAudioUrl().isEmpty()) {
            mFiles.put("audio_clip", new File(answer.getAudioUrl()));
        }
        if (!answer.getVideoThumbnail().isEmpty()) {
            mFiles.put("video_thumbnail", new File(answer.getVideoThumbnail()));
        }
        if (!answer.getVideoUrl().isEmpty()) {
            mFiles.put("video_url", new File(answer.getVideoUrl()));
        }
        return mFiles;
    }

    /**
     * Checks available files for upload
     *
     * @param answer Answer object
     * @return True or False
     */
    private boolean isFileAvailableToUpload(Answer answer) {
        // True when at least one of the six media fields is non-empty, so a true result means
        // getFiles returns a non-empty map.
        return !(answer.getPhotoImageUrl().isEmpty() && answer.getDrawnImageUrl().isEmpty() && answer.getCompositeImageUrl().isEmpty() &&
                answer.getAudioUrl().isEmpty() && answer.getVideoThumbnail().isEmpty() &&
                answer.getVideoUrl().isEmpty());
    }

    /**
     * Submit answer to the server
     *
     * @param qId    The question id
     * @param answer Answer object
     */
    private void submitAnswer(final int qId, final Answer answer) {
        // Reached directly for answers without media, or after the last upload, when the media
        // fields already hold S3 URLs set by setUrl.
        Log.d(".Exampl", "submitAnswer()");
        setLoadingMessage("Submitting answer...");
        if (!answer.getBody().isEmpty()) {
            addParameter("answer[body]", answer.getBody());
        }
        if (!answer.getAudioUrl().isEmpty()) {
            addParameter("answer[audio_clip]", answer.getAudioUrl());
        }
        if (!answer.getVideoThumbnail().isEmpty()) {
            addParameter("answer[video_thumbnail]", answer.getVideoThumbnail());
        }
        if (!answer.getVideoUrl().isEmpty()) {
            addParameter("answer[video_url]", answer.getVideoUrl());
        }
        if (!answer.getPhotoImageUrl().isEmpty()) {
            addParameter("answer[photo_image]", answer.getPhotoImageUrl());
        }
        if (!answer.getDrawnImageUrl().isEmpty()) {
            addParameter("answer[drawn_image]", answer.getDrawnImageUrl());
        }
        // composite_image falls back to the drawn image, then the photo; e.g. an answer with only
        // a photo sends the photo URL as both photo_image and composite_image.
        if ((!answer.getCompositeImageUrl().isEmpty()) || (!answer.getDrawnImageUrl().isEmpty()) || (!answer.getPhotoImageUrl().isEmpty())) {
            addParameter("answer[composite_image]", !answer.getCompositeImageUrl().isEmpty()
                    ? answer.getCompositeImageUrl()
                    : (!answer.getDrawnImageUrl().isEmpty() ? answer.getDrawnImageUrl() : answer.getPhotoImageUrl()));
        }
        post("/questions/" + qId + "/answers");
    }

    /**
     * Upload file to AmazonS3
     *
     * @param qId      question id
     * @param answer   Answer object
     * @param file     The file to upload
     */
    private void uploadToS3(final int qId, final Answer answer, final File file) {
        Log.d(".Exampl", "uploadToS3()");
        // Each call builds a new client and TransferManager from the current user's credentials,
        // using HTTPS with a 60 s connection and 80 s socket timeout.
        AWSCredentials credental = new BasicAWSCredentials(mUser.getAwsAccessKeyId(), mUser.getAwsSecretAccessKey());
        ClientConfiguration s3ClientConfig = new ClientConfiguration();
        s3ClientConfig.setProtocol(Protocol.HTTPS);
        s3ClientConfig.setConnectionTimeout(60000);
        s3ClientConfig.setSocketTimeout(80000);
        AmazonS3Client s3Client = new AmazonS3Client(credental, s3ClientConfig);
        if (!Util.isEmpty(ExamplConstants.S3_ENDPOINT)) s3Client.setEndpoint(ExamplConstants.S3_ENDPOINT);
        TransferManager tm = new TransferManager(s3Client);

        // TransferManager processes all transfers asynchronously,
        // so this call will return immediately.
        Upload upload = tm.upload(
                mUser.getAwsS3BucketName(), Util.getInstallationIdentifier(mContext) + "-" + System.currentTimeMillis() + "-" + file.getName(), file);

        // The object key joins the installation identifier, the current milliseconds and the file
        // name with dashes; the task below blocks on the upload off the main thread and hands the
        // result to onPostExecute.
        new AsyncTask<Upload, Void, UploadResult>() {

            @Override
            protected UploadResult doInBackground(Upload... params) {
                try {
                    return params[0].waitForUploadResult();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (AmazonClientException ce) {
                    ce.printStackTrace();
                    Log.e(".Exampl", "Upload error while answering = " + ce.toString());
                }
                // An interrupted wait or client error yields null, which onPostExecute treats as a
                // failed upload.
                return null;
            }

            @Override
            protected void onPostExecute(UploadResult uploadResult) {
                // A failed upload ends the chain as an error: the answer is not sent with a local
                // path.
                if (uploadResult == null) {
                    hideLoadingDialog();
                    onError("Upload failed");
                    return;
                }
                // The answer field named by the head key gets ExamplConstants.AWS plus the
                // uploaded object key.
                setUrl(answer, mKeys.get(0), uploadResult.getKey());
                // Removing the head after starting the next upload is fine because the new task
                // reads mKeys only in its own onPostExecute, which runs later on the main thread;
                // e.g. [photo_image, audio_clip] uploads audio_clip next and leaves [audio_clip].
                if (mKeys.size() > 1) {
                    uploadToS3(qId, answer, mFiles.get(mKeys.get(1)));
                    mKeys.remove(0);
                } else {
                    // Last key finished, so every uploaded field now carries its S3 URL and the
                    // answer is posted.
                    hideLoadingDialog();
                    submitAnswer(qId, answer);
                }
            }
        }.execute(upload);
        Log.d(".Exampl", "Async upload started.");

    }

    /**
     * Set public URL retrieved from AmazonS3 to append its data in Answer object
     *
     * @param answer   Answer object
     * @param keyValue Parameter key in answer object
     * @param fileName Name of the uploaded file
     */
    private void setUrl(Answer answer, String keyValue, String fileName) {
        // An unknown key leaves the answer unchanged.
        String url = ExamplConstants.AWS + fileName;
        Log.d(".Exampl", "Url = " + url);
        if (keyValue.equals("photo_image")) {
            answer.setPhotoImageUrl(url);
        } else if (keyValue.equals("drawn_image")) {
            answer.setDrawnImageUrl(url);
        } else if (keyValue.equals("composite_image")) {
            answer.setCompositeImageUrl(url);
        } else if (keyValue.equals("audio_clip")) {
            answer.setAudioUrl(url);
        } else if (keyValue.equals("video_url")) {
            answer.setVideoUrl(url);
        } else if (keyValue.equals("video_thumbnail")) {
            answer.setVideoThumbnail(url);
        }
    }
}
