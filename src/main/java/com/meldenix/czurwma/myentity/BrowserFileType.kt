package com.meldenix.czurwma.myentity

/**
 * The file types the box reports in FileBrowserEntity.FileEntity.fileType.
 */
enum class BrowserFileType(val typeName: String) {
    FOLDER("FOLDER"),
    IMAGE("IMAGE"),
    DOC("DOC"),
    PDF("PDF"),
    PPT("PPT"),
    ZIP("ZIP"),
    APK("APK"),
    AUDIO("AUDIO"),
    EXCEL("EXCEL"),
    VIDEO("VIDEO"),
    DOCUMENT("DOCUMENT"),
    OTHER("OTHER"),
    MEET_RECORD("MEET_RECORD"),
    ROOT("ROOT")
}
