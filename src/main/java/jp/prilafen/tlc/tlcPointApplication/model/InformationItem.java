/*
 * Turns a received push message into a notification item. The constructor reads title, body and
 * category from the message data, takes the message id and optional image URL from the JSON in
 * "info", and formats the sent time. toInboxMessage converts the item to an Announcement for the
 * inbox, and fetchImage downloads the picture for Image items.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class InformationItem implements Serializable {
    /**
     * Category of the payload; value holds the string expected in the "category" data field.
     */
    public enum PayloadType {
        Text("text"),
        Image("image");

        private String value;
        PayloadType(String value) {
            this.value = value;
        }
        public static PayloadType fromValue(String value) {
            // Any category other than "image", or none, maps to Text.
            return Image.value.equals(value)? Image: Text;
        }
    }

    private PayloadType     category;
    private String          title;
    private String          body;
    private String          messageId;
    private String          timestamp;
    private URL             imageUrl;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getMessageId() {
        return messageId;
    }

	public InformationItem(RemoteMessage message) {
        Map<String, String> data =  message.getData();
        this.title = data.get("title");
        this.body = data.get("body");
        this.category = PayloadType.fromValue(data.get("category"));

        imageUrl = null;

        // If "info" is absent or not valid JSON, or a needed key or the URL is bad, the item falls
        // back to Text. messageId stays null unless its key was read before the failure.
        try {
            String info = data.get("info");
            JSONObject infoObj = new JSONObject(info);
            this.messageId = infoObj.getString("message-id");
            if (this.category == PayloadType.Image) {
                imageUrl = new URL(infoObj.getString("content-url"));
            }
        } catch (Exception ignored) {
            this.category = PayloadType.Text;
        }

        // 通知送信時刻（UTC）
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // For example, a sent time of 0 ms formats as "1970-01-01 00:00:00".
        calendar.setTimeInMillis(message.getSentTime());
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(calendar.getTimeZone());
        this.timestamp = formatter.format(calendar.getTime());
    }

    /**
     * Fields not set here keep Announcement's defaults, such as an empty richTextUrl and isRead
     * false.
     */
    public Announcement toInboxMessage() {
        Announcement message = new Announcement();
        message.id = messageId;
        message.title = title;
        message.text = body;
        message.pushDatetime = timestamp;
        return message;
    }

    /**
     * Returns null when the connection or read fails with IOException. imageUrl is only set for
     * Image items, so call this only when getCategory() is Image.
     */
    public Bitmap fetchImage() {
        Bitmap image;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            image = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException ignored) {
            image = null;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return image;
    }

    public PayloadType getCategory() {
        return category;
    }
}
