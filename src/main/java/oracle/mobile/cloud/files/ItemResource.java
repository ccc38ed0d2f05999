package oracle.mobile.cloud.files;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.SyncResource;

import org.json.JSONObject;

/**
 * A JSON item that may carry a file to upload with it.
 */
public class ItemResource extends JsonResourceObject {

    private String uploadFilePath;

    public String getUploadFilePath() {
        return uploadFilePath;
    }

    public void setUploadFilePath(String uploadFilePath) {
        this.uploadFilePath = uploadFilePath;
    }

    /**
     * @return the "type" value of the item's JSON, "" when absent
     */
    public String getType() {
        if (getJson() == null) {
            return "";
        }
        try {
            return new JSONObject(getJson()).optString("type", "");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void copyTo(SyncResource target) {
        super.copyTo(target);
        ((ItemResource) target).uploadFilePath = uploadFilePath;
    }
}
