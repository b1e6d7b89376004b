/*
 * Holds the app's shared constants in one object: event and tag strings, key names with their
 * allowed values, status codes, length limits, millisecond durations and result codes. Every
 * member is a const val, so the Kotlin compiler inlines each value where it is used, and code in
 * another module keeps the old value until that module is rebuilt. Many string constants hold
 * their own name as the value, but several do not, so matching should go through the constant
 * rather than a typed literal. Types are mixed: some status codes are Int and some are String, and
 * the durations are Long.
 */
package com.meldenix.czurwma.common

object EshareConstants {
    const val UPDATE_NORMAL = "UPDATE_NORMAL"
    const val UPDATE_FORCE = "UPDATE_FORCE"

    const val APP_UPDATE_HAS_UPDATE_INFO = "APP_UPDATE_HAS_UPDATE_INFO"
    const val APP_UPDATE_DONE = "APP_UPDATE_DONE"
    const val APP_UPDATE_RETRY = "APP_UPDATE_RETRY"
    const val APP_UPDATE_NO_UPDATE_INFO = "APP_UPDATE_NO_UPDATE_INFO"

    /**
     * Key name in camelCase; the four ESHARE_EMPTY_TYPE_* constants below it are the values that
     * go with it.
     */
    const val ESHARE_EMPTY_TYPE = "eshareEmptyType"
    const val ESHARE_EMPTY_TYPE_NORMAL = "ESHARE_EMPTY_TYPE_NORMAL"
    const val ESHARE_EMPTY_TYPE_INPUT = "ESHARE_EMPTY_TYPE_INPUT"
    const val ESHARE_EMPTY_TYPE_SCAN = "ESHARE_EMPTY_TYPE_SCAN"
    const val ESHARE_EMPTY_TYPE_FIND = "ESHARE_EMPTY_TYPE_FIND"

    const val TRANSMIT_RECONNECT = "TRANSMIT_RECONNECT"

    const val BAR_MAX_COUNT = 7

    const val MAX_DEVICE_NAME_LENGTH = 14
    const val MAX_ESHARE_CODE_LENGTH = 15

    /**
     * Durations in milliseconds as Long: ONE_HOUR is 60 × ONE_MINUTE, and ONE_MINUTE is 60 ×
     * ONE_SECOND.
     */
    const val ONE_HOUR = 3600_000L
    const val ONE_MINUTE = 60_000L
    const val ONE_SECOND = 1000L

    const val MEETING_CLIPBOARD = "MEETING_CLIPBOARD"
    const val MEETING_CLIPBOARD_INDEX = "MEETING_CLIPBOARD_INDEX"
    const val MEETING_CLIPBOARD_STARRY = "MEETING_CLIPBOARD_STARRY"  // 从卓目星空点击进入云剪贴板
    const val MEETING_BE_ADMIN = "MEETING_BE_ADMIN"
    const val MEETING_NOJOIN_RED = "MEETING_NOJOIN_RED"
    const val MEETING_CLEAR = "MEETING_CLEAR"

    const val SYNC_USER_INFO_ID = "SYNC_USER_INFO_ID"

    const val MEETING_REJOIN_FROM_COPY = "MEETING_REJOIN_FROM_COPY"
    const val MEETING_REJOIN_FROM_WEB = "MEETING_REJOIN_FROM_WEB"
    const val MEETING_REJOIN_MEETING_FROM_WEB = "MEETING_REJOIN_MEETING_FROM_WEB"
    const val MEETING_REJOIN_MEETING_FROM_WEB_INDEX = "MEETING_REJOIN_MEETING_FROM_WEB_INDEX"
    const val MEETING_REJOIN_STOP_FROM_WEB = "MEETING_REJOIN_STOP_FROM_WEB"
    const val MEETING_DELETE_MESSAGE_REDPOINT = "MEETING_DELETE_MESSAGE_REDPOINT"
    const val MEETING_RECALL = "MEETING_RECALL"
    const val MEETING_REMOVED = "MEETING_REMOVED"
    const val MEETING_NETTY_CONNECT_FAILED = "MEETING_NETTY_CONNECT_FAILED"
    const val MEETING_AGORA_CONNECT_FAILED = "MEETING_AGORA_CONNECT_FAILED"
    const val MEETING_AGORA_CONNECT_INVALID_TOKEN = "MEETING_AGORA_CONNECT_INVALID_TOKEN"
    const val MEETING_LONG_CONNECTION_CHECK = "MEETING_LONG_CONNECTION_CHECK"
    const val MEETING_PERMISSIONS_CANCEL = "MEETING_PERMISSIONS_CANCEL"  // 权限存在错误，点击取消

