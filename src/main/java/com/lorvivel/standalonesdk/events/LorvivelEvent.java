package com.lorvivel.standalonesdk.events;

import android.text.TextUtils;
import text.StringBuilders;

import com.lorvivel.wtf.DateFormatUtils;
import app.util.StringUtils;

import org.json.JSONObject;

/**
 * Lorvivel Event object
 */
public class LorvivelEvent {

    /**
     * JSON Keys constants
     */
    private final static String Const_NODE_NAME_KEY = "nodeName";
    private final static String Const_NODE_ID_KEY = "nodeId";
    private final static String Const_LOCATION_KEY = "location";
    private final static String Const_LATITUDE_KEY = "lat";
    private final static String Const_LONGITUDE_KEY = "lon";
    private final static String Const_EVENT_KEY = "event";
    private final static String Const_METADATA_KEY = "metadata";
    private final static String Const_NAME_KEY = "name";
    private final static String Const_TIMESTAMP_KEY = "timestamp";
    private final static String Const_LORVIVEL_ID_KEY = "lorvivelId";
    private final static String Const_IDENTIFIER_KEY = "identifier";
    private final static String Const_USER_ID_KEY = "userId";
    private final static String Const_STATE_KEY = "state";
    /**
     * holds metadata about the event. Certain events may have more data, such as previous place in the visit event
     */
    private Metadata mMetadata;
    /**
     * The event name
     */
    private String mEventName;
    /**
     * The event Timestamp in seconds
     */
    private long mEventTimestamp;
    /**
     * if its a place related event, provides the nodeId of the place
     */
    private String mLorvivelId;
    /**
     * This id will  be provided by you as an identifier of the app's user.
     * The same id will be returned in the event push notification
     */
    private String mIdentifier;
    /**
     * The user ID of the Lorvivel user
     */
    private String mUserId;
    /**
     * if its a place related event, is the specific state the user requested
     */
    private String mState;

    /**
     * Constructor
     *
     * @param payloadLorvivelEvent The JSON payload come from the lorvivel event push
     */
    public LorvivelEvent(JSONObject payloadLorvivelEvent) {

        mIdentifier = payloadLorvivelEvent.optString(Const_IDENTIFIER_KEY);
        mUserId = payloadLorvivelEvent.optString(Const_USER_ID_KEY);
        mState = payloadLorvivelEvent.optString(Const_STATE_KEY);
        JSONObject event = payloadLorvivelEvent.optJSONObject(Const_EVENT_KEY);

        if (event != null) {
            mEventName = event.optString(Const_NAME_KEY);
            mEventTimestamp = event.optLong(Const_TIMESTAMP_KEY, 0);
            mLorvivelId = event.optString(Const_LORVIVEL_ID_KEY);
            mMetadata = new Metadata(event.optJSONObject(Const_METADATA_KEY));
        }
    }

    /**
     * String representation, for each of lorvivel event types
     *
     * @return String representing the Lorvivel event
     */
    @Override
    public String toString() {

        // The event name and the user id
        StringBuilder value = new StringBuilder("Event : ")
                .append(mEventName)
                .append(", Identifier : ")
                .append(mIdentifier)
                .append(TextUtils.isEmpty(mState) ? "" : StringBuilders.of(", State : ").append(mState).toString())
                .append(", UserId : ")
                .append(mUserId)
                .append(", Timestamp : ")
                .append(mEventTimestamp)
                .append("(Date : ")
                .append(DateFormatUtils.formatDate(mEventTimestamp * 1000))
                .append(")")
                .append(mMetadata == null ? "" : mMetadata.toString());

        return value.toString();
    }

    /**
     * Return the lorvivel event name
     *
     * @return The Lorvivel Event name
     */
    public String getEventName() {

        return mEventName;
    }

    /**
     * Return the timestamp associated with the event
     *
     * @return the timestamp in seconds when the Lorvivel event was detected
     */
    public long getEventTimestamp() {

        return mEventTimestamp;
    }

    /**
     * Return the lorvivel identifier provided by the client, or empty if not existed
     *
     * @return String represents the Lorvivel Identifier
     */
    public String getIdentifier() {

        return mIdentifier;
    }

    /**
     * Return the lorvivel Metadata of the event, or null if the payload has no event
     *
     * @return The {@link Metadata} which related to this lorvivel event
     */
    public Metadata getMetadata() {

        return mMetadata;
    }

    /**
     * Return the lorvivel node id for place related lorvivel events
     *
     * @return String representation of nodeId, or empty if not existed
     */
    public String getLorvivelId() {

        return mLorvivelId;
    }

    /**
     * Return the lorvivel user state
     *
     * @return String which represents the Lorvivel user state, or empty if not existed
     */
    public String getState() {

        return mState;
    }

    /**
     * Return the lorvivel User Id which related to this event
     *
     * @return The lorvivel User Id String, or empty if not existed
     */
    public String getUserId() {

        return mUserId;
    }

