/*
 * Builds question and live-chat requests on top of the inherited ExamplApi helpers. Most public
 * methods set a loading message, and sometimes a cache policy and parameters. Each then makes one
 * HTTP-verb call on a path built from question and live-chat request ids. Posting a question is
 * the one multi-step flow. postQuestion gathers the question's local media files into mFiles and
 * their keys into mKeys, copies one file into an external folder, then hands the files to
 * uploadToS3 one at a time. Each finished upload swaps that file's local path in the Question for
 * a remote URL, and after the last one askQuestion posts the question.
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
import com.bellevan.exampl.FilterActivity;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.Question;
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
 * The fields below hold the state of one posting flow and are rewritten by each postQuestion call,
 * because the asynchronous upload callbacks read them later.
 */
public class QuestionApi extends ExamplApi{

    /**
     * Read once in the constructor; its AWS access key, secret and bucket name are used for every
     * upload this instance makes.
     */
    private User mUser;
    /**
     * Keys still to upload, in upload order; the head is the key whose upload is in flight, and it
     * is removed just after the next upload starts.
     */
    private List<String> mKeys;
    /**
     * Key-to-local-file map filled by getFiles; the upload callback fetches the next file from
     * here by key.
     */
    private LinkedHashMap<String,File> mFiles;
    private Context mContext;

    public QuestionApi(Activity activity) {
        super(activity);
        // Kept as the context for current-user lookups and the installation identifier used in
        // upload names.
        mContext = activity;
        mUser = User.getCurrent(activity);
    }

    public void upgradeToLiveRequest(Question q) {
        setLoadingMessage("Upgrading...");
        // For a question with id 42 this patches /questions/42/upgrade.
        patch("/questions/" + q.getId() + "/upgrade");
    }

    public void getDetailedLiveRequest(LiveChatRequest lr) {
        setLoadingMessage("Getting price details...");
        // The same cache-policy value 2 is set by every GET in this class.
        setCachePolicy(2);
        get("/questions/" + lr.getQuestion().getId() + "/live_chat_requests/" + lr.getId());
    }

    public void cancelLiveRequest(LiveChatRequest lr) {
        setLoadingMessage("Cancelling...");
        // The cancel is a DELETE on the request's own path with /cancel appended.
        delete("/questions/" + lr.getQuestion().getId() + "/live_chat_requests/" + lr.getId() + "/cancel");
    }

    public void startLiveChatSession(LiveChatRequest lr) {
        setLoadingMessage("Updating...");
        // The payment token is read from the current user at call time, not from the mUser
        // snapshot taken in the constructor.
        addParameter("payment_method_token", User.getCurrent(mContext).getPaymentMethodTokenLastUsed());
        put("/questions/" + lr.getQuestion().getId() + "/live_chat_requests/" + lr.getId() + "/session_start");
    }