    const val MEETING_USER_LIST_CHANGE_CODE = "MEETING_USER_LIST_CHANGE_CODE" //修改会议号
    const val MEETING_USER_LIST_CHANGE_PWD = "MEETING_USER_LIST_CHANGE_PWD" //修改密码

    const val PWD_ERROR_406 = "PWD_ERROR_406"  //密码错误

    /**
     * Holds the same string "COMPANY" as STARRY_USER_TYPE_COMPANY, so either constant matches the
     * same value.
     */
    const val STARRY_USERTYPE_COMP = "COMPANY"
    const val STARRY_USERTYPE_PERSION = "PERSION"
    const val STARRY_API_2 = "2"

    /**
     * STARRY_COMPANY_STATUS_* mixes types: EXIT, JOIN and REJECT are Int (5, 2, 3), while JOINED
     * is a String.
     */
    const val STARRY_COMPANY_STATUS_EXIT = 5
    /**
     * The String "2" and the Int 2 in STARRY_COMPANY_STATUS_JOIN do not compare equal, so use the
     * constant whose type matches the value being checked.
     */
    const val STARRY_COMPANY_STATUS_JOINED = "2"

    const val STARRY_COMPANY_STATUS_JOIN = 2

    const val STARRY_COMPANY_STATUS_REJECT = 3

    const val STARRY_COMPANY_EXIT = "STARRY_COMPANY_EXIT"

    const val STARRY_OTHER_DEVICE_LOGIN = "STARRY_OTHER_DEVICE_LOGIN"//其他设备登录

    const val ESHARE_MEETING_CALLIN = "ESHARE_MEETING_CALLIN"
    /**
     * Page numbering starts at 0 here and is paired with a page size of 20.
     */
    const val STARRY_CALL_PAGE_NUM = 0
    const val STARRY_CALL_PAGE_SIZE = 20
    /**
     * Call status codes run from 0 to 7 with no gaps, so a new status needs a value outside that
     * range if the existing codes are to keep their meaning.
     */
    const val CALL_STATUS_CALLING = 0   //呼叫中
    const val CALL_STATUS_TIMEOUT = 1   //呼叫超时
    const val CALL_STATUS_JOINED = 2   //已加入,会话开始
    const val CALL_STATUS_REJECTED = 3   //已拒绝
    const val CALL_STATUS_REMOVED = 4  //被请出
    const val CALL_STATUS_LEAVE = 5   //退出
    const val CALL_STATUS_OFFLINE = 6   //掉线
    const val CALL_STATUS_HOLD_ON = 7   //等待通知
    /**
     * Message states are the Int values 0 to 2.
     */
    const val STARRY_MESSAGE_STATUS_UNREAD = 0
    const val STARRY_MESSAGE_STATUS_READ = 1
    const val STARRY_MESSAGE_STATUS_DEAL = 2
    const val STARRY_MESSAGE_CALL_VIDEO_IN_BACKGROUND_ID = 1230

    const val STARRY_LOCAL_VIDEO_STREAM_STATE_FAILED = "STARRY_LOCAL_VIDEO_STREAM_STATE_FAILED"
    const val STARRY_LOCAL_AUDIO_STREAM_STATE_FAILED = "STARRY_LOCAL_AUDIO_STREAM_STATE_FAILED"