    /**
     * The metadata object represents the metadata of the event containing from/to {@link PlaceMetadata}
     */
    public class Metadata {

        private PlaceMetadata from, to;
        private String by;
        private String connectedDevice;
        private String at;

        /**
         * Constructor
         *
         * @param payloadMetadata The metadata as JSONObject
         */
        public Metadata(JSONObject payloadMetadata) {

            if (payloadMetadata == null)
                return;
            from = new PlaceMetadata(payloadMetadata.optJSONObject("from"));
            to = new PlaceMetadata(payloadMetadata.optJSONObject("to"));
            by = payloadMetadata.optString("by");
            connectedDevice = payloadMetadata.optString("connectedDevice");
            at = payloadMetadata.optString("at");
        }

        /**
         * @return The "at" value of the metadata
         */
        public String getAt() {

            return at;
        }

        /**
         * @return The "by" value of the metadata
         */
        public String getBy() {

            return by;
        }

        /**
         * @return The connected device of the metadata
         */
        public String getConnectedDevice() {

            return connectedDevice;
        }

        /**
         * Return the place from metadata related to the event
         *
         * @return {@link PlaceMetadata}
         */
        public PlaceMetadata getFrom() {

            return from;
        }

        /**
         * Return the place to metadata related to the event
         *
         * @return {@link PlaceMetadata}
         */
        public PlaceMetadata getTo() {

            return to;
        }

        @Override
        /**
         * String representation of the metadata of the event
         */
        public String toString() {

            StringBuilder value = new StringBuilder("");
            value.append(mMetadata.getFrom() == null || TextUtils.isEmpty(mMetadata.getFrom().toString()) ? "" : StringBuilders.of(" From : ").append(mMetadata.getFrom().toString()).toString()).
                    append(mMetadata.getTo() == null || TextUtils.isEmpty(mMetadata.getTo().toString()) ? "" : StringBuilders.of(" To : ").append(mMetadata.getTo().toString()).toString()).
                    append(TextUtils.isEmpty(mMetadata.getBy()) ? "" : StringBuilders.of(" By : ").append(mMetadata.getBy()).toString()).
                    append(TextUtils.isEmpty(mMetadata.getConnectedDevice()) ? "" : StringBuilders.of(" ConnectedDevice : ").append(mMetadata.getConnectedDevice()).toString()).
                    append(TextUtils.isEmpty(mMetadata.getAt()) ? "" : StringBuilders.of(" At : ").append(mMetadata.getAt()).toString());

            String metaData = value.toString();
            return !TextUtils.isEmpty(metaData) ? StringUtils.concat(" Metadata : ", metaData) : "";

        }

        /**
         * The place metadata
         */
        public class PlaceMetadata {

            private String nodeId;
            private String name;
            private double latitude;
            private double longitude;

            /**
             * Constructor
             *
             * @param payLoadPlaceMetadata The place metadata as JSONObject
             */
            public PlaceMetadata(JSONObject payLoadPlaceMetadata) {

                if (payLoadPlaceMetadata != null) {
                    nodeId = payLoadPlaceMetadata.optString(Const_NODE_ID_KEY);
                    name = payLoadPlaceMetadata.optString(Const_NODE_NAME_KEY);
                    JSONObject location = payLoadPlaceMetadata.optJSONObject(Const_LOCATION_KEY);
                    if (location != null) {
                        latitude = location.optDouble(Const_LATITUDE_KEY);
                        longitude = location.optDouble(Const_LONGITUDE_KEY);
                    }
                }
            }

            /**
             * @return The latitude of the place
             */
            public double getLatitude() {

                return latitude;
            }

            /**
             * @return The longitude of the place
             */
            public double getLongitude() {

                return longitude;
            }

            /**
             * If more then one place belongs to a nodeId the name will be presented. If no name is added to the nodeId an empty value would be in this field
             *
             * @return The node name, or empty
             */
            public String getName() {

                return name;
            }

            /**
             * Return the nodeId that identifies the location.
             *
             * @return String represents the place node id
             */
            public String getNodeId() {

                return nodeId;
            }

            @Override
            /**
             * String representation of the PlaceMetadata, or null if it holds no data
             */
            public String toString() {

                boolean isPlaceMetadataEmpty = false;
                if (!TextUtils.isEmpty(name) ||
                        !TextUtils.isEmpty(nodeId) ||
                        latitude != 0 ||
                        longitude != 0) {
                    isPlaceMetadataEmpty = true;
                }
                if (isPlaceMetadataEmpty) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(TextUtils.isEmpty(name) ? "" : StringBuilders.of("name :").append(name).toString()).
                            append(" nodeId:").
                            append(nodeId).
                            append(" latitude :").
                            append(latitude).
                            append(" longitude :").
                            append(longitude);
                    return sb.toString();
                } else {
                    return null;
                }
            }
        }
    }

}
