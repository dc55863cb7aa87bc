/*
 * Collects the shared constants and small static helpers of the pelnelio device code. The helpers
 * compute an MD5 hex digest, wrap the hidden Android platform calls for service lookup, system
 * properties and file copying, and send a ready broadcast chosen by the caller's package. Every
 * field is a compile-time String or int constant, so reading one is inlined by the compiler and
 * does not initialise the class. Calling any static method does initialise it, which runs the
 * native library load first. There is no mutable state, so the methods can be called in any order
 * from any thread.
 */
package com.pelnelio;

import android.content.Context;
import android.content.Intent;
import android.os.FileUtils;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * All members are static; the class only groups constants and pass-through helpers, and nothing in
 * it keeps state between calls.
 */
public class BBoxUtils {


    static {
        // On Android this loads libjni_pelnelio.so the first time a method of this class runs. If
        // the library is missing, the UnsatisfiedLinkError escapes the first call, and later uses
        // of the class fail with NoClassDefFoundError.
        System.loadLibrary("jni_pelnelio");
    }

    /**
     * 获取 MD5值
     */

    public static String getMd5(String pwd) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        // The algorithm and charset are fixed, so equal input strings always give the same digest
        // on every device.
        String algorithm = "MD5";
        String charsetname = "utf-8";
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // The string is encoded as UTF-8 before hashing, so non-ASCII input hashes by its UTF-8
        // bytes and not by the platform default charset. A null pwd throws NullPointerException
        // here.
        digest.update(pwd.getBytes(charsetname));
        // MD5 always gives 16 bytes, and the loop turns each into two hex characters. The result
        // is a 32-character lowercase string, which fits in the StringBuffer capacity of 40.
        byte[] result = digest.digest();
        StringBuffer sb = new StringBuffer(40);
        for (byte b : result) {
            // The test (b & 0xff) >> 4 == 0 holds when the unsigned byte is below 16, where
            // toHexString gives a single digit. For example, 0x0a becomes "a" and is padded to
            // "0a", so every byte keeps its two-character slot.
            if ((b & 0xff) >> 4 == 0) {
                sb.append("0").append(Integer.toHexString(b & 0xff));
            } else {
                // The & 0xff masking is what keeps negative bytes to two characters. A byte of -1
                // gives 255 and so "ff"; without the mask, Integer.toHexString(-1) would give
                // "ffffffff".
                sb.append(Integer.toHexString(b & 0xff));

            }
        }
        return sb.toString();
    }


    /**
     * 系统服务名字
     */
    public static final String SERVICE_SETTINGS_MANAGER = "settings_manager";
    /**
     * These are plain lookup names, of the kind getService below hands straight to ServiceManager.
     */
    public static final String SERVICE_APPSTORE = "app_store";
    public static final String SERVICE_LICENSE = "license";
    public static final String SERVICE_DATAEXCHANGE = "data_exchange";

    /**
     * 设备类型
     */

    public static final int DEVICE_TYPE_SIGNAL = 1001;//单屏一体机
    public static final int DEVICE_TYPE_GATE = 2001;//一体门禁机
    public static final int DEVICE_TYPE_DOUBLE = 3001;//双屏一体机
    public static final int DEVICE_TYPE_GUARD = 4001;//安卓卫士


    /**
     * 比对模式
     */

    public static final String MATCH_LEVEL_FAST = "0";
    /**
     * The match levels are kept as strings, so compare them with equals against a property value
     * and not by parsing or by reference.
     */
    public static final String MATCH_LEVEL_SAFE = "1";
    public static final String MATCH_LEVEL_CUSTOM = "2";

    /**
     * 开关
     */

    public static final String SWITCH_DISABLED = "false";
    /**
     * The switch values are the literal strings "true" and "false", so a stored value is compared
     * as text; any other spelling matches neither constant.
     */
    public static final String SWITCH_ENABLED = "true";

    /**
     * 门禁比对模式
     */
    public static final String FINGERPRINT_MODE_OR = "0";
    /**
     * These two values are also strings, in the same "0"/"1" form as the match-level constants, so
     * they can be read back from and written to string-valued settings.
     */
    public static final String FINGERPRINT_MODE_AND = "1";


    /**
     *黑名单rule_id
     */
    public static final String BLACK_PERSON_RULE_ID = "bbox_blacklist_rule_id";


    /**
     * 失败/成功次数
     */
    public static final String FAIL_COUNT = "persist.setting.fail_count";
    /**
     * By the Android property convention, keys that start with "persist." are kept across reboots,
     * "ro." keys cannot be changed once set, and other prefixes such as "bbox." follow neither
     * rule.
     */
    public static final String SUCCESS_COUNT = "persist.setting.success_count";

    /**
     * 文件路径
     */

    public static final String SDCARD_DATA_ROOT_URL = "/sdcard/pelnelio/";
    /**
     * Every directory constant ends in "/", so a file name can be appended directly. For example,
     * PERSON_PIC_URL + "a.jpg" gives "/sdcard/pelnelio/person/a.jpg".
     */
    public static final String PERSON_PIC_URL = SDCARD_DATA_ROOT_URL + "person/";
    public static final String ADMIN_PIC_URL = SDCARD_DATA_ROOT_URL + "admin/";
    public static final String RECORD_PIC_URL = SDCARD_DATA_ROOT_URL + "record/";
    public static final String SNAPSHOT_PIC_URL = SDCARD_DATA_ROOT_URL + "snapshot/";
    public static final String CACHE_PIC_URL = SDCARD_DATA_ROOT_URL + "cache/";
    public static final String ASSETS_URL = SDCARD_DATA_ROOT_URL + "assets/";
    public static final String ODSL_CONF_FILE_NAME = "odsl.conf";
    /**
     * The result is "/sdcard/pelnelio/assets/odsl.conf". The bare file name is also kept
     * separately, for code that needs only the name.
     */
    public static final String ODSL_CONF_FILE_PATH = ASSETS_URL + ODSL_CONF_FILE_NAME;
    public static final String ODSL_PASSABLE_POHOT_NAME = "passable_photo.jpeg";
    /**
     * The result is "/sdcard/pelnelio/assets/passable_photo.jpeg", placed in the same assets
     * directory as the odsl config.
     */
    public static final String ODSL_PASSABLE_POHOT_PATH = ASSETS_URL + ODSL_PASSABLE_POHOT_NAME;
    public static final String LOG_URL = SDCARD_DATA_ROOT_URL + "log/";

    public static final String STANDBY_PIC_URL = SDCARD_DATA_ROOT_URL + "standbyPic/";
    public static final String DEVICE_RULE_ID = "device_rule_id";
    /**
     * Unlike the other entries in this group, DEVICE_RULE_ID above is a key and not a path. The
     * standby video directory sits beside standbyPic under the same root.
     */
    public static final String SG_VIDEO_FILE_PATH = SDCARD_DATA_ROOT_URL + "standbyVideo/";

    /**
     * 默认阈值
     */

    public static final String DEFAULT_VISIBLE_LIGHT_THRESHOLD = "80";
    /**
     * The default thresholds are strings, in the form a property lookup returns, so they can be
     * passed as the defaultVal of getSystemProperties.
     */
    public static final String DEFAULT_NIR_THRESHOLD = "0";
    /**
     * This id is the suffix used to build the DEFAULT_*_THRESHOLD_KEY names further down.
     */
    public static final String DEFAULT_PARAM_DB_ID = "paramDB0";
    /**
     * 权限定义
     */

    public static final String OPEN_DOOR = "android.permission.OPEN_DOOR";

    /** setting模块参数的key  **/

    // 音量
    public static final String VOLUME = "bbox.setting.voiceNumber";
    // 音量开关
    public static final String VOLUME_TOGGLE = "bbox.setting.isSilent";
    // 屏幕亮度
    public static final String BRIGHTNESS = "bbox.setting.brightness";
    // 设备名
    public static final String DEVICE_NAME = "bbox.setting.deviceName";
    // 设备型号
    public static final String DEVICE_TYPE = "ro.setting.deviceType";
    // 设备Sn
    public static final String DEVICE_SN = "ro.setting.deviceSn";
    // 软件版本
    public static final String SOFT_VERSION = "ro.setting.softVersion";
    // 算法版本
    public static final String ALGORITHM_VERSION = "bbox.setting.algorithmVersion";
    // 硬件版本
    public static final String HARDWARE_VERSION = "ro.setting.hardwareVersion";
    // license最大授权个数
    public static final String MAX_MEMBER = "persist.license.maxmember";
    // 厂商
    public static final String MANUFACTURER = "ro.setting.manufacturer";
    // wifi硬件地址
    public static final String WIFI_ADDRESS = "ro.setting.wifiAddress";
    // 有线硬件地址
    public static final String WIRED_ADDRESS = "ro.setting.wiredAddress";
    // 语言
    public static final String SYSTEM_LANGUAGE = "bbox.setting.language";

    // 质量判断开关
    public static final String QUALITY_CHECK_TOGGLE = "bbox.setting.qualityJudgment";
    // 角度限制值
    public static final String QUALITY_ANGLE_CHECK_TOGGLE = "bbox.setting.angleLimit";
    // 模糊阀值
    public static final String QUALITY_MAX_FUZZ_THRESHOLD = "bbox.setting.fuzzinessLimit";
    // 遮挡值
    public static final String QUALITY_MAX_OBSCURE_THRESHOLD = "bbox.setting.obscuredLimit";

    // 验证模式
    public static final String VERIFY_MODE = "bbox.setting.verificationmode";
    // 比对模式
    public static final String MATCH_LEVEL = "bbox.setting.matchlevel";
    // 可见光比对阈值
    public static final String LIGHT_THRESHOLD = "persist.visibleLight.matchThreshold";
    // 红外比对阈值
    public static final String NIR_THRESHOLD = "persist.nir.matchThreshold";
    // 红外比对阈值分组id
    public static final String NIR_THRESHOLD_GROUP = "persist.nir.matchThreshold.id";
    // 可见光比对阈值分组id
    public static final String LIGHT_THRESHOLD_GROUP = "persist.visibleLight.matchThreshold.id";
    // 活体可见光指定的比对阈值(强制阈值)
    public static final String LIVE_VISIBLELIGHT_THRESHOLD = "bbox.setting.matchThreshold.liveThreshold";
    // 活体红外指定的比对阈值(强制阈值)
    public static final String LIVE_NIR_THRESHOLD = "bbox.setting.matchThreshold.liveNirthreshold";
    // 1V1可见光比对阈值
    public static final String ONE_VISIBLELIGHT_THRESHOLD = "bbox.setting.matchThreshold.one.threshold";
    // 二维码流量模式
    public static final String QRCODE_MODE_TOGGLE = "bbox.setting.qrTraffic";
    // 指纹模块开关
    public static final String FINGERPRINT_MODE_TOGGLE = "bbox.setting.fingerprint";
    // 指纹匹配模式
    public static final String FINGERPRINT_VERIFY_MODE = "bbox.fingerprint.verify.mode";
    // 指纹比对阈值
    public static final String FINGERPRINT_MATCH_THRESHOLD = "bbox.setting.fingerprintThreshold";
    // 本地比对的开关
    public static final String LOCAL_VERIFY_TOGGLE = "bbox.local.verify.toggle";

    // 24小时制开关
    public static final String TIME_24HOUR_TOGGLE = "bbox.time.format.24hour";
    // 网络时间同步开关
    public static final String TIME_NET_SYNC_TOGGLE = "bbox.time.net.sync";
    //时间日期格式
    public static final String DATE_FORMAT_TYPE = "bbox.date.format.type";
    // 自动更新
    public static final String AUTO_UPDATE = "bbox.ota.auto.update";
    // 可见光基础亮度
    public static final String LED_BASE_BRIGHTNESS = "bbox.setting.baseLed";
    // 识别补光亮度
    public static final String LED_MATCHING_BRIGHTNESS = "bbox.setting.ledValue";
    // 识别补光时间
    public static final String LED_MATCHING_DURATION = "bbox.setting.ledTime";
    // 补光灵敏值
    public static final String LED_MATCH_SENSITIVITY = "bbox.setting.ledSensitivity";
    //最小人脸值
    public static final String MIN_FACE_SIZE = "bbox.setting.MinFace";
    // 红外补光灯亮度
    public static final String LED_NIR_VALUE = "bbox.setting.led.nir.value";
    // 可见光曝光值
    public static final String EXPOSURE_LIGTH = "bbox.setting.exposure.light";
    // 红外曝光值
    public static final String EXPOSURE_NIR = "bbox.setting.exposure.nir";
    // 可见光曝光模式
    public static final String EXPOSURE_LIGTH_TYPE = "bbox.setting.exposure.light.type";
    // 红外曝光模式
    public static final String EXPOSURE_NIR_TYPE = "bbox.setting.exposure.nir.type";
    // 本地黑名单的开关
    public static final String LOCAL_BLACKLIST_TOGGLE = "bbox.setting.localBlack";

    /** wiegand模块参数key **/

    // 出入口方向
    public static final String WIEGAND_TYPE = "bbox.wiegand.entrance";
    // 输出类型
    public static final String WIEGAND_OUTPUT = "bbox.wiegand.wiegandOutput";
    // 韦根开关
    public static final String WIEGAND_STATE = "bbox.wiegand.wiegand_state";
    // 韦根验证的位数
    public static final String VERIFY_CARD_DIGIT = "bbox.wiegand.digits_number";
    // 脉冲间隔时间
    public static final String PULSE_INTERVAL = "bbox.wiegand.pulse.interval_number";
    // 脉冲宽度
    public static final String PULSE_WIDTH = "bbox.wiegand.pulse.width_number";
    // 刷卡失败提示音
    public static final String DOOR_CARD_FAIL = "bbox.setting.door.card.fail";
    // 卡不在名单内提示音
    public static final String DOOR_CARD_NOTIN = "bbox.setting.door.card.notin";
    // 刷卡成功提示音
    public static final String DOOR_CARD_SUCCESS = "bbox.setting.door.card.success";
    // 干接点开门延时
    public static final String DRY_CONTACT_DURATION = "bbox.wiegand.dryContact.duration";
    // 韦根格式
    public static final String ODD_EVEN_PARITY = "bbox.wiegand.number_parity";
    // 韦根位数
    public static final String TOTAL_DIGITS = "bbox.wiegand.total_digits";
    // 数据位数
    public static final String DATA_DIGITS = "bbox.wiegand.data_digits";
    // 偶校验
    public static final String EVEN_CHECK = "bbox.wiegand.even_check";
    // 奇校验
    public static final String ODD_CHECK = "bbox.wiegand.odd_check";

    /** livedata模块参数key **/

    // 待机画面的key
    public static final String STANDBY_DISPLAYINFO = "bbox.setting.standby.message";
    // 轮播时间
    public static final String CAROUSEL_TIME = "bbox.setting.carousel.time";
    // 轮播开关
    public static final String CAROUSEL_SWITCH = "bbox.setting.carousel.switch";
    // 比对引擎的配置参数
    public static final String RECOGNIZE_PARAMDB = "bbox.setting.recognize.paramDB";
    // 识别库的id
    public static final String RECOGNIZEDB_ID = "bbox.setting.recognizeDB.id";
    //动态参数
    public static final String RECOGNIZE_PARAM_JSON = "persist.recognize.param.jsonData";
    // 下一个轮播
    public static final String STANDBY_DISPLAYINFO_NEXT = "bbox.setting.standby.next.message";
    //进出方式
    public static final String OUT_IN_TYPE = "bbox.setting.outInType";
    //激活界面的方式
    public static final String ACTIVE_MODE = "persist.setting.activeMode";
    //门一直开开关
    public static final String ALWAYS_OPEN = "bbox.door.always.open";
    /**
     * 时间相关
     * 是否已初始化时间
     * 时区id
     * 时区名
     * 时间服务器
     */
    public static final String IS_INIT_TIME = "bbox.default.time.isInit";
    /**
     * The time zone and NTP values are stored as separate keys under the shared "bbox." prefix.
     */
    public static final String TIMEZONE_ID = "bbox.timezone.id";
    public static final String TIMEZONE_NAME = "bbox.timezone.name";
    public static final String NTP_SERVER = "bbox.ntp.server.ip";
    /**
     * 名单库阈值参数
     */
    public static final String NAME_PARAM_DB = "persist.name.matchThreshold";
    /**
     * NAME_PARAM_DB is a base key that gets a "." and a library id appended, as
     * DEFAULT_NAME_THRESHOLD_KEY shows.
     */
    public static final String SWITCH_PARAM_DB = "persist.switch.matchThreshold";
    /**
     * 历史记录的开关
     */
    public static final String TEST_RECORD_TOGGLE = "bbox.test.record.toggle";
    /**
     * 不同名单库的阈值默认值
     */
    public static final String DEFAULT_LIGHT_THRESHOLD_KEY = LIGHT_THRESHOLD + "." + DEFAULT_PARAM_DB_ID;
    /**
     * A per-library key is the base key, a dot and the library id. This one becomes
     * "persist.visibleLight.matchThreshold.paramDB0", and the NIR and name keys follow the same
     * pattern.
     */
    public static final String DEFAULT_NIR_THRESHOLD_KEY = NIR_THRESHOLD + "." + DEFAULT_PARAM_DB_ID;
    public static final String DEFAULT_NAME_THRESHOLD_KEY = NAME_PARAM_DB + "." + DEFAULT_PARAM_DB_ID;
    /**
     * 缓存库value值
     */
    public static final String CACHE_LIBRARY_VALUE = "bbox.cache.matchThreshold";

    /**
     * 网络连接模式
     */
    public static final String IS_MODEM = "bbox.setting.isModem";

    /**
     * WIFI通讯高级设置
     */
    public static final String AUTO_IP = "bbox.setting.auto_ip";
    /**
     * DNS1 and DNS2 are two separate keys, so each server entry is read and written on its own.
     */
    public static final String DNS1 = "bbox.setting.dns1";
    public static final String DNS2 = "bbox.setting.dns2";

    public static final String PIC_PLAY = "bbox.setting.pic.play";

    // 提示音定制化
    public static final String HINT_CUSTOM_FILE = "persist.setting.customHintFile";

    /**
     * 激活与SaaS平台相关配置
     */

    public static final String SETTINGS_ACTIVATION = "persist.setting.activation";
    /**
     * The activation, SaaS address and license settings all use the "persist." prefix, so they are
     * kept across reboots.
     */
    public static final String SETTINGS_SAAS_IP = "persist.setting.saas_ip";
    public static final String SETTINGS_SAAS_PORT = "persist.setting.saas_port";
    public static final String SETTINGS_LICENSE_URL = "persist.setting.license_url";
    public static final String SETTINGS_SECRET_KEY = "persist.setting.secret_key";
    public static final String SETTINGS_TIMESTAMP_POS = "persist.setting.timstamp_pos";
    /**
     * Unlike the other entries in this group, this key uses the "bbox." prefix and not "persist.".
     */
    public static final String SETTINGS_ENABLE_SOUND_ALARM = "bbox.soundalarm.enable";

    /**
     * 系统属性相关
     */

    public static final String SYSTEM_ENABLE_LOG = "sys.bbox.log.enable";
    /**
     * ro.serialno is the standard Android serial-number property. The ro.bbox.* keys beside it are
     * read-only once set.
     */
    public static final String SYSTEM_DEVICE_SN = "ro.serialno";
    public static final String SYSTEM_DEVICE_TYPE = "ro.bbox.devicetype";
    public static final String SYSTEM_DEVICE_SW_VERSION = "ro.bbox.sw.version";
    public static final String SYSTEM_DEVICE_HW_VERSION = "ro.bbox.hw.version";
    public static final String SYSTEM_DEVICE_MANUFACTURER = "ro.bbox.manufacturer";
    public static final String SYSTEM_DEVICE_WIFI_MAC = "ro.bbox.wifimac";
    public static final String SYSTEM_DEVICE_ETH_MAC = "ro.bbox.ethmac";
    /**
     * The core recognition tuning keys share the "bbox.core.fr." prefix, with a "face." segment
     * for the per-face options.
     */
    public static final String  CORE_FR_FAST_MATCH = "bbox.core.fr.match.fast";
    public static final String  CORE_FR_STRICT_DR_CHECK = "bbox.core.fr.face.strict_dr";
    public static final String  CORE_FR_RECORD_PIC_COMPRESSION_QUALITY_RATE = "bbox.core.fr.face.record.compression_quality_rate";
    public static final String  CORE_FR_FACE_PIC_SCALE = "bbox.core.fr.face.picture_scale";
    public static final String  CORE_FR_RECORD_SAVE_NIR = "bbox.core.fr.face.record.save_nir";
    public static final String  CORE_FR_PHOTO_IMPORT_PREPROCESS = "bbox.core.fr.face.import_preprocess";
    public static final String DELIVER_DEBUG_CHECK = "bbox.core.deliver.debug";

    /**
     * 系统广播
     */

    public static final String ACTION_NETTY_STATUS_CHANGED = "com.opnext.dataexchange.NETTY_STATUE_CHANGED";
    /**
     * In this class, serviceReady only ever sends the first two of these actions.
     */
    public static final String ACTION_SERVICE_READY_1 = "com.opnext.SERVICE_READY_1";
    public static final String ACTION_SERVICE_READY_2 = "com.opnext.SERVICE_READY_2";
    public static final String ACTION_SERVICE_READY_3 = "com.opnext.SERVICE_READY_3";
    public static final String ACTION_SERVICE_READY_4 = "com.opnext.SERVICE_READY_4";
    public static final String ACTION_SERVICE_READY_5 = "com.opnext.SERVICE_READY_5";

    /**
     * 系统版本号
     */

    public static final String SETTINGS_RK_VERSION = "persist.rk.verson";

    /**
     * 图片网络下发，true代表下发，false，代表网络不下发
     */
    public static final String SETTINGS_DOWN_SEND = "bbox.setting.down_send";

    /**
     * 摄像头开启状态
     */
    public static final String CAMERA_STATUS_LIGHT = "bbox.camera.light";
    /**
     * The light and NIR camera states are separate keys, so each camera reports on its own.
     */
    public static final String CAMERA_STATUS_NIR = "bbox.camera.nir";

    /**
     * 视频播放开关
     */
    public static final String VIDEO_PLAY = "bbox.setting.video.play";

    /**
     * 视频轮播
     */
    public static final String CAROUSEL_SWITCH_VIDEO = "bbox.setting.carousel.switch.video";

    /**
     * 场景比对阈值
     */
    //快速模式
    public static final String QUICK_SCENS_LIVE_VISIBLELIGHT_THRESHOLD = "bbox.setting.quick.matchThreshold.liveThreshold";
    /**
     * The quick and safety groups use the same key suffixes and differ only in the ".quick." or
     * ".safety." segment.
     */
    public static final String QUICK_SCENS_LIVE_NIR_THRESHOLD = "bbox.setting.quick.matchThreshold.liveNirthreshold";
    public static final String QUICK_SCENS_ONE_VISIBLELIGHT_THRESHOLD = "bbox.setting.quick.matchThreshold.one.threshold";
    public static final String QUICK_SCENS_VISIBLELIGHT_THRESHOLD = "bbox.setting.quick.matchThreshold.visibleLight.threshold";
    public static final String QUICK_SCENS_NIR__THRESHOLD = "bbox.setting.quick.matchThreshold.nir.threshold";

    //安全模式
    public static final String SAFETY_SCENS_LIVE_VISIBLELIGHT_THRESHOLD = "bbox.setting.safety.matchThreshold.liveThreshold";
    /**
     * The safety values mirror the five quick keys above one for one, so a new threshold kind
     * needs a key in both groups.
     */
    public static final String SAFETY_SCENS_LIVE_NIR_THRESHOLD = "bbox.setting.safety.matchThreshold.liveNirthreshold";
    public static final String SAFETY_SCENS_ONE_VISIBLELIGHT_THRESHOLD = "bbox.setting.safety.matchThreshold.one.threshold";
    public static final String SAFETY_SCENS_VISIBLELIGHT_THRESHOLD = "bbox.setting.safety.matchThreshold.visibleLight.threshold";
    public static final String SAFETY_SCENS_NIR_THRESHOLD = "bbox.setting.safety.matchThreshold.nir.threshold";

    /**
     * for bbox_platform APIs
     */
    public static IBinder getService(String name) {
        // The name goes straight to the platform service registry. The SERVICE_ constants above
        // are names of this kind, and ServiceManager returns null for a name that nobody has
        // registered.
        return ServiceManager.getService(name);
    }

    public static String getSystemProperties(String key) {
        // When the key is unset, SystemProperties returns an empty string rather than null. Use
        // the two-argument form when a fallback is needed.
        return SystemProperties.get(key);
    }

    public static String getSystemProperties(String key, String defaultVal) {
        // defaultVal is returned when the property is unset or empty, so the DEFAULT_ constants
        // above can be passed here directly.
        return SystemProperties.get(key, defaultVal);
    }

    public static void serviceReady(Context context, Object service) {
        // The service is matched by the package of its runtime class, not by the class itself, so
        // any object whose class lives in a matching package counts. A null service throws
        // NullPointerException.
        String packageName = service.getClass().getPackage().getName();
        // The test uses contains, so subpackages also match. For example, a class in
        // com.pelnelio.server.settingsmanager.impl still sends READY_1.
        if (packageName.contains("com.pelnelio.server.settingsmanager")) {
            context.sendBroadcast(new Intent(ACTION_SERVICE_READY_1));
        }
        // The two checks are independent if statements. A package that matches neither sends no
        // broadcast, and one whose name contains both strings would send both.
        if (packageName.contains("com.opnext.server.dataexchange")) {
            context.sendBroadcast(new Intent(ACTION_SERVICE_READY_2));
        }
    }

    public static void copyFileOrThrow(File src, File dst) throws IOException {
        // This delegates to the platform FileUtils copy, which reports any failure as an
        // IOException to the caller.
        FileUtils.copyFileOrThrow(src, dst);
    }
}