    /**
     * The value (MEETING_SELECT_ADD) differs from the constant's name, so searching for the name
     * as a string will not find the places where this value is set.
     */
    const val STARRY_SELECT_TYPE_ADD = "MEETING_SELECT_ADD"
    const val STARRY_SELECT_TYPE_START = "MEETING_SELECT_START"

    const val STARRY_COMPANY_LIST_SEARCH = "companyListSearch"
    const val STARRY_MEETING_MODEL = "meetingModel"
    const val STARRY_USER_MODEL = "userModel"
    const val STARRY_MEMBER_LIST_MODEL = "memberListModel"

    const val STARRY_USER_TYPE = "userType"

    const val STARRY_USER_TITLE = "userTitle"
    const val STARRY_CONTACT_TITLE = "contactTitle"
    const val STARRY_CONTACT_VALUE = "contactValue"
    const val STARRY_CONTACT_LIST = "contactList"
    const val STARRY_CONTACT_ID = "contactId"
    const val STARRY_CONTACT_EDIT_TYPE = "contactEditType"
    /**
     * Int values that go with STARRY_CONTACT_EDIT_TYPE: 0 for name and 1 for mobile.
     */
    const val STARRY_CONTACT_EDIT_TYPE_NAME = 0
    const val STARRY_CONTACT_EDIT_TYPE_MOBILE = 1

    const val STARRY_CONTACT_EDIT = "STARRY_CONTACT_EDIT"

    const val STARRY_CONTACT_ADD = "STARRY_CONTACT_ADD"

    const val STARRY_CONTACT_ADDTO = "STARRY_CONTACT_ADDTO"

    const val STARRY_CONTACT_ADDTO_MEETING = "STARRY_CONTACT_ADDTO_MEETING"

    const val STARRY_CONTACT_DELETE = "STARRY_CONTACT_DELETE"

    const val STARRY_CONTACT_EDIT_MEETING = "STARRY_CONTACT_EDIT_MEETING"
    const val STARRY_REMOVE = "STARRY_REMOVE"
    /**
     * Int, while the other STARRY_USER_TYPE_* constants are Strings.
     */
    const val STARRY_USER_TYPE_ENTERPRISE_MEMBER = 1
    const val STARRY_USER_TYPE_COMPANY = "COMPANY"
    const val STARRY_USER_TYPE_CONTACT = "CONTACT"
    const val STARRY_USER_TYPE_CC = "COMPANY_CONTACT"
    const val STARRY_USER_TYPE_ADDRESS_BOOK = "ADRESS_BOOK"
    const val STARRY_USER_TYPE_COMP_ADD = "COMPANY_ADD"
    const val STARRY_USER_TYPE_COMP_NO = "COMPANY_NO"
    const val STARRY_USER_TYPE_COMP_EXPRIED = "COMPANY_EXPRIED"

    /**
     * A plain string that holds a class name, so it does not change if a class with that name is
     * renamed.
     */
    const val STARRY_PRE_PAGE_NAME = "StarryCompanyListActivity"
    const val STARRY_PRE_ACTIVITY = "userPreActivity"
    const val STARRY_MEETING_TITLE = "meetingTitle"
    const val STARRY_MEETING_ID = "meetingId"
    const val STARRY_MEETING_ISPCENTER = "meetingIsPCEnter"
    const val STARRY_MEETING_AUTOPLAY = "meetingAutoPlay"

    const val MEETING_NO_LEN_11 = 11
    const val MEETING_NO_LEN_8 = 8
    const val MEETING_NO_LEN_6 = 6

    const val LOGIN_SHOW_LOGIN_BTN = "LOGIN_SHOW_LOGIN_BTN"

    /**
     * Meeting status starts at 1, not 0, unlike the call and message codes above.
     */
    const val MEETING_STATUS_NOT_STARTED = 1
    const val MEETING_STATUS_PCOCESSING = 2
    const val MEETING_STATUS_END = 3

    const val RET_DATA_TRUE = true

