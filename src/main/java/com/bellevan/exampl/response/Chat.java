package com.bellevan.exampl.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * "chat" section of the configuration: the chat server, its WebSocket and the app credentials
 * sent with every chat call. User.saveConfig reads these keys after the body is turned back into
 * JSON; app_id is read as an int.
 */
public class Chat {

    @SerializedName("app_id")
    @Expose
    private int appId;
    @SerializedName("app_token")
    @Expose
    private String appToken;
    @SerializedName("server_url")
    @Expose
    private String serverUrl;
    @SerializedName("websocket_url")
    @Expose
    private String websocketUrl;

}
