package com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only static constants and nested types; final, so it cannot be subclassed.
 */
public final class AsPrivacySuggestionContract {

    public static final String AUTHORITY = "com.samsung.android.alive.service.privacysuggestion";
    public static final String KEY_BINDER_TOKEN = "binder_token";
    /**
     * The constants ending in METHOD_CALL are plain method-name strings; the value is what is
     * matched, not the constant's name, and the faces-sync one drops the "get_" prefix its name
     * has.
     */
    public static final String GET_LAST_ANALYZED_TIME_IMAGE_METHOD_CALL = "get_last_analyzed_time_image";
    public static final String GET_LAST_ANALYZED_TIME_VIDEO_METHOD_CALL = "get_last_analyzed_time_video";
    public static final String IMAGE_SUGGESTION_REFRESH_METHOD_CALL = "image_suggestion_refresh";
    public static final String VIDEO_SUGGESTION_REFRESH_METHOD_CALL = "video_suggestion_refresh";
    public static final String GET_PENDING_IMAGES_COUNT_METHOD_CALL = "get_pending_images_count";
    public static final String GET_PENDING_VIDEOS_COUNT_METHOD_CALL = "get_pending_videos_count";
    public static final String GET_FACES_SYNC_PROGRESS_STATUS_METHOD_CALL = "faces_sync_progress_status";

    public static final String GET_REFRESH_STATUS = "get_refresh_status";
    /**
     * Bundle keys, kept apart from the method names above; one key can be read from the results of
     * more than one call.
     */
    public static final String KEY_IS_REFRESH_RUNNING = "is_refresh_running";
    public static final String KEY_LAST_ANALYZED_TIME = "last_analyzed_time";
    public static final String KEY_PENDING_IMAGES_COUNT = "pending_images_count";
    public static final String KEY_PENDING_VIDEOS_COUNT = "pending_videos_count";

    public static final String RAW_QUERY = "raw_query";

    /**
     * The key is matched by its value, "is_face_sync_completed", which is spelled differently from
     * the constant's name.
     */
    public static final String KEY_IS_FACES_SYNC_COMPLETED = "is_face_sync_completed";

