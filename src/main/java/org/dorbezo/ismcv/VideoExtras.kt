/*
 * Holds string key constants in two groups: nine camel-case keys such as typeOfCamera and
 * ipAddress, then four keys that carry an EXTRA_CAMERA_ prefix. Each value is a compile-time
 * constant.
 */
package org.dorbezo.ismcv

object VideoExtras {

    const val TYPE_OF_CAMERA = "typeOfCamera"
    const val IP_ADDRESS_CAMERA = "ipAddress"
    const val PORT_CAMERA = "portCamera"
    const val LOGIN_CAMERA = "loginCamera"
    const val PASSWORD_CAMERA = "passwordCamera"
    const val QUALITY = "qualityCamera"
    const val CHANNEL_CAMERA = "channelCamera"
    const val RTSP_LINK = "rtsp_link"
    const val CAMERA_NAME = "cameraName"


    const val CAMERA_QUALITY = "EXTRA_CAMERA_QUALITY"
    const val USER_NAME = "EXTRA_CAMERA_USERNAME"
    const val PASSWORD = "EXTRA_CAMERA_PASSWORD"
    const val DEVICE_ID = "EXTRA_CAMERA_DEVICE_ID"

}