    public void endLiveChat(LiveChatRequest lr, String layerLastMsgAt) {
        setLoadingMessage("Ending Session...");
        // With a null or empty timestamp the finish request goes out with no last_message_at
        // parameter.
        if (layerLastMsgAt!=null && !layerLastMsgAt.isEmpty()) {
            Log.d(".Exampl","API endLiveChat layerLastMsgAt = "+layerLastMsgAt);
            // The timestamp is parsed by Util.getDateObj and rewritten in a millisecond pattern
            // ending in a literal Z before it is sent.
            addParameter("last_message_at", Util.getDate(Util.getDateObj(layerLastMsgAt).getTime(),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }
        patch("/questions/" + lr.getQuestion().getId() + "/live_chat_requests/" + lr.getId() + "/finish");
    }

    /**
     * Either starts the upload chain, which ends in askQuestion from the last upload callback, or
     * calls askQuestion at once when there is no media.
     */
    public void postQuestion(Question q) {
        Log.d(".Exampl","postQuestion()");
        if (isFileAvailableToUpload(q)) {
            setLoadingMessage("Uploading...");
            // The dialog stays up across the whole chain and is hidden only by the final upload
            // callback or by an upload failure.
            showLoadingDialog();
            LinkedHashMap<String, File> map = getFiles(q);
            Set<String> keys = map.keySet();
            Iterator<String> iter = keys.iterator();
            // The do-while takes a first key without checking hasNext. That holds because
            // isFileAvailableToUpload tests the same six fields that getFiles adds, so the map has
            // at least one entry here.
            mKeys = new ArrayList<String>();
            do {
                mKeys.add(iter.next());
            } while (iter.hasNext());

            // Keep a local copy of the picked file in the app's external folder
            File examplImgDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/Exampl");
            if (!examplImgDirectory.exists()) {
                examplImgDirectory.mkdir();
            }
            // If mkdir fails this second check skips the copy, and the uploads still go ahead.
            if (examplImgDirectory.exists()) {
                // Picks which file is copied. With exactly three entries it is the third key's
                // file, so photo, drawn and composite copies the composite; with any other count
                // it is the first key's file, so a photo alone copies the photo.
                if (map.size() == 3) {
                    try {
                        File f = new File(String.valueOf(map.get(mKeys.get(2))));
                        // The copy is named IMG_ plus the current millis plus the original file
                        // name, so copies of the same file made at different millis get different
                        // names.
                        File file = new File(examplImgDirectory, "IMG_" + System.currentTimeMillis() + f.getName());
                        file.createNewFile();
                        FileChannel source = new FileInputStream(f).getChannel();
                        FileChannel destination = new FileOutputStream(file).getChannel();
                        // The whole source is copied. An IOException is only printed, and the
                        // upload continues either way.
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

            // The chain starts with the first key's file, which is the key the first callback
            // reads as mKeys.get(0).
            uploadToS3(q,map.get(mKeys.get(0)));
        } else {
            // No media: the question is posted directly with no upload.
            askQuestion(q);
        }
    }

    /**
     * Insertion order here fixes the upload order: photo, drawn, composite, audio, video
     * thumbnail, video. Each key is one that setUrl recognises.
     */
    private LinkedHashMap<String,File> getFiles(Question q) {
        mFiles = new LinkedHashMap<String,File>();

        if (!q.getPhotoImageUrl().isEmpty()) {
            mFiles.put("photo_image",new File(q.getPhotoImageUrl()));
        }

        if (!q.getDrawnImageUrl().isEmpty()) {
            mFiles.put("drawn_image",new File(q.getDrawnImageUrl()));
        }

        if (!q.getCompositeImageUrl().isEmpty()) {
            mFiles.put("composite_image",new File(q.getCompositeImageUrl()));
        }

        if (!q.getAudioUrl().isEmpty()) {
            mFiles.put("audio_clip",new File(q.getAudioUrl()));
        }

        if (!q.getVideoThumbnail().isEmpty()) {
            mFiles.put("video_thumbnail",new File(q.getVideoThumbnail()));
        }

        if (!q.getVideoUrl().isEmpty()) {
            mFiles.put("video_url",new File(q.getVideoUrl()));
        }

        return mFiles;
    }

    private boolean isFileAvailableToUpload(Question q) {
        // Tests exactly the fields that getFiles adds, so a true result means getFiles returns a
        // non-empty map.
        return ( !q.getPhotoImageUrl().isEmpty() ||
                !q.getDrawnImageUrl().isEmpty() ||
                !q.getCompositeImageUrl().isEmpty() ||
                !q.getAudioUrl().isEmpty() ||
                !q.getVideoThumbnail().isEmpty() ||
                !q.getVideoUrl().isEmpty() );
    }

    /**
     * Runs after all uploads have finished, when the media fields hold remote URLs instead of
     * local paths. Subject and institution are always sent; each media field is sent only when
     * non-empty.
     */
    private void askQuestion(Question q) {
        Log.d(".Exampl","askQuestion()");
        setLoadingMessage("Asking Question...");
        addParameter("question[subject_id]", q.getSubject().getId());
        // The institution comes from the current user at call time.
        addParameter("question[institution_id]", User.getCurrent(mContext).getInstitutionID());

        if( q.isLiveChat() ) {
            // The question type is sent only for live-chat questions.
            addParameter("question[type]", q.getType());
        }

        if (!q.getBody().isEmpty()) {
            addParameter("question[body]", q.getBody());
        }

        if (!q.getAudioUrl().isEmpty()) {
            addParameter("question[audio_clip]", q.getAudioUrl());
        }

        if (!q.getVideoThumbnail().isEmpty()) {
            addParameter("question[video_thumbnail]", q.getVideoThumbnail());
        }

        if (!q.getVideoUrl().isEmpty()) {
            addParameter("question[video_url]", q.getVideoUrl());
        }

        if (!q.getPhotoImageUrl().isEmpty()) {
            addParameter("question[photo_image]", q.getPhotoImageUrl());
        }

        if (!q.getDrawnImageUrl().isEmpty()) {
            addParameter("question[drawn_image]", q.getDrawnImageUrl());
        }

        // When a composite is wanted but none was made, the drawn image stands in, or the photo
        // when there is no drawing. For example, a photo URL and an empty drawn URL send the photo
        // URL as composite_image.
        if (q.hasCompositeImage()) {
            if (q.getCompositeImageUrl().isEmpty()) {
                if (q.getDrawnImageUrl().isEmpty()) {
                    addParameter("question[composite_image]", q.getPhotoImageUrl());
                } else if (!q.getDrawnImageUrl().isEmpty()) {
                    addParameter("question[composite_image]", q.getDrawnImageUrl());
                }
            } else {
                addParameter("question[composite_image]", q.getCompositeImageUrl());
            }
        }

        // The POST carries every parameter added above.
        post("/questions");
    }

    /**
     * Uploads one file, then chains the next upload or the final post from the main-thread
     * callback. A new S3 client and TransferManager are built for each file.
     */
    private void uploadToS3(final Question q, final File f) {
        Log.d(".Exampl","uploadToS3()");

        AWSCredentials credential = new BasicAWSCredentials(mUser.getAwsAccessKeyId(),mUser.getAwsSecretAccessKey());
        ClientConfiguration s3ClientConfig = new ClientConfiguration();
        s3ClientConfig.setProtocol(Protocol.HTTPS);
        // Connection timeout is 60000 ms and socket timeout is 80000 ms.
        s3ClientConfig.setConnectionTimeout(60000);
        s3ClientConfig.setSocketTimeout(80000);
        AmazonS3Client s3Client = new AmazonS3Client(credential, s3ClientConfig);
        // The default S3 endpoint is kept unless the constant is non-empty.
        if (!Util.isEmpty(ExamplConstants.S3_ENDPOINT)) s3Client.setEndpoint(ExamplConstants.S3_ENDPOINT);

        TransferManager manager = new TransferManager(s3Client);
        // The object key joins the installation identifier, the current millis and the file name
        // with hyphens, so the same file uploaded twice gets distinct keys.
        final Upload upload = manager.upload(mUser.getAwsS3BucketName(), Util.getInstallationIdentifier(mContext) + "-" + System.currentTimeMillis() + "-" + f.getName(), f);

        final AsyncTask<Upload,Void,UploadResult> task = new AsyncTask<Upload, Void, UploadResult>() {
            // Blocks on the upload on the AsyncTask background thread. An interrupt or an
            // AmazonClientException is logged and yields a null result.
            @Override
            protected UploadResult doInBackground(Upload... params) {
                UploadResult result = null;
                try{
                    result = params[0].waitForUploadResult();
                }catch(InterruptedException e){
                    e.printStackTrace();
                }catch (AmazonClientException ce) {
                    ce.printStackTrace();
                    Log.e(".Exampl","Upload error while questioning = "+ce.toString());
                }
                return result;
            }

            // Runs on the main thread after the upload wait returns, and either stops the chain,
            // starts the next upload or posts the question.
            @Override
            protected void onPostExecute(UploadResult result){

                // A null result ends the chain as an error: the question is not posted with a
                // local path.
                if (result==null) {
                    hideLoadingDialog();
                    onError("Upload failed");
                    return;
                }
                // mKeys.get(0) is still this file's key: the previous head was removed right after
                // this upload started, before this callback could run.
                setUrl(q, mKeys.get(0), result.getKey());

                // Upload the remaining files one by one, then post the question
                if (mKeys.size()>1) {
                    // Trace with keys photo, drawn and composite. The first callback sets the
                    // photo URL, starts the drawn upload and leaves drawn and composite in mKeys.
                    // The second does the same for drawn, leaving composite. The third finds one
                    // key and posts.
                    uploadToS3(q, mFiles.get(mKeys.get(1)));
                    // This removal runs right after the next upload starts and before its
                    // callback, so that callback finds its own key at the head.
                    mKeys.remove(0);
                } else {
                    hideLoadingDialog();
                    // Only the last key's callback reaches this branch, so the question is posted
                    // once, after every file has its remote URL.
                    askQuestion(q);
                }
            }
        };
        task.execute(upload);
        Log.d(".Exampl","Async upload started.");
    }

    private void setUrl(Question q, String key, String file) {
        // The remote URL is the ExamplConstants.AWS prefix followed by the S3 object key that the
        // upload returned.
        String url = ExamplConstants.AWS + file;

        Log.d(".Exampl","Url = "+url);

        // The key strings must match those in getFiles; any other key leaves the question
        // unchanged.
        if (key.equals("photo_image")) {
            q.setPhotoImageUrl(url);
        } else if (key.equals("drawn_image")) {
            q.setDrawnImageUrl(url);
        } else if (key.equals("composite_image")) {
            q.setCompositeImageUrl(url);
        } else if (key.equals("audio_clip")) {
            q.setAudioUrl(url);
        } else if (key.equals("video_url")) {
            q.setVideoUrl(url);
        } else if (key.equals("video_thumbnail")) {
            q.setVideoThumbnail(url);
        }
    }

    // Get Questions List
    public void getQuestionsList(int page) {
        // Fetches one page of ten Community questions, with the page number in the query string.
        setLoadingMessage("Getting Questions...");
        setCachePolicy(2);
        addParameter("filters[type]", "Community");
        addParameter("per_page",10);
        get("/questions?page=" + page);
    }

    // Get Questions Filtered List
    public void getFilteredQuestionsList(List<Integer> subjectIds, int q_type, int page) {
        setLoadingMessage("Getting Questions...");
        setCachePolicy(2);
        addParameter("per_page",10);
        addParameter("filters[type]", "Community");
        // Only the two listed filter types add subject and answer filters; any other value sends
        // just the Community type and page size.
        switch (q_type) {
            case FilterActivity.UNANSWERED:
                // The same array-style key is added once per id, so ids 3 and 7 send two
                // filters[subject_id][] entries.
                for (Integer subjectId : subjectIds)
                    addParameter("filters[subject_id][]", subjectId.intValue());
                addParameter("filters[without_answers]", 1);
                break;

            case FilterActivity.NO_ACCEPTED_ANSWER:
                for (Integer subjectId : subjectIds)
                    addParameter("filters[subject_id][]", subjectId.intValue());
                addParameter("filters[without_accepted_answers]", 1);
                break;
        }
        get("/questions?page=" + page);
    }

    // Get User's Questions List
    public void getQuestionsListForUser(User user, int page) {
        // The first page gets a null loading message; later pages show the load-more message.
        setLoadingMessage((page == 1 ? null : "Getting More Questions..."));
        setCachePolicy(2);
        get("/users/" + user.getId() + "/questions?page=" + page);
    }

    // Get User's completed Questions List
    public void getCompletedQuestionsListForUser(User user, int page) {
        setLoadingMessage((page == 1 ? null : "Getting More Questions..."));
        setCachePolicy(2);
        get("/questions/user/" + user.getId() + "/closed?page=" + page);
    }

    // Get Question Details
    public void getQuestion(int id) {
        setLoadingMessage("Getting Details...");
        setCachePolicy(2);
        get("/questions/" + id);
    }

    //Get Question Details Based on ConversationID
    public void getQuestionBasesOnConversationID(String conversatioID){

        setLoadingMessage("Getting Details...");
        setCachePolicy(2);
        // The conversation id is sent as a parameter, not as part of the path.
        addParameter("conversation_id", conversatioID);
        get("/questions/by_conversation_id");

    }

    public void submitRating(LiveChatRequest lr,double rating){
        setLoadingMessage("Submitting...");
        // Clamps the rating to 1.0 through 5.0: 7.3 becomes 5.0, 0.4 becomes 1.0 and 3.5 is kept.
        rating = rating>5.0?5.0:rating<1.0?1.0:rating;
        // The rating is sent as its string form, so 5 goes out as 5.0.
        addParameter("live_chat_request[rating]",rating+"");
        patch("/questions/" + lr.getQuestion().getId()+"/live_chat_requests/"+lr.getId());
    }
}