    /**
     * Images table
     */
    public static final class Images implements BaseColumns {
        public static final String KEY_IMAGES = "images";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY_IMAGES);
        /**
         * The same "media_id" column name is declared separately in Images, Faces, ImageTag and
         * ImageFace, so renaming it means editing every copy.
         */
        public static final String MEDIA_ID = "media_id";
        public static final String MEDIA_URI = "media_uri";
        public static final String MEDIA_CREATED_TIME = "media_created_time";
        public static final String IRRELEVANT = "irrelevant";
    }

    /**
     * Faces table
     */
    public static final class Faces implements BaseColumns {
        public static final String KEY_FACES = "faces";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY_FACES);
        public static final String MEDIA_ID = "media_id";
        public static final String GROUP_ID = "group_id";
        public static final String FACE_DATA = "face_data";
        public static final String SELECTED = "selected";
        public static final String DELETED = "deleted";

    }

    /**
     * Videos table
     */
    public static final class Videos implements BaseColumns {
        public static final String KEY_VIDEOS = "videos";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY_VIDEOS);
        /**
         * Video tables use "video_id" where image tables use "media_id"; Videos and VideoTag each
         * declare it on their own.
         */
        public static final String VIDEO_ID = "video_id";
        public static final String VIDEO_FILE_PATH = "video_file_path";
        public static final String VIDEO_URI = "video_uri";
        public static final String VIDEO_DURATION = "video_duration";
        public static final String VIDEO_CREATED_TIME = "video_created_time";
        public static final String VIDEO_POLICY_CHECK = "video_policy_check";
        public static final String IRRELEVANT = "irrelevant";

    }

    /**
     * Images_Tag
     */
    public static final class ImageTag implements BaseColumns {
        public static final String KEY_IMAGE_TAG = "image_tag";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY_IMAGE_TAG);
        public static final String MEDIA_ID = "media_id";
        public static final String TAG_ID = "tag_id";
        public static final String TAG_ANALYSED_TIME = "tag_analysed_time";
    }

    /**
     * Video_Tag
     */
    public static final class VideoTag implements BaseColumns {
        public static final String KEY_VIDEO_TAG = "video_tag";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY_VIDEO_TAG);
        public static final String VIDEO_ID = "video_id";
        public static final String TAG_ID = "tag_id";
        public static final String TAG_ANALYSED_TIME = "tag_analysed_time";
    }

    /**
     * Image_Face
     */
    public static final class ImageFace implements BaseColumns {
        public static final String KEY_IMAGE_FACES = "image_face";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY_IMAGE_FACES);
        public static final String MEDIA_ID = "media_id";
        public static final String FACE_ID = "face_id";
        public static final String FACE_ANALYSED_TIME = "face_analysed__time";
    }

    /**
     * Work Info Table
     */
    public static final class WorkInfo implements BaseColumns {
        /**
         * Declares only a URI; its column names come only from BaseColumns.
         */
        public static final String KEY_WORK_INFO = "work_info";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY_WORK_INFO);
    }

    /**
     * Refresh Info Table
     */
    public static final class RefreshInfo implements BaseColumns {
        public static final String KEY_REFRESH_INFO = "refresh_info";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY_REFRESH_INFO);
    }


    public static final class WorkHistory implements BaseColumns {
        public static final String KEY_WORK_HISTORY = "work_history";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY_WORK_HISTORY);
    }


    public static final class InternalFaces implements BaseColumns {
        public static final String KEY_INTERNAL_FACES = "internal_faces";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY_INTERNAL_FACES);
        public static final String FACE_IMAGE = "face_image";
        public static final String FACE_ID = "face_id";
    }

    public static final class ProcessedImages implements BaseColumns {
        public static final String KEY_PROCESSED_IMAGES = "processed_images";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY_PROCESSED_IMAGES);
        /**
         * The column names here, "media_id_list" and "face_id", differ from the "media_id" used by
         * the image tables.
         */
        public static final String MEDIA_ID_LIST = "media_id_list";
        public static final String FACE_ID = "face_id";
    }

    public static final class VideoSuggestion {
        public static final String KEY_GET_VIDEO_SUGGESTIONS = "get_video_suggestion";
        /**
         * ContentResolver.SCHEME_CONTENT is "content", so these URIs have the same form as the
         * table URIs above.
         */
        public final static Uri CONTENT_URI_GET_VIDEO_SUGGESTIONS =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/"
                        + KEY_GET_VIDEO_SUGGESTIONS);

        public static final String KEY_GET_VIDEO_SUGGESTIONS_COUNT = "get_video_suggestion_count";
        public final static Uri CONTENT_URI_GET_VIDEO_SUGGESTIONS_COUNT =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/"
                        + KEY_GET_VIDEO_SUGGESTIONS_COUNT);


        /**
         * Unlike its neighbours this key has no KEY_ prefix, and its URI constant adds _COMPLETED,
         * but the path is just "refresh_video_privacy_suggestion".
         */
        public static final String REFRESH_VIDEO_PRIVACY_SUGGESTION = "refresh_video_privacy_suggestion";
        public final static Uri CONTENT_URI_REFRESH_VIDEO_PRIVACY_SUGGESTION_COMPLETED =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/"
                        + REFRESH_VIDEO_PRIVACY_SUGGESTION);

    }

    public static final class ImageSuggestion {
        public static final String KEY_GET_IMAGE_SUGGESTIONS = "get_image_suggestion";
        public final static Uri CONTENT_URI_GET_IMAGE_SUGGESTIONS =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/"
                        + KEY_GET_IMAGE_SUGGESTIONS);

        public static final String KEY_GET_IMAGE_SUGGESTIONS_COUNT = "get_image_suggestion_count";
        public final static Uri CONTENT_URI_GET_IMAGE_SUGGESTIONS_COUNT =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/"
                        + KEY_GET_IMAGE_SUGGESTIONS_COUNT);

        /**
         * The image-side twin of the video refresh path, with the path
         * "refresh_image_privacy_suggestion".
         */
        public static final String REFRESH_IMAGE_PRIVACY_SUGGESTION = "refresh_image_privacy_suggestion";
        public final static Uri CONTENT_URI_REFRESH_IMAGE_PRIVACY_SUGGESTION_COMPLETED =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/"
                        + REFRESH_IMAGE_PRIVACY_SUGGESTION);

    }

    public enum AsRefreshAction {
        START,
        STOP
    }

    /**
     * Carries explicit ids 1 and 2 apart from the ordinals 0 and 1, so getId() and ordinal() give
     * different numbers for the same constant.
     */
    public enum RefreshCall {
        IMAGES(1),
        VIDEOS(2);

        /**
         * Set only by the constructor.
         */
        int mId;

        RefreshCall(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

    }

    /**
     * Has no explicit ids, so ordinal() follows declaration order (NONE is 0, NOT_CARD is 7);
     * inserting a value shifts the ordinals of every value after it.
     */
    public enum PRIVACY_TAG {
        NONE,
        SENSITIVE,
        PARTY,
        NOT_SENSITIVE,
        NOT_PARTY,
        NOT_TO_BE_PROCESSED,
        CARD,
        NOT_CARD
    }
}
