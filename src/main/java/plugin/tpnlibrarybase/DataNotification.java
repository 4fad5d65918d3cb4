package plugin.tpnlibrarybase;

/**
 * What a notification carries: its type (0 local, 1 remote), its data as JSON and its message id.
 */
public class DataNotification implements java.io.Serializable {
    private final int notificationType;
    private final String data;
    private final String messageId;

    public DataNotification(int notificationType, String data, String messageId) {
        this.notificationType = notificationType;
        this.data = data;
        this.messageId = messageId;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public String getMessageId() {
        return messageId;
    }
}