    const val STARRY_BLANK_PARAM = "ACTIVITY_STARRY_BLANK_PARAM"
    const val STARRY_BLANK_PARAM2 = "ACTIVITY_STARRY_BLANK_PARAM2"
    /**
     * Key name for the STARRY_BLANK_TYPE_* values that follow. Six of those values start with
     * ACTIVITY_TYPE_, but COPY, CLOSE and WEB hold other strings; for example,
     * STARRY_BLANK_TYPE_CLOSE is "STARRY_BLANK_CLOSE".
     */
    const val STARRY_BLANK_TYPE = "blankActivityType"
    const val STARRY_BLANK_TYPE_REMOVED =
        "ACTIVITY_TYPE_REMOVED"
    const val STARRY_BLANK_TYPE_RECALL =
        "ACTIVITY_TYPE_RECALL"
    const val STARRY_BLANK_TYPE_STOP = "ACTIVITY_TYPE_STOP"
    const val STARRY_BLANK_TYPE_STOP_FORCE = "ACTIVITY_TYPE_STOP_FORCE"
    const val STARRY_BLANK_TYPE_OTHER_JOIN = "ACTIVITY_TYPE_OTHER_JOIN"
    const val STARRY_BLANK_TYPE_QUITSHARE = "ACTIVITY_TYPE_QUITSHARE"  // 退出分享
    const val STARRY_BLANK_TYPE_COPY = "STARRY_BLANK_TYPE_COPY"
    const val STARRY_BLANK_TYPE_CLOSE = "STARRY_BLANK_CLOSE"  // 关闭中
    const val STARRY_BLANK_TYPE_WEB = "STARRY_BLANK_TYPE_WEB"

    const val STARRY_BLANK_CLIPBOARD_TYPE = "STARRY_BLANK_CLIPBOARD_TYPE"
    const val STARRY_BLANK_CLIPBOARD_CONTENT = "STARRY_BLANK_CLIPBOARD_CONTENT"
    const val STARRY_BLANK_CLIPBOARD_UUID = "STARRY_BLANK_CLIPBOARD_UUID"

    const val STARRY_MEETING_FROM = "MEETING_FROM"
    const val STARRY_MEETING_FROM_DETAIL = "MEEETING_DETAIL"
    /**
     * Four distinct Int codes (777, 666, 778, 779); a new code must differ from all of them to
     * stay distinguishable.
     */
    const val RESULT_CHECK_OVERLAYS_CODE = 777
    const val RESULT_SUCCESS_CODE = 666
    const val RESULT_TRANSFER_FILE_CODE = 778
    const val RESULT_FIND_DEVICES_CODE = 779

    const val INTENT_FROM_TYPE = "INTENT_FROM_TYPE"
    const val INTENT_FROM_ID = "INTENT_FROM_ID"
    /**
     * The values 1 to 3 go with the INTENT_FROM_TYPE key.
     */
    const val INTENT_FROM_TYPE_ADDRESS = 1
    const val INTENT_FROM_TYPE_COMPANY = 2
    const val INTENT_FROM_TYPE_MEETING = 3

    const val MEETING_CLOCK = "MEETING_CLOCK"

    // Transmit 输密码部分
    const val TRANSMIT_PWD_ALLOW_WRONG_TIMES = 3 // 3 次
    /**
     * Evaluated left to right: 12 * 60 * 60 gives 43,200 as an Int, then * 1000L gives 43,200,000
     * as a Long, which equals 12 * ONE_HOUR.
     */
    const val TRANSMIT_PWD_LOCKED_TIME = 12 * 60 * 60 * 1000L  // 12 小时
    const val DOWNLOAD_FORCE_DONE = "DOWNLOAD_FORCE_DONE"
    const val DOWNLOAD_FORCE_RUNNING = "DOWNLOAD_FORCE_RUNNING"

    //延迟多长时间执行
    const val RUN_DELAY_TIMES_BASE = 1000
    /**
     * Int 1000 (1 × 1000): the same amount as ONE_SECOND, but typed Int rather than Long.
     */
    const val RUN_DELAY_TIMES1000 = 1 * RUN_DELAY_TIMES_BASE
}
