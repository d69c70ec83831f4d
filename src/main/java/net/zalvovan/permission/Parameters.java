/*
 * Defines the data passed in and out of the permission flow, and each type can write itself as a
 * JSON object for logging or for Unity. RequestPermissions is filled from Unity's JSON.
 * OnGetResult is built from the platform's result arrays and holds one PermissionInfo per paired
 * permission. Each type overrides the empty defaults in Parameter.
 */
package net.zalvovan.permission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface Parameters {

    class Parameter {

        /**
         * This default does nothing, and only RequestPermissions overrides it.
         */
        public void fromJsonString(String json) {

        }

        public JSONObject toJsonObject() {
            JSONObject result = new JSONObject();
            return result;
        }

    }

    class RequestPermissions extends Parameter {

        public int key;
        /**
         * This field is neither read from nor written to JSON, and the Unity wrapper assigns it
         * after parsing.
         */
        public Listeners.OnPermissionListener listener;
        public String[] permissions;

        @Override
        public void fromJsonString(String json) {
            do {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Expects input such as {"key":3,"permissions":["android.permission.CAMERA"]}.
                    // A missing or mistyped field throws. Fields assigned before the throw keep
                    // their new values, and later ones keep their old ones.
                    key = jsonObject.getInt("key");

                    JSONArray jsonArray = jsonObject.getJSONArray("permissions");
                    permissions = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        permissions[i] = jsonArray.getString(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }

                break;
            } while (false);
        }

        @Override
        public JSONObject toJsonObject() {
            // Writes the same two fields that fromJsonString reads, so the output can be parsed
            // back by it. The listener is left out.
            JSONObject result = super.toJsonObject();
            do {
                try {
                    result.put("key", key);

                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < permissions.length; i++) {
                        jsonArray.put(permissions[i]);
                    }
                    result.put("permissions", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }

                break;
            } while (false);

            return result;
        }

    }

    class PermissionInfo extends Parameter {

        public String permission;
        public boolean isGranted;

        public PermissionInfo(String permission, boolean isGranted) {
            this.permission = permission;
            this.isGranted = isGranted;
        }

        @Override
        public JSONObject toJsonObject() {
            JSONObject result = super.toJsonObject();
            do {
                try {
                    result.put("permission", permission);
                    result.put("isGranted", isGranted);
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }

                break;
            } while (false);

            return result;
        }
    }

    class OnGetResult extends Parameter {

        /**
         * These are the codes stored in result. Code 0 means the platform returned per-permission
         * answers, and code 1 means it returned none.
         */
        public static final int RESULT_GET = 0;
        public static final int RESULT_CANCEL = 1;
        public static final int RESULT_DECLINE = 2;

        /**
         * The constructor does not set this field. The Unity listener writes its own request key
         * here before serialising.
         */
        public int key;
        public int result;
        public PermissionInfo[] permissionInfo;

        public OnGetResult(int result) {
            this.result = result;
        }

        @Override
        public JSONObject toJsonObject() {
            // The local named result shadows the field, so the field is read as this.result below.
            JSONObject result = new JSONObject();
            do {
                try {
                    result.put("key", key);
                    result.put("result", this.result);

                    JSONArray permissionArray = new JSONArray();
                    // permissionInfo is not set for a cancelled request
                    if (null != permissionInfo) {
                        for (int i = 0; i < permissionInfo.length; i++) {
                            permissionArray.put(permissionInfo[i].toJsonObject());
                        }
                    }
                    // The array is written even when empty, so readers always find a
                    // permissionInfo key.
                    result.put("permissionInfo", permissionArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }

                break;
            } while (false);

            return result;
        }
    }

}
